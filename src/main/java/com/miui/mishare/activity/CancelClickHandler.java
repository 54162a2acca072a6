package com.miui.mishare.activity;

import android.content.Context;
import android.content.Intent;

import com.miui.mishare.IMiShareService;

public class CancelClickHandler {
    public CancelClickHandler(Context context, IMiShareService service) {
    }

    public void handle(Intent intent) {
    }
}
