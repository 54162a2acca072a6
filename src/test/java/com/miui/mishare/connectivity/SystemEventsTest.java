/*
 * Drives the running service under Robolectric with system broadcasts and start-command intents,
 * then checks the state it settles into. Each test builds its own Host, whose app, binder and
 * service it acts on, and setUp grants permissions and enables Bluetooth first. Helpers wrap the
 * common steps: protect() writes the keep-on setting, turnOn() enables through the binder and
 * waits for state 3, and onThenRestarted() destroys the service and builds a new Host. Most checks
 * poll host.state() through host.runUntil with a time limit, since the service reaches its states
 * asynchronously. The tests read state 3 as on and state 1 as off.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.miui.mishare.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

/** System broadcasts and start actions, through the running service. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    /**
     * JUnit creates one test instance per test method, so each test gets a new Host and none is
     * shared between tests.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        grantRuntimePermissions(host);
        SettingsHelper.grantPermission(host.app);
        // Bluetooth starts enabled in every test, and the Bluetooth test turns it off and back on
        // itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Static and taking the Host as a parameter, so it can grant the same runtime permissions to
     * any Host, not only this test's field.
     */
    static void grantRuntimePermissions(Host host) {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
    }

    private void turnOn() throws Exception {
        host.binder.enable();
        // Waits up to 10000 ms for state 3 and fails the test if it is not reached.
        assertTrue(host.runUntil(() -> host.state() == 3, 10000));
    }

    /** The user's "keep MiShare on", written as the phone's settings write it. */
    private void protect() {
        Settings.System.putInt(host.app.getContentResolver(), SettingsHelper.KEY_STATE_PROTECTED, 1);
    }

    /** MiShare kept on and turned on, then the phone restarts: the service is created anew. */
    private Host onThenRestarted() throws Exception {
        protect();
        turnOn();
        // The old service is destroyed before a new Host is built, and the keep-on setting written
        // by protect() is what the new service is expected to act on.
        host.service.onDestroy();
        return new Host();
    }

    private void start(String action, boolean state) {
        // Flags are 0 and startId is 1, and the boolean extra "state" carries the requested on or
        // off.
        host.service.onStartCommand(new Intent(host.app, MiShareService.class).setAction(action).putExtra("state", state), 0, 1);
    }

    private void awaitState(int state) {
        assertTrue(host.runUntil(() -> host.state() == state, 10000));
    }

    @Test
    public void wifiOffTurnsOffAndWifiOnTurnsOnAgainWhileProtected() throws Exception {
        protect();
        turnOn();
        host.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // The manager is switched off before the broadcast is sent, so when the broadcast arrives
        // the manager and the extra agree.
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        awaitState(1);
        host.app.getSystemService(WifiManager.class).setWifiEnabled(true);
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        awaitState(3);
    }

    @Test
    public void bluetoothOffTurnsOffAndBluetoothOnTurnsOnAgainWhileProtected() throws Exception {
        protect();
        turnOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        awaitState(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        awaitState(3);
    }

    @Test
    public void shutdownIsReported() throws Exception {
        turnOn();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Waits up to 5000 ms for an Analytics log line containing " shutdown ", spaces included,
        // so the word must stand alone in the message.
        assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains(" shutdown ")), 5000));
    }

    @Test
    public void autoStartTurnsOnAgainAfterRestartWhenKeptOn() throws Exception {
        Host restarted = onThenRestarted();
        // Android passes a null intent when it restarts a sticky service, so this takes the
        // auto-start path with no action.
        restarted.service.onStartCommand(null, 0, 1);
        assertTrue(restarted.runUntil(() -> restarted.state() == 3, 10000));
    }

    @Test
    public void bootCompletedGoesForegroundAndTurnsOnAgainWhenKeptOn() throws Exception {
        Host restarted = onThenRestarted();
        restarted.bootCompleted();
        assertTrue(restarted.runUntil(() -> restarted.state() == 3, 10000));
        assertNotNull(shadowOf(restarted.service).getLastForegroundNotification());
    }

    @Test
    public void startForegroundGoesForeground() {
        // The extra is false, yet the service must still go foreground, and its state must stay 1.
        start("com.miui.mishare.action.START_MISHARE_FOREGROUND", false);
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        assertEquals(1, host.state());
    }

    @Test
    public void changeStateTurnsOnAndOff() {
        start("com.miui.mishare.action.ACTION_CHANGE_STATE", true);
        awaitState(3);
        start("com.miui.mishare.action.ACTION_CHANGE_STATE", false);
        awaitState(1);
    }

    @Test
    public void rememberStateChangedStartsOrStopsTheForeground() {
        host.app.sendBroadcast(new Intent("com.miui.mishare.action.REMEMBER_STATE_CHANGED").putExtra("state", true));
        assertTrue(host.runUntil(() -> shadowOf(host.service).getLastForegroundNotification() != null, 5000));
        // Marking it remembered before the false broadcast lets the later assertFalse show that
        // the broadcast cleared it, not that it was never set.
        SettingsHelper.setRemembered(host.app, true);
        host.app.sendBroadcast(new Intent("com.miui.mishare.action.REMEMBER_STATE_CHANGED").putExtra("state", false));
        assertTrue(host.runUntil(() -> shadowOf(host.service).isForegroundStopped(), 5000));
        assertFalse(SettingsHelper.isRemembered(host.app));
    }

    @Test
    public void advertisingFailureRestartsIntoOff() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS, and closing the probe frees it so the
        // service can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The port reaches the service through this system property, which is cleared in finally
        // so later tests use the default.
        System.setProperty("mishare.session_port", String.valueOf(port));
        try {
            turnOn();
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // The condition is never true, so this only runs for 200 ms to let the screen-off
            // handling finish, and the false result is ignored.
            host.runUntil(() -> false, 200);
            // Holding the port here means the restart triggered by screen-on cannot bind it, and
            // the test expects that failure to end in state 1.
            try (ServerSocket taken = new ServerSocket(port)) {
                host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                awaitState(1);
            }
        } finally {
            System.clearProperty("mishare.session_port");
        }
    }
}
