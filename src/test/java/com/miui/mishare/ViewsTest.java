/*
 * Checks the notifications of sends and receives by reading the Robolectric shadow
 * NotificationManager by task id, with id 0, and comparing each notification's EXTRA_TEXT with the
 * app's strings. Tests press actions and content intents by sending their PendingIntents, then
 * confirm the result through outcome, the recorded broadcasts, or a count of finishing progress
 * broadcasts. The screen throw test follows listener calls and ConnectionMode, and the toast shown
 * when opening is refused during a transfer.
 */
package com.miui.mishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.miui.mishare.mode.ConnectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the notification manager shows of sends and receives, the clicks on it, and the screen throw. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends PeerFixture {
    private Notification shown(String taskId) {
        // Looks up the tag task id with id 0, the pair ScreenThrowView.post uses.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(taskId, 0);
    }

    private String text(String taskId) {
        return text(shown(taskId));
    }

    /**
     * A missing notification reads as "", so polling before the first post does not throw.
     */
    private static String text(Notification notification) {
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Counts finishing progress broadcasts for the id; 2 means a resent task finished a second
     * time.
     */
    private int finishedCount(String taskId) {
        int count = 0;
        for (Intent intent : progress)
            if (taskId.equals(intent.getStringExtra("task_id")) && intent.getBooleanExtra("finished", false))
                count++;
        return count;
    }

    @Test
    public void sendShowsItsProgressAndTheCancelActionCancels() throws Exception {
        peer.holdAt = "progress";
        MiShareTask task = task(peerDevice, file("big.bin", 32 << 20));
        host.binder.send(task);
        // Waits both for the hold and for the sending text, so actions[0] is the cancel action of
        // an in-flight send.
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0 && text(task.taskId).equals(host.app.getString(R.string.mishare_sending)), 20000));
        shown(task.taskId).actions[0].actionIntent.send();
        assertEquals("2 1", outcome(task.taskId));
        assertEquals(host.app.getString(R.string.mishare_cancelled), text(task.taskId));
    }

    private boolean waiting() {
        // Matches any notification by text, whatever its tag.
        String waiting = host.app.getString(R.string.mishare_transferring);
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(notification -> waiting.equals(text(notification)));
    }

    @Test
    public void refusedOrFailedSendShowsTheErrorWithoutWaitingAndTheTapSendsAgain() throws Exception {
        // The peer answers every offer with cancelFile.
        peer.refuse = true;
        MiShareTask refused = task(peerDevice, file("refused.bin", 10));
        host.binder.send(refused);
        assertTrue(host.runUntil(this::waiting, 5000));
        assertEquals("2 1", outcome(refused.taskId));
        assertEquals(host.app.getString(R.string.mishare_cancelled_by_peer), text(refused.taskId));
        // Once the peer refused, its text is the peer-cancelled string and no waiting notification
        // is left.
        assertFalse(waiting());
        peer.manager.release();
        MiShareTask task = task(peerDevice, file("one.bin", 10));
        host.binder.send(task);
        outcome(task.taskId);
        // With the peer released, the send fails and the text is the failed string formatted with
        // 1, with one action.
        assertEquals(host.app.getString(R.string.mishare_failed, 1), text(task.taskId));
        assertEquals(1, shown(task.taskId).actions.length);
        // Tapping the failed notification sends the task again, so a second finishing broadcast
        // arrives.
        shown(task.taskId).contentIntent.send();
        assertTrue(host.runUntil(() -> finishedCount(task.taskId) == 2, 10000));
    }

    @Test
    public void retryGivesAPcTaskANewIdAndSendsItAgain() throws Exception {
        List<String> ids = new CopyOnWriteArrayList<>();
        host.binder.registerTaskStateListener(new IMiShareTaskStateListener.Stub() {
            public void onTaskIdChanged(MiShareTask task) {
                ids.add(task.taskId);
            }
        });
        Bundle extras = new Bundle();
        // A device built by hand with "sgnt" set to 2, never seen by discovery.
        extras.putInt("sgnt", 2);
        MiShareTask task = task(new RemoteDevice("pc", extras), file("one.bin", 10));
        String oldId = task.taskId;
        // The retry broadcast goes only to this package and carries the task as its extra.
        host.app.sendBroadcast(new Intent("com.miui.mishare.action.NOTIFICATION_RETRY").setPackage(host.app.getPackageName()).putExtra("task", task));
        assertTrue(host.runUntil(() -> !ids.isEmpty(), 5000));
        assertNotEquals(oldId, ids.get(0));
        // The listener reports the new id, and the resent task ends as "0 1" under that id.
        assertEquals("0 1", outcome(ids.get(0)));
    }

    @Test
    public void receiveShowsTheFiles() throws Exception {
        MiShareTask task = offer(file("in-one.bin", 1000), file("in-two.bin", 10));
        // Polls until the text shows the received string formatted with 2 files.
        assertTrue(host.runUntil(() -> text(task.taskId).equals(host.app.getString(R.string.mishare_received, 2)), 10000));
    }

    @Test
    public void incomingTaskOffersRefuseUntilHandled() throws Exception {
        // Holding at "confirmed" keeps the offer pending, so its notification still offers
        // refusing.
        peer.holdAt = "confirmed";
        MiShareTask task = offer(file("refused.bin", 1000));
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0 && shown(task.taskId) != null, 10000));
        Notification notification = shown(task.taskId);
        // An incoming notification has no content intent, and its one action is refuse.
        assertEquals(null, notification.contentIntent);
        assertEquals(1, notification.actions.length);
        assertEquals(host.app.getString(R.string.mishare_refuse), notification.actions[0].title);
        // Sending the refuse action ends the task with error type 2 and the cancelled text.
        notification.actions[0].actionIntent.send();
        assertTrue(host.runUntil(() -> !received.isEmpty(), 10000));
        assertEquals(2, received.get(0).getIntExtra("error_type", 0));
        assertEquals(host.app.getString(R.string.mishare_cancelled), text(task.taskId));
        // The final post is a finished one, which adds no action, so actions is null.
        assertEquals(null, shown(task.taskId).actions);
    }

    @Test
    public void screenThrowOpensAndClosesButNotWhileTransferring() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        host.binder.registerScreenThrowListener(new IScreenThrowListener.Stub() {
            public void onScreenThrowOpened() {
                heard.add("opened");
            }

            public void onScreenThrowClosed() {
                heard.add("closed");
            }
        });
        // Opening moves ConnectionMode away from standard and closing restores it, each reported
        // to the listener.
        host.binder.openScreenThrow();
        assertTrue(host.runUntil(() -> heard.contains("opened"), 5000));
        assertNotEquals(ConnectionMode.standard(), ConnectionMode.current());
        host.binder.closeScreenThrow();
        assertTrue(host.runUntil(() -> heard.contains("closed"), 5000));
        assertEquals(ConnectionMode.standard(), ConnectionMode.current());
        // A send held at its first progress keeps a transfer running.
        peer.holdAt = "progress";
        host.binder.send(task(peerDevice, file("big.bin", 32 << 20)));
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0, 20000));
        host.binder.openScreenThrow();
        String refused = host.app.getString(R.string.mishare_window_and_input_method_disabled_due_to_transferring);
        assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Opening during the transfer only shows the toast; the listener hears nothing more than
        // the two earlier calls.
        assertEquals(2, heard.size());
    }
}
