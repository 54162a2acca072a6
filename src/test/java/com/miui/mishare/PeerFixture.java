/*
 * Base for Robolectric tests that run the service and a nearby device in one process. setUp
 * records the service's local broadcasts, enables the service through host.binder, starts the
 * peer's ConnectionManager scanning, and discovers until the peer's device id appears, keeping
 * that device in peerDevice. Peer accepts every session and authorization, accepts or refuses each
 * offer, and logs each callback as a short string that tests match. A test sets holdAt to freeze
 * the peer's callback thread at the first matching event, waits on held, acts, then counts down
 * release. tearDown releases any held thread before shutting the peer and the service down.
 */
package com.miui.mishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.app.task.TaskIdGenerator;
import com.miui.mishare.example.Host;
import com.miui.mishare.file.FileInfo;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The service bound, turned on and discovering, with a second ConnectionManager in this process as the nearby device. */
public abstract class PeerFixture {
    protected final Host host = new Host();
    protected final Peer peer = new Peer();
    /**
     * Filled by recorder: progress gets UPDATE_PROGRESS broadcasts, received gets task-completed
     * ones.
     */
    protected final List<Intent> progress = new CopyOnWriteArrayList<>();
    protected final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Keyed by device id, so repeated updates for one device replace the entry.
     */
    protected final Map<String, RemoteDevice> found = new ConcurrentHashMap<>();
    protected final List<String> lost = new CopyOnWriteArrayList<>();
    protected RemoteDevice peerDevice;

    /** The nearby device: accepts sessions and offers, and records what it hears. */
    class Peer implements DeviceConnectionListener, TransferEventListener, TransferListener {
        final ConnectionManager manager = ConnectionManager.create(host.app);
        /**
         * Entries such as "state 3", "offer 2", "confirmed 301000" and "cancelled true 1", which
         * tests look for with contains.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final Map<String, FileInfo[]> files = new ConcurrentHashMap<>();
        /**
         * A prefix of an event to stop at; an empty value means never stop.
         */
        volatile String holdAt = "";
        volatile boolean refuse;
        /**
         * Both latches start at 1, so each test can hold the peer once: held opens when the hold
         * is reached, and release lets the thread go on.
         */
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Runs on whichever thread delivers the callback and blocks that thread during a hold; an
         * interrupt ends the wait silently.
         */
        private void event(String event) {
            events.add(event);
            // Matches by prefix, so holdAt "confirmed" stops at "confirmed 100000"; holdAt is
            // cleared first, so events from other threads do not wait as well.
            if (!holdAt.isEmpty() && event.startsWith(holdAt)) {
                holdAt = "";
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        }

        public void onAdvertiseSuccess() {
        }

        public void onAdvertiseFailure(int errorCode) {
        }

        /**
         * Accepts every incoming session and passes the peer itself as the listener, so session
         * events land in events.
         */
        public void onDeviceConnecting(RemoteDevice device, ConnectionConfig config) {
            manager.acceptConnection(device, config, this);
        }

        public void onStateChanged(Connection connection, int state) {
            event("state " + state);
        }

        /**
         * Logs the offer before answering it, so a hold at "offer" happens while the offer is
         * still unanswered.
         */
        public void onFileReceived(Connection connection, TransferMission mission) {
            event("offer " + mission.count);
            if (refuse)
                manager.cancelFile(connection.getRemoteDevice(), mission.taskId);
            else
                manager.acceptFile(connection.getRemoteDevice(), mission.taskId, 0, this);
        }

        /**
         * Authorizes every request without condition.
         */
        public void onAuthorize(Connection connection, String taskId) {
            connection.authorize();
        }

        public void onFileCancelled(Connection connection, String taskId, int type) {
            event("offer cancelled");
        }

        public void onConnectionFailure(Connection connection, int error) {
            event("failure " + error);
        }

        public void onError(String taskId, int type, int errorCode) {
            event("error " + errorCode);
        }

        public void onStart(String taskId, int type, long total) {
        }

        public void onProgress(String taskId, int type, long byteDone, long byteTotal) {
            event("progress");
        }

        public void onConfirmed(String taskId, long totalBytes) {
            event("confirmed " + totalBytes);
        }

        public void onCancelled(String taskId, boolean fromRemote, int reason) {
            event("cancelled " + fromRemote + " " + reason);
        }

        public void onCompleted(String taskId, FileInfo[] completed) {
            files.put(taskId, completed);
            event("completed");
        }

        public void onFinish(String taskId, int type, long bytes) {
        }
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (intent.getAction().endsWith("UPDATE_PROGRESS") ? progress : received).add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter("com.miui.mishare.UPDATE_PROGRESS");
        filter.addAction("com.miui.mishare.ACTION.RECEIVE_TASK_COMPLETED");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
        // Enables the service and then waits up to 10 s for host.state() to report 3.
        host.binder.enable();
        assertTrue(host.runUntil(() -> host.state() == 3, 10000));
        peer.manager.startScan(new ScanConfig.Builder().build(), peer);
        host.binder.discover(new IMiShareDiscoverCallback.Stub() {
            public void onDeviceUpdated(RemoteDevice device) {
                found.put(device.getDeviceId(), device);
            }

            public void onDeviceLost(String deviceId) {
                lost.add(deviceId);
            }
        });
        // Waits until discovery reports the device whose id matches the peer manager's deviceId.
        assertTrue(host.runUntil(() -> found.containsKey(peer.manager.deviceId), 10000));
        // The service's own view of the peer, which tests pass as a send target.
        peerDevice = found.get(peer.manager.deviceId);
    }

    @After
    public void tearDown() throws Exception {
        // Opens the latch first so a callback thread still held in event() returns; without it
        // that thread would stay blocked in release.await.
        peer.release.countDown();
        peer.manager.release();
        host.binder.disable();
        // The wait is not asserted, so a slow disable does not fail the test.
        host.runUntil(() -> host.state() == 1, 5000);
    }

    protected File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size gives fixed contents, so each file of a given size has the same
        // bytes on every run.
        new Random(size).nextBytes(data);
        File file = new File(host.app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Builds a send task with a fresh id and one clip item per file, in argument order; it needs
     * at least one file, since files[0] is read.
     */
    protected MiShareTask task(RemoteDevice device, File... files) {
        MiShareTask task = new MiShareTask();
        task.taskId = TaskIdGenerator.next();
        task.device = device;
        task.send = true;
        task.count = files.length;
        task.clipData = new ClipData(new ClipDescription("files", new String[]{"*/*"}), new ClipData.Item(Uri.fromFile(files[0])));
        for (int i = 1; i < files.length; i++)
            task.clipData.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        return task;
    }

    /** Waits for the service's UPDATE_PROGRESS that ends the task, and returns its error type and code. */
    protected String outcome(String taskId) {
        // A one-element array lets the polling lambda hand back its result.
        String[] result = new String[1];
        assertTrue(host.runUntil(() -> {
            // Each poll rescans every recorded progress broadcast; the finished one for this id
            // gives "type code", with 0 for a missing extra, e.g. "-1 -1" or "2 1".
            for (Intent intent : progress)
                if (taskId.equals(intent.getStringExtra("task_id")) && intent.getBooleanExtra("finished", false))
                    result[0] = intent.getIntExtra("error_type", 0) + " " + intent.getIntExtra("error_code", 0);
            return result[0] != null;
        }, 20000));
        return result[0];
    }

    protected void assertSameBytes(File expected, String path) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    /** The devices the peer discovers: the service, found again when it moves to another port. */
    protected List<RemoteDevice> peerSees() {
        // The list stays live: devices found later are appended, so callers can wait for a second
        // entry.
        List<RemoteDevice> seen = new CopyOnWriteArrayList<>();
        peer.manager.startDiscover(new DiscoverRequest.Builder().build(), new DiscoverListener() {
            public void onDiscoverFailure(int errorCode) {
            }

            public void onDeviceFound(RemoteDevice device) {
                seen.add(device);
            }

            public void onDeviceLost(String deviceId) {
            }
        });
        assertTrue(host.runUntil(() -> !seen.isEmpty(), 10000));
        return seen;
    }

    /** The peer finds the service, connects to it and offers files; the service takes them at once. */
    protected MiShareTask offer(File... files) throws Exception {
        // The first device the peer found is taken to be the service.
        RemoteDevice service = peerSees().get(0);
        peer.manager.connect(service, new ConnectionConfig.Builder().setProtocolType(2).build(), peer);
        // Waits for the peer's session to report state 3 before offering files.
        assertTrue(host.runUntil(() -> peer.events.contains("state 3"), 10000));
        MiShareTask task = task(service, files);
        peer.manager.sendFile(service, task.taskId, peer, ClipDataHolder.create(host.app, task.clipData));
        // After sending, the task names the peer's own device, so tests that pass it to the
        // service's refuse or getThumbnail name the sender.
        task.device = peer.manager.self();
        return task;
    }
}
