/*
 * Posts each toast to the main thread, so callers on any thread can show one; a Toast needs a
 * Looper thread to be shown.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a toast from any thread. */
public final class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void show(final Context context, final int resId, final int duration) {
        MAIN.post(() -> Toast.makeText(context, resId, duration).show());
    }
}
