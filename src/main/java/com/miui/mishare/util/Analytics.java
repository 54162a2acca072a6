package com.miui.mishare.util;

import android.content.Context;

import java.util.Map;

/** Telemetry: no telemetry server exists here, so each event is written to the log. */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static String packageName = "";

    private Analytics() {
    }

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    public static void track(String event, Map<String, Object> params) {
        Logger.info(TAG, packageName + " " + event + " " + params);
    }
}
