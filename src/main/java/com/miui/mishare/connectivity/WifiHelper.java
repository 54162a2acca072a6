package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/** Android 10 and later let no app switch Wi-Fi on: this opens the system's Wi-Fi panel. */
public final class WifiHelper {
    private WifiHelper() {
    }

    public static void requestEnable(Context context) {
        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
