/*
 * Shows each incoming task as a notification, kept by one instance that init creates from the
 * application context and getInstance returns afterwards. showTask records the task and posts its
 * incoming text. The progress, error, abort and completion calls replace that notification,
 * because every post uses the task id as tag and 0 as id. A finished post forgets the task and its
 * handled mark and makes the notification auto-cancel. An unfinished post for a recorded task that
 * is not marked handled gets a refuse action that broadcasts REFUSE_TASK with the task.
 * markHandled adds or removes that action by reposting.
 */
package com.miui.mishare.view;

import android.app.Notification;
import android.content.Context;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.R;
import com.miui.mishare.TransferMission;
import com.miui.mishare.app.support.Notifications;
import com.miui.mishare.file.FileInfo;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receiver's view of incoming tasks, a notification each: who sends, how many files and of
 * what type, then the progress, with a refuse action until the task is handled; then its result.
 */
public class ScreenThrowView {
    /**
     * Stays null, and getInstance returns null, until init has run.
     */
    private static ScreenThrowView instance;
    private final Context context;
    /**
     * Tasks that showTask recorded, keyed by task id; post needs the task to build the refuse
     * action's intent and drops the entry on a finished post.
     */
    private final ConcurrentHashMap<String, MiShareTask> tasks = new ConcurrentHashMap<>();
    /**
     * Ids whose notification shows no refuse action; a finished post clears the id, so a later
     * task with the same id starts unmarked.
     */
    private final Set<String> handled = ConcurrentHashMap.newKeySet();

    private ScreenThrowView(Context context) {
        // Keeps the application context rather than the caller's, since this instance lives for
        // the process.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two racing first calls still create one instance; once it exists, later
     * calls ignore their context.
     */
    public static synchronized void init(Context context) {
        if (instance == null)
            instance = new ScreenThrowView(context);
    }

    public static ScreenThrowView getInstance() {
        return instance;
    }

    /**
     * Changes the mark, then reposts the recorded task's incoming text so the refuse action
     * appears or goes; an id that is not recorded only changes the set.
     */
    public void markHandled(String taskId, boolean isHandled) {
        if (isHandled)
            handled.add(taskId);
        else
            handled.remove(taskId);
        MiShareTask task = tasks.get(taskId);
        if (task != null)
            refreshTask(context, task, null);
    }

    /**
     * Must run before markHandled or any progress post can show a refuse action, since post offers
     * it only for ids found in tasks.
     */
    public void showTask(Context context, MiShareTask task, TransferMission mission) {
        tasks.put(task.taskId, task);
        refreshTask(context, task, mission);
    }

    public void refreshTask(Context context, MiShareTask task, TransferMission mission) {
        // A task without a device shows an empty sender.
        String sender = task.device == null ? "" : task.device.getDeviceId();
        post(context, task.taskId, Notifications.builder(context,
                context.getString(R.string.mishare_incoming, sender, task.count, task.mimeType)), false);
    }

    public void showProgress(Context context, String taskId, long done, long total) {
        // Clamps done to total and scales to 0..100, e.g. 30 of 200 bytes gives 15, 250 of 200
        // gives 100, and a total of 0 gives 0.
        int percent = total > 0 ? (int) (Math.min(done, total) * 100 / total) : 0;
        post(context, taskId, Notifications.builder(context, context.getString(R.string.mishare_receiving))
                .setOngoing(true).setProgress(100, percent, false), false);
    }

    public void showError(Context context, String taskId, int errorCode, boolean hasFileCompleted) {
        post(context, taskId, Notifications.builder(context, context.getString(
                hasFileCompleted ? R.string.mishare_failed_some_saved : R.string.mishare_failed, errorCode)), true);
    }

    public void showAbort(Context context, String taskId, int cancelReason, boolean isRemote) {
        post(context, taskId, Notifications.builder(context,
                context.getString(isRemote ? R.string.mishare_cancelled_by_peer : R.string.mishare_cancelled)), true);
    }

    /**
     * A null array counts as 0 files, and Arrays.toString writes "null" into the big text.
     */
    public void showComplete(Context context, String taskId, FileInfo[] files) {
        int count = files == null ? 0 : files.length;
        post(context, taskId, Notifications.builder(context, context.getString(R.string.mishare_received, count))
                .setStyle(new Notification.BigTextStyle().bigText(Arrays.toString(files))), true);
    }

    /**
     * The service takes each offer at once, so until the task is handled or finished its
     * notification offers to refuse it, and not to receive it.
     */
    private void post(Context context, String taskId, Notification.Builder builder, boolean finished) {
        MiShareTask task = tasks.get(taskId);
        // Finishing forgets the task and its mark, so no later post for this id offers refusing
        // unless showTask records it again.
        if (finished) {
            tasks.remove(taskId);
            handled.remove(taskId);
        } else if (task != null && !handled.contains(taskId)) {
            builder.addAction(new Notification.Action.Builder(null, context.getString(R.string.mishare_refuse),
                    Notifications.broadcastIntent(context, "com.miui.mishare.action.REFUSE_TASK", task)).build());
        }
        // The same tag and id replace the task's previous notification; only finished ones
        // auto-cancel when tapped.
        Notifications.manager(context).notify(taskId, 0, builder.setAutoCancel(finished).build());
    }
}
