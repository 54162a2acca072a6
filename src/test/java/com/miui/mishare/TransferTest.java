/*
 * Runs transfers through the bound service against the peer from PeerFixture, with the setUp
 * discovery already done. Sends check the "type code" pair that outcome reads from the finishing
 * progress broadcast and what the peer logged or saved. Receives use offer, which has the peer
 * connect and push files, and read the completed broadcast. The peer's hold keeps a large transfer
 * in flight while the test cancels, closes the peer or asks for a thumbnail.
 */
package com.miui.mishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;

import com.miui.mishare.file.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The service's transfers through the bound service, the nearby device being a second ConnectionManager. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends PeerFixture {
    @Test
    public void discoverFindsThePeerAndLosesItWhenItStops() throws Exception {
        // setUp waited for state 3; after discovery has run the state reads 4.
        assertEquals(4, host.state());
        assertEquals(1, peerDevice.getExtras().getInt("sgnt"));
        // Releasing the peer's manager makes the service report it lost.
        peer.manager.release();
        assertTrue(host.runUntil(() -> lost.contains(peerDevice.getDeviceId()), 10000));
    }

    @Test
    public void sendsTwoFilesByteForByte() throws Exception {
        File one = file("one.bin", 300_000);
        File two = file("two.txt", 1_000);
        MiShareTask task = task(peerDevice, one, two);
        host.binder.send(task);
        // "-1 -1" is the finishing broadcast's type and code for this successful send; the peer's
        // saved files are then compared byte for byte, in order.
        assertEquals("-1 -1", outcome(task.taskId));
        assertTrue(host.runUntil(() -> peer.files.containsKey(task.taskId), 10000));
        FileInfo[] files = peer.files.get(task.taskId);
        assertEquals(2, files.length);
        assertSameBytes(one, files[0].path);
        assertSameBytes(two, files[1].path);
        // The peer confirms the summed size: 300,000 + 1,000 = 301,000 bytes.
        assertTrue(peer.events.contains("confirmed 301000"));
    }

    @Test
    public void cancelsASendInFlight() throws Exception {
        // Holding at the first progress event, with a file of 32 << 20 = 33,554,432 bytes, keeps
        // the send in flight when cancel is called.
        peer.holdAt = "progress";
        MiShareTask task = task(peerDevice, file("big.bin", 32 << 20));
        host.binder.send(task);
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0, 20000));
        host.binder.cancel(task);
        assertEquals("2 1", outcome(task.taskId));
        // The peer is released only after the service finished the task, and then reports a remote
        // cancel with reason 1.
        peer.release.countDown();
        assertTrue(host.runUntil(() -> peer.events.contains("cancelled true 1"), 10000));
    }

    @Test
    public void failsWhenThePeerIsUnreachable() throws Exception {
        // With the peer gone before the send, the outcome carries type 0 and ERROR_UNREACHABLE.
        peer.manager.release();
        MiShareTask task = task(peerDevice, file("one.bin", 10));
        host.binder.send(task);
        assertEquals("0 " + ConnectionManager.ERROR_UNREACHABLE, outcome(task.taskId));
    }

    @Test
    public void failsWhenThePeerClosesMidTransfer() throws Exception {
        peer.holdAt = "progress";
        MiShareTask task = task(peerDevice, file("big.bin", 32 << 20));
        host.binder.send(task);
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0, 20000));
        // The peer's manager closes while its callback thread is still held; the service ends the
        // send with "1 5".
        peer.manager.release();
        peer.release.countDown();
        assertEquals("1 5", outcome(task.taskId));
    }

    @Test
    public void failsOnAnUnreadableUri() throws Exception {
        // The file is never written, so reading the URI fails and gives "1 1".
        MiShareTask task = task(peerDevice, new File(host.app.getCacheDir(), "missing.bin"));
        host.binder.send(task);
        assertEquals("1 1", outcome(task.taskId));
    }

    @Test
    public void receivesTwoFiles() throws Exception {
        File one = file("in-one.bin", 200_000);
        File two = file("in-two.bin", 5);
        MiShareTask task = offer(one, two);
        assertTrue(host.runUntil(() -> !received.isEmpty(), 10000));
        // file_paths lists the saved files in the order they were offered.
        Parcelable[] files = received.get(0).getParcelableArrayExtra("file_paths");
        assertEquals(-1, received.get(0).getIntExtra("error_type", 0));
        assertEquals(task.taskId, received.get(0).getStringExtra("task_id"));
        assertSameBytes(one, ((FileInfo) files[0]).path);
        assertSameBytes(two, ((FileInfo) files[1]).path);
        assertTrue(host.runUntil(() -> peer.events.contains("completed"), 10000));
    }

    @Test
    public void refusesAnIncomingTask() throws Exception {
        // Holding at "confirmed" keeps the incoming task pending while the service refuses it.
        peer.holdAt = "confirmed";
        MiShareTask task = offer(file("refused.bin", 100_000));
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0, 10000));
        host.binder.refuse(task);
        assertTrue(host.runUntil(() -> !received.isEmpty(), 10000));
        assertEquals(2, received.get(0).getIntExtra("error_type", 0));
        peer.release.countDown();
        assertTrue(peer.events.toString(), host.runUntil(() -> peer.events.contains("cancelled true 1"), 10000));
    }

    @Test
    public void fetchesTheSendersThumbnail() throws Exception {
        File image = new File(host.app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1024 by 512 PNG, which the thumbnail must shrink to at most 256 on each side.
            Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        peer.holdAt = "confirmed";
        MiShareTask task = offer(file("notes.txt", 10), image);
        assertTrue(host.runUntil(() -> peer.held.getCount() == 0, 10000));
        Bitmap[] thumbnail = new Bitmap[1];
        host.binder.getThumbnail(task, new IThumbnailCallback.Stub() {
            public void onThumbnail(Bitmap bitmap) {
                thumbnail[0] = bitmap;
            }
        });
        assertTrue(host.runUntil(() -> thumbnail[0] != null, 10000));
        assertTrue(thumbnail[0].getWidth() <= 256 && thumbnail[0].getHeight() <= 256);
    }

    @Test
    public void screenOffStopsTakingSessionsUntilScreenOn() throws Exception {
        List<RemoteDevice> seen = peerSees();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A condition that never holds just lets 300 ms pass so the screen-off broadcast takes
        // effect.
        host.runUntil(() -> false, 300);
        peer.manager.connect(seen.get(0), new ConnectionConfig.Builder().build(), peer);
        // A connect to the address advertised before screen-off fails as unreachable.
        assertTrue(host.runUntil(() -> peer.events.contains("failure " + ConnectionManager.ERROR_UNREACHABLE), 10000));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // After screen-on the peer finds the service again, the second entry in the live list, and
        // connecting to it reaches state 3.
        assertTrue(host.runUntil(() -> seen.size() == 2, 10000));
        peer.manager.connect(seen.get(1), new ConnectionConfig.Builder().build(), peer);
        assertTrue(host.runUntil(() -> peer.events.contains("state 3"), 10000));
    }
}
