/*
 * Keeps the sender's tasks in a map by task id and posts one notification per task with that id as
 * tag, alongside the shared progress notification from Notifications. show adds a task,
 * updateProgress and finish update its notification, and showSuccess or showError remove it from
 * the map. After removal, later updates for that id carry no cancel action.
 */
package com.miui.mishare.view;

import android.app.Notification;
import android.content.Context;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.R;
import com.miui.mishare.app.support.Notifications;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The sender's view of its tasks, a notification each: waiting for the receiver, then progress,
 * both with a cancel action; then success, or the error with a retry action.
 */
public class DeviceView {
    private final Context context;
    /**
     * Only tasks in this map get cancel or retry actions; their ids are also the notification
     * tags.
     */
    private final ConcurrentHashMap<String, MiShareTask> tasks = new ConcurrentHashMap<>();

    public DeviceView(Context context) {
        this.context = context;
    }

    public void show(MiShareTask task) {
        tasks.put(task.taskId, task);
        showRunning(task.taskId, R.string.mishare_waiting, 0, true);
        Notifications.showProgress(context);
    }

    /** The receiver took the task: the tasks shown stop waiting and show their progress. */
    public void finish() {
        // Iterates the keys while other calls may add or remove tasks; ConcurrentHashMap iterators
        // do not throw on that.
        for (String taskId : tasks.keySet())
            showRunning(taskId, R.string.mishare_sending, 0, false);
    }

    public void updateProgress(String taskId, long done, long total) {
        // Percent of done over total, with done capped at total: 300 of 1200 gives 25, 1500 of
        // 1200 gives 100, and total 0 gives 0 instead of dividing by zero. The product is a long,
        // so large sizes do not overflow before the division.
        showRunning(taskId, R.string.mishare_sending, total > 0 ? (int) (Math.min(done, total) * 100 / total) : 0, false);
    }

    private void showRunning(String taskId, int text, int percent, boolean waiting) {
        MiShareTask task = tasks.get(taskId);
        Notification.Builder builder = Notifications.builder(context, context.getString(text))
                .setOngoing(true).setProgress(100, percent, waiting);
        if (task != null)
            builder.addAction(new Notification.Action.Builder(null, context.getString(R.string.mishare_cancel),
                    Notifications.serviceIntent(context, "com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK", task)).build());
        // Tag taskId with id 0 keeps each task's notification apart from the fixed ids
        // Notifications uses.
        Notifications.manager(context).notify(taskId, 0, builder.build());
    }

    public void showSuccess(String taskId) {
        tasks.remove(taskId);
        Notifications.manager(context).notify(taskId, 0,
                Notifications.builder(context, context.getString(R.string.mishare_sent)).setAutoCancel(true).build());
    }

    public void showError(String taskId, int failType, int errorCode, boolean isRemote) {
        // failType 2 picks the cancelled text, the peer's version when isRemote; any other value
        // shows the failure text with errorCode.
        String text = failType == 2
                ? context.getString(isRemote ? R.string.mishare_cancelled_by_peer : R.string.mishare_cancelled)
                : context.getString(R.string.mishare_failed, errorCode);
        Notification.Builder builder = Notifications.builder(context, text).setAutoCancel(true);
        MiShareTask task = tasks.remove(taskId);
        Notifications.cancelProgress(context);
        if (task != null) {
            // Tapping resends through the service with NOTIFICATION_SEND_CLICK, while the retry
            // action goes out as a broadcast; both carry the same task.
            builder.setContentIntent(Notifications.serviceIntent(context, "com.miui.mishare.action.NOTIFICATION_SEND_CLICK", task));
            builder.addAction(new Notification.Action.Builder(null, context.getString(R.string.mishare_retry),
                    Notifications.broadcastIntent(context, "com.miui.mishare.action.NOTIFICATION_RETRY", task)).build());
        }
        Notifications.manager(context).notify(taskId, 0, builder.build());
    }
}
