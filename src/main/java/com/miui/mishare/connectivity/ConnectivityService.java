package com.miui.mishare.connectivity;

import android.os.SystemClock;

import com.miui.mishare.connectivity.session.ConnectionInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live connections, keyed by the peer's device account, and how long the latest one has lasted. */
public final class ConnectivityService {
    private static final ConcurrentHashMap<String, ConnectionInfo> CONNECTIONS = new ConcurrentHashMap<>();
    private static volatile long connectedAt;

    private ConnectivityService() {
    }

    public static Map<String, ConnectionInfo> getConnections() {
        return CONNECTIONS;
    }

    public static void putConnection(String deviceAccount, ConnectionInfo info) {
        CONNECTIONS.put(deviceAccount, info);
        connectedAt = SystemClock.elapsedRealtime();
    }

    public static void removeConnection(String deviceAccount, ConnectionInfo info) {
        CONNECTIONS.remove(deviceAccount, info);
    }

    /** Milliseconds since the latest connection opened, 0 when none is open. */
    public static long getElapsedTime() {
        return CONNECTIONS.isEmpty() ? 0 : SystemClock.elapsedRealtime() - connectedAt;
    }
}
