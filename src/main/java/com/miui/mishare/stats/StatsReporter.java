/*
 * Turns each telemetry call into an event name plus ordered key and value pairs and passes them to
 * Analytics.track. Each public method fixes its keys, and all but reportTransfer and reportEvent
 * fix the event name too, so callers mostly supply values only.
 */
package com.miui.mishare.stats;

import android.content.Context;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.util.Analytics;

import java.util.LinkedHashMap;

/** Builds the service's telemetry events and hands them to Analytics. */
public final class StatsReporter {
    private StatsReporter() {
    }

    /**
     * keysAndValues alternate key and value, each key a String at an even position. A trailing key
     * with no value is dropped by the i + 1 bound: ("a", 1, "b") yields {a=1}. LinkedHashMap keeps
     * the pairs in the order given, so the log shows them that way.
     */
    private static void report(String event, Object... keysAndValues) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Analytics.track(event, params);
    }

    public static void reportStateOn() {
        report("state_on");
    }

    public static void reportStateOff() {
        report("state_off");
    }

    public static void reportEnable() {
        report("enable");
    }

    public static void reportShutdown() {
        report("shutdown");
    }

    public static void reportReceive() {
        report("receive");
    }

    public static void reportRefuse() {
        report("refuse");
    }

    public static void reportConnectDone() {
        report("connect_done");
    }

    public static void reportEvent(String event) {
        report(event);
    }

    public static void reportConnection(String deviceType) {
        report("connection", "device_type", deviceType);
    }

    public static void reportConnectionFailure(int errorCode) {
        report("connection_failure", "error_code", errorCode);
    }

    public static void reportFileCount(int count) {
        report("file_count", "count", count);
    }

    public static void reportDeviceType(Context context, byte manufacturerCode) {
        report("device_type", "package", context.getPackageName(), "manufacturer", manufacturerCode);
    }

    public static void reportDiscoverDuration(long durationMillis) {
        report("discover_duration", "duration", durationMillis);
    }

    public static void reportTask(MiShareTask task) {
        // pc is false when the task has no device, so a null device never reaches isPC.
        report("task", "count", task.count, "mime_type", task.mimeType, "pc", task.device != null && task.device.isPC());
    }

    public static void reportSend(long elapsed, boolean connected, boolean uwbHit, int rssi, float bandwidth) {
        report("send", "elapsed", elapsed, "connected", connected, "uwb_hit", uwbHit, "rssi", rssi, "bandwidth", bandwidth);
    }

    public static void reportTransfer(boolean isPc, String event, String deviceType, long elapsed, boolean connected, int rssi, float bandwidth) {
        report(event, "pc", isPc, "device_type", deviceType, "elapsed", elapsed, "connected", connected, "rssi", rssi, "bandwidth", bandwidth);
    }

    /**
     * The same fields as reportTransfer plus error_code, always under the event transfer_error.
     */
    public static void reportError(boolean isPc, int errorCode, String deviceType, long elapsed, boolean connected, int rssi, float bandwidth) {
        report("transfer_error", "pc", isPc, "error_code", errorCode, "device_type", deviceType, "elapsed", elapsed, "connected", connected, "rssi", rssi, "bandwidth", bandwidth);
    }
}
