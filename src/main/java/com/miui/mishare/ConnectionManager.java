/*
 * Runs advertising, discovery and sessions over the local network with plain sockets, one
 * scheduled timer thread and a cached io pool. Advertising opens a TCP server whose accept loop
 * runs on io, while the timer broadcasts a seven-field UDP beacon every 500 ms. Discovery binds
 * the beacon port, turns each beacon into a RemoteDevice, and a timer task drops devices that have
 * gone quiet. An incoming session waits in pending after its hello until acceptConnection or
 * disconnect, while connect dials out from io. The file methods look up open sessions in
 * connections by device id. Advertise and discover outcomes reach their listeners through the
 * timer thread.
 */
package com.miui.mishare;

import android.content.Context;
import android.os.Bundle;

import com.miui.mishare.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Finds nearby devices, advertises this one and runs sessions with them. The phone's radios are
 * not here: the local network does their work. Advertising listens on a TCP port and beacons the
 * device over UDP broadcast; discovery listens for those beacons (a device is found again when
 * it moves to another address or port), and a device whose beacons stop is lost; sessions and
 * file bytes go over TCP (see Connection).
 *
 * Settings, as Java system properties: mishare.broadcast_address (default 255.255.255.255),
 * mishare.beacon_port (45845), mishare.session_port (0: any free port, which the beacons carry),
 * and the extras this device advertises: mishare.sgnt (1, a phone), mishare.mc (31, the maker
 * code of a Xiaomi device), mishare.dc (1, a phone), mishare.device_account (random).
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * A datagram on the beacon port whose first field is not this word is ignored.
     */
    private static final String BEACON = "MISHARE";
    /**
     * Beacons go out every 500 ms and the lost check runs every 1000 ms, so a silent device is
     * reported lost between 2 and 3 s after its last beacon, which is about four missed beacons.
     */
    static final int BEACON_INTERVAL_MS = 500;
    static final int LOST_AFTER_MS = 2000;
    /**
     * connect and acceptConnection pass these two codes to Connection.failed. ERROR_SOCKET goes to
     * the advertise and discover failure callbacks.
     */
    static final int ERROR_UNREACHABLE = 1;
    static final int ERROR_CLOSED = 2;
    private static final int ERROR_SOCKET = 1;

    public interface Callback {
        void onServiceDied();
    }

    final Context context;
    /**
     * A new random id for each instance. Beacons carry it, and receiveBeacons uses it to skip this
     * device's own beacons.
     */
    final String deviceId = UUID.randomUUID().toString();
    /**
     * Filled once in the constructor. beacon and self then read the same Bundle.
     */
    final Bundle extras = new Bundle();
    private final InetAddress broadcastAddress;
    private final int beaconPort;
    private final int sessionPort;
    /**
     * A single thread, so beacons, lost checks and listener notifications run one at a time and in
     * submission order.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(ConnectionManager::daemon);
    /**
     * Gives a thread as needed to the accept loop, the beacon receiver, each incoming hello and
     * each connect or accept handshake.
     */
    final ExecutorService io = Executors.newCachedThreadPool(ConnectionManager::daemon);
    /**
     * Open sessions keyed by remote device id. This class only reads and iterates this map.
     */
    final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Incoming sessions that passed the hello and wait for acceptConnection or disconnect, keyed
     * by remote device id, with at most one per device.
     */
    private final ConcurrentHashMap<String, Connection> pending = new ConcurrentHashMap<>();
    /**
     * Device id to the time its last valid beacon arrived. checkLost reads it.
     */
    private final ConcurrentHashMap<String, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Device id to "address port" of its last beacon. A device counts as found again only when
     * this pair changes.
     */
    private final ConcurrentHashMap<String, String> lastBeacon = new ConcurrentHashMap<>();
    private volatile Callback callback;
    private volatile DeviceConnectionListener connectionListener;
    private volatile DiscoverListener discoverListener;
    /**
     * Set and cleared under this object's lock by the start and stop methods.
     */
    private ServerSocket server;
    private DatagramSocket beaconSocket;
    private DatagramSocket discoverSocket;
    private ScheduledFuture<?> beacons;
    private ScheduledFuture<?> lostCheck;

    private ConnectionManager(Context context) throws IOException {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();
        // An unknown host throws UnknownHostException, an IOException, which create wraps. A
        // malformed number throws NumberFormatException, which is unchecked and passes through
        // create unwrapped.
        broadcastAddress = InetAddress.getByName(setting("broadcast_address", "255.255.255.255"));
        beaconPort = Integer.parseInt(setting("beacon_port", "45845"));
        sessionPort = Integer.parseInt(setting("session_port", "0"));
        extras.putInt("sgnt", Integer.parseInt(setting("sgnt", "1")));
        // Must fit a byte, -128 to 127. It is stored as a byte because beacon reads it with
        // getByte and receivers parse it with parseByte.
        extras.putByte("mc", Byte.parseByte(setting("mc", "31")));
        extras.putInt("dc", Integer.parseInt(setting("dc", "1")));
        // By default a random account in [1, Long.MAX_VALUE), fixed for this instance's life. The
        // setting overrides it.
        extras.putLong("device_account", Long.parseLong(setting("device_account",
                String.valueOf(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE)))));
    }

    public static ConnectionManager create(Context context) {
        try {
            return new ConnectionManager(context);
        } catch (IOException ex) {
            throw new IllegalStateException("bad MiShare network settings", ex);
        }
    }

    private static String setting(String key, String defaultValue) {
        return System.getProperty("mishare." + key, defaultValue);
    }

    /**
     * Daemon threads do not keep the JVM from exiting. Every pool thread is named TAG.
     */
    static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    }

    public void init(Callback callback) {
        this.callback = callback;
    }

    /**
     * Called only by the accept and beacon loops when their socket fails while still open. A null
     * callback just means only the log records it.
     */
    private void serviceDied(IOException ex) {
        Logger.error(TAG, "transport failed", ex);
        Callback cb = callback;
        if (cb != null)
            cb.onServiceDied();
    }

    RemoteDevice self() {
        // Shares this instance's extras Bundle itself, not a copy.
        return new RemoteDevice(deviceId, extras);
    }

    /** Advertises this device: takes sessions on a TCP port and beacons it. */
    public synchronized void startScan(ScanConfig config, DeviceConnectionListener listener) {
        // The listener is replaced even when already advertising. In that case the sockets are
        // left alone and success is simply reported again to the new listener.
        connectionListener = listener;
        if (server == null) {
            try {
                server = new ServerSocket(sessionPort);
                beaconSocket = new DatagramSocket();
                beaconSocket.setBroadcast(true);
            } catch (IOException ex) {
                Logger.error(TAG, "advertising failed", ex);
                // Closes whichever of the two sockets did open and nulls both, so the next
                // startScan starts from scratch.
                stopAdvertising();
                timer.execute(() -> listener.onAdvertiseFailure(ERROR_SOCKET));
                return;
            }
            // A local copy, so the accept loop keeps the socket it began with even after server is
            // nulled or replaced.
            final ServerSocket serverSocket = server;
            io.execute(() -> acceptLoop(serverSocket));
            // Zero initial delay sends the first beacon at once.
            beacons = timer.scheduleAtFixedRate(this::beacon, 0, BEACON_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        timer.execute(listener::onAdvertiseSuccess);
    }

    /**
     * With server port 40123 the payload reads "MISHARE <deviceId> 40123 <sgnt> <mc> <dc>
     * <account>". That is seven space-separated fields, since the UUID id has no spaces.
     */
    private void beacon() {
        DatagramSocket socket = beaconSocket;
        // Read without the lock. A stop in progress may have nulled either field, and then this
        // tick sends nothing.
        ServerSocket serverSocket = server;
        if (socket == null || serverSocket == null)
            return;
        // getLocalPort gives the real bound port even when session_port is 0.
        byte[] data = (BEACON + " " + deviceId + " " + serverSocket.getLocalPort() + " " + extras.getInt("sgnt") + " "
                + extras.getByte("mc") + " " + extras.getInt("dc") + " " + extras.getLong("device_account"))
                .getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, broadcastAddress, beaconPort));
        } catch (IOException ex) {
            // A failed send is only logged. The next tick tries again.
            Logger.warn(TAG, "beacon not sent", ex);
        }
    }

    private void acceptLoop(ServerSocket serverSocket) {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                // Each socket gets its own io thread, so a slow hello does not hold up later
                // accepts.
                io.execute(() -> incoming(socket));
            }
        } catch (IOException ex) {
            // stopAdvertising closing the server makes accept throw. That case is expected and is
            // not reported.
            if (!serverSocket.isClosed())
                serviceDied(ex);
        }
    }

    private void incoming(Socket socket) {
        Connection conn = new Connection(this, socket);
        try {
            // The connecting side writes its hello first, so this read pairs with connect's
            // writeHello. A failed hello drops the socket with no callback.
            conn.readHello();
        } catch (IOException ex) {
            conn.close();
            return;
        }
        DeviceConnectionListener listener = connectionListener;
        // With no listener, after removeConnectionListener or release, the session is refused.
        if (listener == null) {
            conn.close();
            return;
        }
        // A newer session from the same device replaces the pending one. The old one is closed so
        // its socket is not left open.
        Connection old = pending.put(conn.getRemoteDevice().getDeviceId(), conn);
        if (old != null)
            old.close();
        listener.onDeviceConnecting(conn.getRemoteDevice(), conn.config);
    }

    /** Nobody takes sessions any more: advertising stops until the next startScan. */
    public void removeConnectionListener(DeviceConnectionListener listener) {
        // Compared by identity: removing a listener that was already replaced does nothing.
        if (connectionListener == listener) {
            connectionListener = null;
            stopAdvertising();
        }
    }

    public synchronized void stopAdvertising() {
        if (beacons != null)
            beacons.cancel(false);
        beacons = null;
        // Closing the server ends acceptLoop through its closed-socket path.
        closeQuietly(server);
        server = null;
        if (beaconSocket != null)
            beaconSocket.close();
        beaconSocket = null;
    }

    public synchronized void startDiscover(DiscoverRequest request, DiscoverListener listener) {
        discoverListener = listener;
        // If already discovering, only the listener is swapped. Devices already in lastBeacon are
        // not reported to the new listener until their address or port changes.
        if (discoverSocket != null)
            return;
        try {
            // The socket is created unbound because SO_REUSEADDR must be set before bind. It lets
            // other sockets on this host bind the same beacon port.
            discoverSocket = new DatagramSocket(null);
            discoverSocket.setReuseAddress(true);
            discoverSocket.bind(new InetSocketAddress(beaconPort));
        } catch (IOException ex) {
            Logger.error(TAG, "discovery failed", ex);
            discoverSocket.close();
            discoverSocket = null;
            timer.execute(() -> listener.onDiscoverFailure(ERROR_SOCKET));
            return;
        }
        final DatagramSocket socket = discoverSocket;
        io.execute(() -> receiveBeacons(socket));
        // The lost check first runs after 1000 ms and then every 1000 ms.
        lostCheck = timer.scheduleAtFixedRate(this::checkLost, LOST_AFTER_MS / 2, LOST_AFTER_MS / 2, TimeUnit.MILLISECONDS);
    }

    private void receiveBeacons(DatagramSocket socket) {
        // The buffer is reused for every packet. Datagrams longer than 512 bytes are cut short.
        byte[] buffer = new byte[512];
        try {
            while (true) {
                // A new packet each pass, because receive shrinks a packet's length to the
                // datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                // Skips payloads without exactly seven fields, foreign payloads and this device's
                // own beacons.
                if (fields.length != 7 || !BEACON.equals(fields[0]) || deviceId.equals(fields[1]))
                    continue;
                Bundle deviceExtras = new Bundle();
                // The address comes from the datagram's source, not from the payload.
                deviceExtras.putString("address", packet.getAddress().getHostAddress());
                try {
                    deviceExtras.putInt("port", Integer.parseInt(fields[2]));
                    deviceExtras.putInt("sgnt", Integer.parseInt(fields[3]));
                    deviceExtras.putByte("mc", Byte.parseByte(fields[4]));
                    deviceExtras.putInt("dc", Integer.parseInt(fields[5]));
                    deviceExtras.putLong("device_account", Long.parseLong(fields[6]));
                } catch (NumberFormatException ex) {
                    continue;
                }
                DiscoverListener listener = discoverListener;
                // Refreshed on every valid beacon, even while no listener is set.
                lastSeen.put(fields[1], System.currentTimeMillis());
                String beacon = deviceExtras.getString("address") + " " + fields[2];
                if (!beacon.equals(lastBeacon.put(fields[1], beacon)) && listener != null)
                    listener.onDeviceFound(new RemoteDevice(fields[1], deviceExtras));
            }
        } catch (IOException ex) {
            if (!socket.isClosed())
                serviceDied(ex);
        }
    }

    private void checkLost() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators tolerate puts from receiveBeacons during the loop and
        // support remove.
        Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            DiscoverListener listener = discoverListener;
            // For a last beacon at t=10000, a check at 12000 gives 2000, which is not over 2000,
            // so the device is kept. A check at 13000 reports it lost.
            if (now - entry.getValue() > LOST_AFTER_MS) {
                it.remove();
                // Dropping its last beacon too makes a returning device count as found again.
                lastBeacon.remove(entry.getKey());
                if (listener != null)
                    listener.onDeviceLost(entry.getKey());
            }
        }
    }

    public synchronized void stopDiscover(DiscoverListener listener) {
        // Only the current listener can stop discovery.
        if (listener != discoverListener)
            return;
        discoverListener = null;
        if (lostCheck != null)
            lostCheck.cancel(false);
        lostCheck = null;
        if (discoverSocket != null)
            discoverSocket.close();
        discoverSocket = null;
        // Devices known until now get no onDeviceLost, and the next discovery reports them as
        // found afresh.
        lastSeen.clear();
        lastBeacon.clear();
    }

    /** Stops everything: advertising, discovery and every session. */
    public void release() {
        // Nulled first, so hellos finishing during release are refused.
        connectionListener = null;
        stopAdvertising();
        // Passes the current listener so the identity check in stopDiscover matches.
        stopDiscover(discoverListener);
        for (Connection conn : pending.values())
            conn.close();
        pending.clear();
        for (Connection conn : connections.values())
            conn.close();
        // Cancels the beacon and lost tasks. The timer accepts no more tasks after this.
        timer.shutdownNow();
    }

    public void connect(RemoteDevice device, ConnectionConfig config, TransferEventListener listener) {
        // The dial and the handshake run on io, so connect returns at once and the outcome reaches
        // the listener.
        io.execute(() -> {
            Connection conn = new Connection(this, new Socket());
            conn.remoteDevice = device;
            conn.config = config;
            conn.listener = listener;
            Bundle target = device.getExtras();
            try {
                // Dials the address and port that discovery stored in the device's extras, waiting
                // at most 5000 ms.
                conn.socket.connect(new InetSocketAddress(target.getString("address"), target.getInt("port")), 5000);
            } catch (IOException | IllegalArgumentException ex) {
                Logger.warn(TAG, "cannot reach " + device, ex);
                conn.failed(ERROR_UNREACHABLE);
                return;
            }
            try {
                // Writes first, then reads the hello that the other side's acceptConnection sends
                // back.
                conn.writeHello();
                conn.readHello();
            } catch (IOException ex) {
                conn.failed(ERROR_CLOSED);
                return;
            }
            conn.open();
        });
    }

    public void acceptConnection(RemoteDevice device, ConnectionConfig config, TransferEventListener listener) {
        // Removing the entry means a second accept, or a later disconnect, finds nothing. An
        // unknown device is ignored silently.
        Connection conn = pending.remove(device.getDeviceId());
        if (conn == null)
            return;
        conn.listener = listener;
        io.execute(() -> {
            try {
                // Answers the hello read in incoming. The session opens only after this.
                conn.writeHello();
            } catch (IOException ex) {
                conn.failed(ERROR_CLOSED);
                return;
            }
            conn.open();
        });
    }

    public void disconnect(RemoteDevice device) {
        // Pending is checked first, so disconnect refuses a session not yet accepted before it
        // looks for an open one.
        Connection conn = pending.remove(device.getDeviceId());
        if (conn == null)
            conn = connections.get(device.getDeviceId());
        if (conn != null)
            conn.disconnect();
    }

    public void sendFile(RemoteDevice device, String taskId, TransferListener listener, ClipDataHolder holder) {
        Connection conn = connections.get(device.getDeviceId());
        if (conn != null) {
            conn.offer(taskId, holder, listener);
        } else {
            // With no session the task ends at once: error type 1, then completion with an empty
            // file array, both on the caller's thread.
            listener.onError(taskId, 1, Connection.ERROR_NO_CONNECTION);
            listener.onCompleted(taskId, new com.miui.mishare.file.FileInfo[0]);
        }
    }

    public void acceptFile(RemoteDevice device, String taskId, int type, TransferListener listener) {
        Connection conn = connections.get(device.getDeviceId());
        if (conn != null)
            conn.accept(taskId, listener);
    }

    public void cancelFile(RemoteDevice device, String taskId) {
        Connection conn = connections.get(device.getDeviceId());
        if (conn != null)
            conn.cancel(taskId);
    }

    public void fetchThumbnail(RemoteDevice device, String taskId, ThumbnailListener listener) {
        Connection conn = connections.get(device.getDeviceId());
        if (conn != null)
            conn.requestThumbnail(taskId, listener);
        else
            listener.onThumbnailLoaded(null);
    }

    /**
     * A null argument is ignored and close errors are swallowed.
     */
    static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
