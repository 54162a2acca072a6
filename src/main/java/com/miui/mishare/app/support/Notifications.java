package com.miui.mishare.app.support;

import android.content.Context;

public final class Notifications {
    private Notifications() {
    }

    public static void cancelProgress(Context context) {
    }

    public static void showSuccess(Context context) {
    }

    public static void showFailure(Context context) {
    }
}
