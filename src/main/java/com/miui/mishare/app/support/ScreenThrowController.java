package com.miui.mishare.app.support;

import android.content.Context;

import com.miui.mishare.IScreenThrowListener;

public class ScreenThrowController {
    public ScreenThrowController(Context context) {
    }

    public void setListener(IScreenThrowListener listener) {
    }

    public void open() {
    }

    public void close() {
    }

    public void release() {
    }
}
