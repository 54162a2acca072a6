/*
 * Starts the MiShare service in the foreground once boot completes; any other action this receiver
 * gets is ignored.
 */
package com.miui.mishare.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the service with ACTION_BOOT_COMPLETE once the system has booted. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A foreground start obliges the service to call startForeground soon after, as Android
        // requires.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            context.startForegroundService(new Intent(context, MiShareService.class)
                    .setAction("com.miui.mishare.action.ACTION_BOOT_COMPLETE"));
    }
}
