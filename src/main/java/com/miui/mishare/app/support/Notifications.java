/*
 * Builds the app's notifications and the pending intents their actions fire. Every post goes
 * through manager, which creates the low-importance MiShare channel the first time it is needed,
 * so builder alone does not make the channel: a notification built here must be posted through
 * manager for its channel to exist. Progress and result each reuse a fixed id, so a new result
 * replaces the previous one and cancelProgress removes the only progress notification.
 */
package com.miui.mishare.app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.R;
import com.miui.mishare.connectivity.MiShareService;

/**
 * The app's notifications, on the MiShare channel: the progress one shown while a sent task
 * waits for the receiver, which cancelProgress removes, and the result of the latest task.
 */
public final class Notifications {
    public static final String CHANNEL = "MiShare";
    /**
     * Fixed ids: posting again under the same id replaces the notification instead of adding
     * another.
     */
    private static final int ID_PROGRESS = 20;
    private static final int ID_RESULT = 21;

    private Notifications() {
    }

    public static NotificationManager manager(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Created only when absent, so the channel's name and importance are set once and kept
        // after that.
        if (manager.getNotificationChannel(CHANNEL) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.mishare_service_name), NotificationManager.IMPORTANCE_LOW));
        return manager;
    }

    public static Notification.Builder builder(Context context, CharSequence text) {
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_mishare)
                .setContentTitle(context.getString(R.string.mishare_service_name))
                .setContentText(text);
    }

    /** A start intent of the service that carries the task, as a notification hands it on. */
    public static PendingIntent serviceIntent(Context context, String action, MiShareTask task) {
        Intent intent = new Intent(context, MiShareService.class).setAction(action).putExtra("task", task);
        // The request code mixes action and task id, so each task gets its own PendingIntent per
        // action; two tasks sharing a code and action would share one, and FLAG_UPDATE_CURRENT
        // would give it the later task's extra.
        return PendingIntent.getService(context, (action + task.taskId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A broadcast to the service, under the app's permission, that carries the task. */
    public static PendingIntent broadcastIntent(Context context, String action, MiShareTask task) {
        // setPackage keeps the broadcast inside this app's own package.
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra("task", task);
        return PendingIntent.getBroadcast(context, (action + task.taskId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showProgress(Context context) {
        // Ongoing with an indeterminate bar, so the user cannot swipe it away; it stays until
        // cancelProgress runs.
        manager(context).notify(ID_PROGRESS, builder(context, context.getString(R.string.mishare_transferring))
                .setOngoing(true).setProgress(0, 0, true).build());
    }

    public static void cancelProgress(Context context) {
        manager(context).cancel(ID_PROGRESS);
    }

    public static void showSuccess(Context context) {
        manager(context).notify(ID_RESULT, builder(context, context.getString(R.string.mishare_transfer_success))
                .setAutoCancel(true).build());
    }

    public static void showFailure(Context context) {
        manager(context).notify(ID_RESULT, builder(context, context.getString(R.string.mishare_transfer_failure))
                .setAutoCancel(true).build());
    }
}
