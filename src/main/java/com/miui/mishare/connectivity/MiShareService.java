/*
 * Runs the share service. It exposes a permission-gated binder API and drives a hierarchical state
 * machine on the main looper. That machine turns the radios on, discovers peers, queues outgoing
 * tasks per device, receives incoming files and reports each task outcome to views, broadcasts and
 * stats. Binder calls, broadcast receivers and the connection and transfer listeners mostly turn
 * events into numbered messages. The states do the work and call back into the onTask helpers.
 * Those helpers read the shared taskCache of TaskRecord entries keyed by task id, so a record must
 * be cached before any callback for that id arrives.
 */
package com.miui.mishare.connectivity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.LruCache;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.ClipDataHolder;
import com.miui.mishare.Connection;
import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.ConnectionManager;
import com.miui.mishare.DeviceConnectionListener;
import com.miui.mishare.DiscoverListener;
import com.miui.mishare.DiscoverRequest;
import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareService;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IScreenThrowListener;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.R;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.ScanConfig;
import com.miui.mishare.ThumbnailListener;
import com.miui.mishare.TransferEventListener;
import com.miui.mishare.TransferListener;
import com.miui.mishare.TransferMission;
import com.miui.mishare.activity.CancelClickHandler;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.activity.ReceiveClickHandler;
import com.miui.mishare.activity.SendClickHandler;
import com.miui.mishare.app.support.ClipDataUtil;
import com.miui.mishare.app.support.Notifications;
import com.miui.mishare.app.support.ScreenThrowController;
import com.miui.mishare.app.task.TaskIdGenerator;
import com.miui.mishare.connectivity.session.ConnectionInfo;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.mode.ConnectionMode;
import com.miui.mishare.statemachine.State;
import com.miui.mishare.stats.StatsReporter;
import com.miui.mishare.util.Analytics;
import com.miui.mishare.util.DeviceInfo;
import com.miui.mishare.util.Logger;
import com.miui.mishare.view.DeviceView;
import com.miui.mishare.view.ScreenThrowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import miui.os.Build;

public class MiShareService extends Service {
    private static final String TAG = "MiShareService";

    /**
     * Service-state listeners. setStateAndNotify broadcasts to them while holding a lock on this
     * list, and the binder register and unregister methods take the same lock, so registration
     * cannot overlap a broadcast.
     */
    private final RemoteCallbackList<IMiShareStateListener> stateListeners = new RemoteCallbackList<>();
    private final RemoteCallbackList<IMiShareTaskStateListener> taskStateListeners =
            new RemoteCallbackList<>();
    private MiShareStateMachine stateMachine;
    private ScreenThrowController screenThrowSession;
    /**
     * Holds no list while no discover client is registered. ActiveState creates it lazily on
     * message 3 and sets it back to null when the last callback leaves. Broadcasts and changes to
     * it happen under callbackLock.
     */
    private RemoteCallbackList<IMiShareDiscoverCallback> discoverCallbacks;
    /**
     * Per-callback discovery options. Only discoverWithIntent adds an entry, with
     * scan_only_xiaomi_device set, and that flag makes device updates and losses for that callback
     * pass through isXiaomiDevice first.
     */
    private final ConcurrentHashMap<IMiShareDiscoverCallback, Bundle> discoverOptions = new ConcurrentHashMap<>();
    /**
     * Thumbnail callbacks keyed by task id. getThumbnail puts the callback and message 22 removes
     * it, so a second request for the same id before handling replaces the first callback.
     */
    private final Map<String, IThumbnailCallback> thumbnailCallbacks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Public state last set through setState: 1 on entering DisabledState, 2 EnablingState, 3
     * InactiveState, 4 ActiveState. getState returns it and state listeners receive it.
     */
    private int state;
    private DeviceView deviceView;
    private ScreenThrowView screenThrowView;
    private StateChangeReceiver stateReceiver = new StateChangeReceiver();
    private RestartReceiver restartReceiver = new RestartReceiver();
    private ConnectionManager connectionManager;
    /**
     * True while an incoming connection has been accepted or ConnectedState is active. It is
     * mirrored into a system setting by setInTransfer, and it makes EnabledState refuse further
     * incoming connections and openScreenThrow show a toast instead of opening.
     */
    private boolean inTransfer;
    /**
     * Set only in onDestroy. After that, ensureAlive makes each binder method throw
     * RemoteException before doing anything.
     */
    private boolean destroyed;
    /**
     * Records that startForeground has been called. It stops bringToForeground from repeating and
     * lets EnablingState.enter choose between posting message 25 directly and going through
     * startForegroundMode.
     */
    private boolean foreground;
    private final Object callbackLock = new Object();
    /**
     * With default sizing each record counts as one entry, so the 1025th distinct task id evicts
     * the least recently used record. A later callback for the evicted id then finds no record.
     */
    private final LruCache<String, TaskRecord> taskCache = new LruCache<>(1024);
    /**
     * Bound to the main looper, the same looper the state machine is built on. Runnables posted
     * from binder-thread listener callbacks therefore run in sequence with message handling.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start time of the latest discover request. The next SEND_TASK reports the elapsed time and
     * resets this to 0, so each discovery is reported at most once.
     */
    private long discoverStartTime;

    /**
     * Called by each binder method right after the permission check, so a destroyed service never
     * forwards work to a quit state machine.
     */
    private void ensureAlive() throws RemoteException {
        if (this.destroyed)
            throw new RemoteException("service destroyed");
    }

    private void setState(int state) {
        setStateAndNotify(state, false);
    }

    /**
     * Broadcasts only when the state changes, unless notify forces it. EnablingState forces state
     * 1 again while it waits for Wi-Fi, so clients that already saw state 1 hear it once more.
     * Listeners whose binder has died throw RemoteException, which is printed and skipped so the
     * rest still get the update.
     */
    private void setStateAndNotify(int newState, boolean notify) {
        if (this.state != newState || notify) {
            Logger.info(TAG, "state: " + this.state + " -> " + newState);
            this.state = newState;
            synchronized (this.stateListeners) {
                int count = this.stateListeners.beginBroadcast();
                int i = count - 1;
                while (i >= 0) {
                    try {
                        this.stateListeners.getBroadcastItem(i).onStateChanged(this.state);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                    i--;
                }
                this.stateListeners.finishBroadcast();
            }
            // State 3 (InactiveState entered with Wi-Fi on) counts as switched on for stats and
            // state 1 counts as switched off. States 2 and 4 reach StateNotifier only.
            if (newState == 3) {
                StatsReporter.reportStateOn();
            } else if (newState == 1) {
                StatsReporter.reportStateOff();
            }
            StateNotifier.notifyState(newState);
        }
    }

    /**
     * Refuse path used by the REFUSE_TASK broadcast. It marks the task handled in the receive view
     * and posts message 8 like the binder refuse, but without the refuse stats.
     */
    private void handleRefuseTask(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        this.screenThrowView.markHandled(task.taskId, true);
        this.stateMachine.sendMessage(8, task);
    }

    /**
     * A null task is ignored. Otherwise the cancelled state (3) is broadcast right away, before
     * the state machine has processed the message 6 that the caller has just posted.
     */
    private void cancelTask(MiShareTask task) {
        if (task != null)
            broadcastTaskState(task.taskId, 3);
    }

    /**
     * Does nothing until a receive view exists. showTask comes before refreshTask so the refresh
     * applies to a task the view already holds.
     */
    private void updateTaskView(MiShareTask task, TransferMission mission) {
        if (this.screenThrowView != null) {
            this.screenThrowView.showTask(this, task, mission);
            this.screenThrowView.refreshTask(this, task, mission);
        }
    }

    /**
     * A device whose extras lack a non-zero sgnt is kept in the devices map but never reported.
     * For example, sgnt 0 returns here, while sgnt 1 or 2 reaches the callbacks. Each callback
     * with the Xiaomi-only option also needs isXiaomiDevice to pass. The loop runs under
     * callbackLock because ActiveState may replace or null the list.
     */
    private void notifyDeviceUpdated(RemoteDevice device) {
        int signature = (device.getExtras() == null) ? 0 : device.getExtras().getInt("sgnt");
        if (signature == 0)
            return;
        synchronized (this.callbackLock) {
            if (this.discoverCallbacks != null) {
                int count = this.discoverCallbacks.beginBroadcast();
                for (int i = count - 1; i >= 0; i--) {
                    IMiShareDiscoverCallback callback = this.discoverCallbacks.getBroadcastItem(i);
                    Bundle opts = this.discoverOptions.get(callback);
                    if (opts == null || !opts.getBoolean("scan_only_xiaomi_device") || isXiaomiDevice(device))
                        try {
                            callback.onDeviceUpdated(device);
                        } catch (RemoteException ex) {
                            Logger.error(TAG, "", ex);
                        }
                }
                this.discoverCallbacks.finishBroadcast();
            }
        }
    }

    private void postToMain(Runnable runnable) {
        this.mainHandler.post(runnable);
    }

    /**
     * Runs on the main thread after progressCallback.onConfirmed. A sender closes the device view
     * and reports stats, using RSSI and bandwidth only when ConnectivityService holds a connection
     * under the device account as a string (account 42 looks up "42"). A receiver starts its
     * progress display at 0 of totalBytes. Both then broadcast state 2, which goes out as a 0/0
     * progress broadcast.
     */
    private void onTaskConfirmed(String taskId) {
        TaskRecord task = this.taskCache.get(taskId);
        if (task.sender) {
            this.deviceView.finish();
            String connectKey = String.valueOf(task.deviceAccount);
            if (ConnectivityService.getConnections().get(connectKey) != null) {
                ConnectionInfo connectionInfo = ConnectivityService.getConnections().get(connectKey);
                StatsReporter.reportTransfer(task.isPc, "send_transfer", task.deviceType, ConnectivityService.getElapsedTime(), true, connectionInfo.getRssi(), connectionInfo.getBandwidth());
            } else {
                StatsReporter.reportTransfer(task.isPc, "send_transfer", task.deviceType, ConnectivityService.getElapsedTime(), false, 0, 0.0f);
            }
            Notifications.cancelProgress(this);
        } else {
            this.screenThrowView.showProgress(this, taskId, 0L, task.totalBytes);
        }
        broadcastTaskState(taskId, 2);
    }

    /**
     * Task id is placed in the "device_id" extra. State 2 is sent as a progress broadcast instead,
     * and state 5 is first lowered to 2 when the protocol version is below 12. Example: version 11
     * and state 5 give a progress broadcast with current 0 and total 0, while version 12 sends
     * state 5 as is.
     */
    private void broadcastTaskState(String taskId, int state) {
        if (state == 5 && DeviceInfo.getProtocolVersion() < 12) {
            state = 2;
        }
        if (state == 2) {
            broadcastTaskProgress(taskId, 0L, 0L);
            return;
        }
        Intent intent = new Intent("com.miui.mishare.connectivity.TASK_STATE");
        intent.putExtra("device_id", taskId);
        intent.putExtra("state", state);
        intent.putExtra("showProgress", true);
        sendBroadcast(intent);
    }

    /**
     * Terminal failure handler that expects a cached record for taskId. Senders show the error and
     * send a state-3 broadcast plus a finished local broadcast. Receivers tell the receive view
     * whether any file had already arrived: fileCount 2 makes hasFileCompleted true, 0 makes it
     * false. queuedCount is decremented only for tasks that ActiveState queued, which keeps its
     * cap of 10 accurate.
     */
    private void onTaskFailed(String taskId, int failType, int errorCode, int fileCount) {
        TaskRecord task = this.taskCache.get(taskId);
        if (task.sender) {
            this.deviceView.showError(taskId, failType, errorCode, false);
            broadcastTaskState(taskId, 3);
            sendErrorBroadcast(taskId, failType, errorCode, false);
        } else {
            boolean hasFileCompleted = fileCount > 0;
            this.screenThrowView.showError(this, taskId, errorCode, hasFileCompleted);
            sendCompletedBroadcast(taskId, null, 1, errorCode, false, hasFileCompleted);
        }
        sendNoNeedCancelBroadcast();
        Notifications.showFailure(this);
        if (task.queued)
            this.stateMachine.activeState.queuedCount--;
    }

    /**
     * Local broadcast that always carries finished=true. onTaskSucceeded reuses it with error type
     * and code -1 to signal success.
     */
    private void sendErrorBroadcast(String taskId, int errorType, int errorCode, boolean isRemote) {
        Intent localIntent = new Intent("com.miui.mishare.UPDATE_PROGRESS");
        localIntent.putExtra("task_id", taskId);
        localIntent.putExtra("error_type", errorType);
        localIntent.putExtra("error_code", errorCode);
        localIntent.putExtra("is_remote", isRemote);
        localIntent.putExtra("finished", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Global TASK_STATE broadcast in state 2 with byte counts. onTaskProgress and
     * broadcastTaskState both route progress through it.
     */
    private void broadcastTaskProgress(String taskId, long current, long total) {
        Intent intent = new Intent("com.miui.mishare.connectivity.TASK_STATE");
        intent.putExtra("device_id", taskId);
        intent.putExtra("showProgress", true);
        intent.putExtra("state", 2);
        intent.putExtra("current", current);
        intent.putExtra("total", total);
        sendBroadcast(intent);
    }

    /**
     * Same layout as onTaskFailed, but the error type is fixed at 2 and the failure notification
     * appears only when the remote side ended the task.
     */
    private void onTaskAborted(String taskId, boolean isRemote, int cancelReason) {
        TaskRecord task = this.taskCache.get(taskId);
        if (task.sender) {
            this.deviceView.showError(taskId, 2, cancelReason, isRemote);
            broadcastTaskState(taskId, 3);
            sendErrorBroadcast(taskId, 2, cancelReason, isRemote);
        } else {
            this.screenThrowView.showAbort(this, taskId, cancelReason, isRemote);
            sendCompletedBroadcast(taskId, null, 2, cancelReason, isRemote, false);
        }
        sendNoNeedCancelBroadcast();
        if (isRemote)
            Notifications.showFailure(this);
        if (task.queued)
            this.stateMachine.activeState.queuedCount--;
    }

    /**
     * Success handler. Senders get the success view, a state-4 broadcast, transfer stats and a
     * finished local broadcast with -1 codes. Receivers get the completion view and a completed
     * broadcast listing the files.
     */
    private void onTaskSucceeded(String taskId, FileInfo[] files) {
        TaskRecord task = this.taskCache.get(taskId);
        if (task.sender) {
            this.deviceView.showSuccess(taskId);
            broadcastTaskState(taskId, 4);
            String connectKey = String.valueOf(task.deviceAccount);
            if (ConnectivityService.getConnections().get(connectKey) != null) {
                ConnectionInfo connectionInfo = ConnectivityService.getConnections().get(connectKey);
                StatsReporter.reportTransfer(task.isPc, "send_transfer_success", task.deviceType, ConnectivityService.getElapsedTime(), true, connectionInfo.getRssi(), connectionInfo.getBandwidth());
            } else {
                StatsReporter.reportTransfer(task.isPc, "send_transfer_success", task.deviceType, ConnectivityService.getElapsedTime(), false, 0, 0.0f);
            }
            sendErrorBroadcast(taskId, -1, -1, false);
        } else {
            this.screenThrowView.showComplete(this, taskId, files);
            sendCompletedBroadcast(taskId, files, -1, -1, false, false);
        }
        sendNoNeedCancelBroadcast();
        Notifications.showSuccess(this);
        if (task.queued)
            this.stateMachine.activeState.queuedCount--;
    }

    /**
     * Receiver-side completion broadcast. Callers pass error type 1 for failure, 2 for abort and
     * -1 for success; canceledByReceiver is sent under "is_remote".
     */
    private void sendCompletedBroadcast(String taskId, FileInfo[] files, int errorType, int errorCode, boolean canceledByReceiver, boolean hasFileCompleted) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.miui.mishare.ACTION.RECEIVE_TASK_COMPLETED");
        localIntent.putExtra("error_type", errorType);
        localIntent.putExtra("error_code", errorCode);
        localIntent.putExtra("is_remote", canceledByReceiver);
        localIntent.putExtra("file_paths", files);
        localIntent.putExtra("has_file_completed", hasFileCompleted);
        localIntent.putExtra("task_id", taskId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Writes 1 or 0 to a system setting so other components can see the transfer flag. If the
     * write throws, the exception is logged and the in-memory flag keeps the new value.
     */
    private void setInTransfer(boolean inTransfer) {
        this.inTransfer = inTransfer;
        try {
            Settings.System.putInt(getContentResolver(), "mishare_in_transfering", inTransfer ? 1 : 0);
        } catch (Exception ex) {
            Logger.warn(TAG, "", ex);
        }
    }

    /**
     * Sent after each terminal task outcome, and only to receivers holding the service permission.
     */
    private void sendNoNeedCancelBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.miui.mishare.NO_NEED_CANCEL");
        sendBroadcast(intent, "com.miui.mishare.PERMISSION.ALL");
    }

    /**
     * Accept path used by the RECEIVE_TASK broadcast. It marks the task handled, then posts
     * message 7, which EnabledState accepts only when the record status is still 0.
     */
    private void handleReceiveTask(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        this.screenThrowView.markHandled(task.taskId, true);
        this.stateMachine.sendMessage(7, task);
    }

    /**
     * Sends a task back into this service's own onStartCommand under the SEND_TASK action,
     * carrying the clip data and a read grant so the URIs can be read when the intent is handled.
     */
    private void startSendTask(MiShareTask task) {
        Intent intent = new Intent("com.miui.mishare.action.SEND_TASK");
        intent.setClass(this, MiShareService.class);
        intent.setClipData(task.clipData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("task", task);
        startService(intent);
    }

    /**
     * Devices found during the current discovery, keyed by device id. New discover callbacks are
     * replayed from it, and it is cleared whenever ActiveState stops discovery.
     */
    private final ConcurrentHashMap<String, RemoteDevice> devices = new ConcurrentHashMap<>();

    /**
     * Applies the same per-callback Xiaomi filter as notifyDeviceUpdated, but sends only the
     * device id and has no sgnt check.
     */
    private void notifyDeviceLost(RemoteDevice device) {
        synchronized (this.callbackLock) {
            if (this.discoverCallbacks != null) {
                int count = this.discoverCallbacks.beginBroadcast();
                for (int i = count - 1; i >= 0; i--) {
                    IMiShareDiscoverCallback callback = this.discoverCallbacks.getBroadcastItem(i);
                    Bundle opts = this.discoverOptions.get(callback);
                    if (opts == null || !opts.getBoolean("scan_only_xiaomi_device") || isXiaomiDevice(device))
                        try {
                            callback.onDeviceLost(device.getDeviceId());
                        } catch (RemoteException ex) {
                            Logger.error(TAG, "", ex);
                        }
                }
                this.discoverCallbacks.finishBroadcast();
            }
        }
    }

    /**
     * Runs on the main thread. It picks the sender or receiver view from the record, then sends
     * both the local progress broadcast and the global TASK_STATE progress broadcast.
     */
    private void onTaskProgress(final String taskId, long done, long total) {
        TaskRecord task = this.taskCache.get(taskId);
        Logger.debug(TAG, "onTaskProgress: " + done);
        if (task.sender) {
            this.deviceView.updateProgress(taskId, done, total);
        } else {
            this.screenThrowView.showProgress(this, taskId, done, total);
        }
        broadcastProgress(taskId, done, total);
        broadcastTaskProgress(taskId, done, total);
    }

    /**
     * Collects missing runtime permissions; the three Bluetooth ones are checked only on Android
     * 12 (S) and later. It returns true only when none are missing and either this is an
     * international build (after the permission setting is granted) or the discoverable setting is
     * already on. Otherwise, unless ignoreResult is set, it opens the permission activity with the
     * missing list. That list can be empty when only the discoverable setting blocks.
     */
    private boolean checkPermissions(boolean ignoreResult) {
        ArrayList<String> perms = new ArrayList<>();
        if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            perms.add("android.permission.READ_EXTERNAL_STORAGE");
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            perms.add("android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)
            perms.add("android.permission.ACCESS_COARSE_LOCATION");
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
            perms.add("android.permission.ACCESS_FINE_LOCATION");
        if (VERSION.SDK_INT >= VERSION_CODES.S) {
            if (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)
                perms.add("android.permission.BLUETOOTH_CONNECT");
            if (checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED)
                perms.add("android.permission.BLUETOOTH_ADVERTISE");
            if (checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)
                perms.add("android.permission.BLUETOOTH_SCAN");
        }
        if (perms.isEmpty()) {
            if (Build.IS_INTERNATIONAL_BUILD) {
                SettingsHelper.grantPermission(getApplicationContext());
                return true;
            } else if (perms.isEmpty() && SettingsHelper.isDiscoverable(getApplicationContext())) {
                return true;
            }
        }
        if (!ignoreResult) {
            Intent intent = new Intent(this, MiSharePermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("perms", perms);
            startActivity(intent);
        }
        return false;
    }

    /**
     * Retry from a notification. A PC target gets a new task id, and task-state listeners learn of
     * it through onTaskIdChanged before the task is resent. Other targets keep their id, so
     * SEND_TASK accepts the retry only if the old record has status 2 or 3.
     */
    private void handleNotificationRetry(Intent intent) {
        MiShareTask task = intent.getParcelableExtra("task");
        if (task != null && task.device != null && task.device.isPC())
            task.taskId = TaskIdGenerator.next();
        synchronized (this.taskStateListeners) {
            int count = this.taskStateListeners.beginBroadcast();
            for (int i = count - 1; i >= 0; i--) {
                try {
                    this.taskStateListeners.getBroadcastItem(i).onTaskIdChanged(task);
                } catch (RemoteException ex) {
                    Logger.error(TAG, "notificationRetry: ", ex);
                }
            }
            this.taskStateListeners.finishBroadcast();
        }
        this.startSendTask(task);
    }

    /**
     * Local progress broadcast without a finished flag. sendErrorBroadcast sends the terminal one
     * on the same action.
     */
    private void broadcastProgress(String taskId, long current, long total) {
        Intent localIntent = new Intent("com.miui.mishare.UPDATE_PROGRESS");
        localIntent.putExtra("task_id", taskId);
        localIntent.putExtra("current", current);
        localIntent.putExtra("total", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Binder API. Each method first applies the custom permission check and ensureAlive, and most
     * then only post a message so the real work runs on the state machine's looper.
     */
    private final IMiShareService.Stub serviceBinder = new IMiShareService.Stub() {
        // Message 1 leads DisabledState to EnablingState. EnablingState re-requests Wi-Fi or
        // restarts enabling, and EnabledState ignores it.
        @Override
        public void enable() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "enable");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "enable");
            MiShareService.this.stateMachine.sendMessage(1);
        }

        // Message 2 is handled by the current state: the enabled states tear down the connection
        // manager, while ActiveState first defers it and stops discovery.
        @Override
        public void disable() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "disable");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "disable");
            MiShareService.this.stateMachine.sendMessage(2);
        }

        // Discovery request. The start time is recorded so the next send task can report how long
        // discovery ran.
        @Override
        public void discover(IMiShareDiscoverCallback callback) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "discover");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "discover");
            MiShareService.this.stateMachine.sendMessage(3, callback);
            discoverStartTime = System.currentTimeMillis();
        }

        // For one caller package, marks the callback as Xiaomi-only and shows a scan hint at most
        // three times, persisted per package. Prompt counts 0, 1 and 2 show the toast and store 1,
        // 2 and 3; at 3 it stays silent. The options entry is stored before message 3 is posted,
        // so the replay of cached devices already sees the filter.
        @Override
        public void discoverWithIntent(IMiShareDiscoverCallback callback, Intent intent) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "discoverWithIntent");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "discoverWithIntent");
            if (intent != null && "com.miui.home".equals(intent.getStringExtra("android.intent.extra.PACKAGE_NAME"))) {
                Bundle options = new Bundle();
                options.putBoolean("scan_only_xiaomi_device", true);
                MiShareService.this.discoverOptions.put(callback, options);
                int prompt = SettingsHelper.getPromptCount(MiShareService.this, "com.miui.home");
                if (prompt < 3) {
                    ToastUtils.show(MiShareService.this, R.string.mishare_scan_nearby_pc_device, Toast.LENGTH_SHORT);
                    SettingsHelper.setPromptCount(MiShareService.this, "com.miui.home", prompt + 1);
                }
            }
            MiShareService.this.stateMachine.sendMessage(3, callback);
            discoverStartTime = System.currentTimeMillis();
        }

        // Passes the callback to message 4; ActiveState unregisters it and leaves discovery once
        // no callback or queued task remains.
        @Override
        public void stopDiscover(IMiShareDiscoverCallback callback) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "stopDiscover");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "stopDiscover");
            MiShareService.this.stateMachine.sendMessage(4, callback);
        }

        // Routed through startSendTask so it takes the same SEND_TASK path as other senders.
        @Override
        @Deprecated
        public void send(MiShareTask task) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "send");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "send");
            MiShareService.this.startSendTask(task);
        }

        // Posts cancel message 6, then broadcasts state 3 right away instead of waiting for the
        // state machine.
        @Override
        public void cancel(MiShareTask task) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "cancel");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "cancel");
            MiShareService.this.stateMachine.sendMessage(6, task);
            MiShareService.this.cancelTask(task);
        }

        // Runs on the main thread. Only the first registration creates a controller; later ones
        // are ignored until unregisterScreenThrowListener releases it.
        @Override
        public void registerScreenThrowListener(final IScreenThrowListener listener) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerScreenThrowListener");
            MiShareService.this.ensureAlive();
            MiShareService.this.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (screenThrowSession == null) {
                        screenThrowSession = new ScreenThrowController(MiShareService.this);
                        screenThrowSession.setListener(listener);
                    }
                }
            });
        }

        // Releases the controller on the main thread so a later register can create a fresh one.
        @Override
        public void unregisterScreenThrowListener() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterScreenThrowListener");
            MiShareService.this.ensureAlive();
            MiShareService.this.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (screenThrowSession != null) {
                        screenThrowSession.release();
                        screenThrowSession = null;
                    }
                }
            });
        }

        // Message 7 leads EnabledState to accept the file if the record is still new, and stats
        // record the receive.
        @Override
        public void receive(MiShareTask task) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "receive");
            MiShareService.this.ensureAlive();
            MiShareService.this.stateMachine.sendMessage(7, task);
            StatsReporter.reportReceive();
        }

        // Message 8 cancels the file if the record status is 0 or 1.
        @Override
        public void refuse(MiShareTask task) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "refuse");
            MiShareService.this.ensureAlive();
            MiShareService.this.stateMachine.sendMessage(8, task);
            StatsReporter.reportRefuse();
        }

        // Reads the field directly; it may lag state changes still queued in the state machine.
        @Override
        public int getState() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getState");
            MiShareService.this.ensureAlive();
            return MiShareService.this.state;
        }

        // Register and unregister share the list lock used by setStateAndNotify.
        @Override
        public void registerStateListener(IMiShareStateListener listener) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerStateListener");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "registerStateListener");
            synchronized (MiShareService.this.stateListeners) {
                MiShareService.this.stateListeners.register(listener);
            }
        }

        @Override
        public void unregisterStateListener(IMiShareStateListener listener) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterStateListener");
            MiShareService.this.ensureAlive();
            Logger.debug(TAG, "unregisterStateListener");
            synchronized (MiShareService.this.stateListeners) {
                MiShareService.this.stateListeners.unregister(listener);
            }
        }

        @Override
        public void registerTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "registerTaskStateListener");
            MiShareService.this.ensureAlive();
            synchronized (MiShareService.this.taskStateListeners) {
                MiShareService.this.taskStateListeners.register(listener);
            }
        }

        @Override
        public void unregisterTaskStateListener(IMiShareTaskStateListener listener) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "unregisterTaskStateListener");
            MiShareService.this.ensureAlive();
            synchronized (MiShareService.this.taskStateListeners) {
                MiShareService.this.taskStateListeners.unregister(listener);
            }
        }

        // Stores the callback before posting 22 so the handler can find it by task id.
        @Override
        public void getThumbnail(MiShareTask task, IThumbnailCallback callback) throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "getThumbnail");
            MiShareService.this.ensureAlive();
            MiShareService.this.thumbnailCallbacks.put(task.taskId, callback);
            MiShareService.this.stateMachine.sendMessage(22, task);
        }

        // Has no effect without a registered screen-throw listener, and shows a toast instead of
        // opening while a transfer runs.
        @Override
        public void openScreenThrow() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "openScreenThrow");
            MiShareService.this.ensureAlive();
            MiShareService.this.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (screenThrowSession != null) {
                        if (MiShareService.this.inTransfer) {
                            Toast.makeText(MiShareService.this, R.string.mishare_window_and_input_method_disabled_due_to_transferring, Toast.LENGTH_SHORT).show();
                        } else {
                            screenThrowSession.open();
                        }
                    }
                }
            });
        }

        @Override
        public void closeScreenThrow() throws RemoteException {
            MiShareService.this.enforceCallingOrSelfPermission("com.miui.mishare.PERMISSION.ALL", "closeScreenThrow");
            MiShareService.this.ensureAlive();
            MiShareService.this.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (screenThrowSession != null) {
                        screenThrowSession.close();
                    }
                }
            });
        }
    };
    /**
     * Advertising results become messages 9 and 10. An incoming connection becomes message 12 with
     * the device as obj and the config in the data bundle.
     */
    private final DeviceConnectionListener connectionCallback = new DeviceConnectionListener() {
        @Override
        public void onAdvertiseSuccess() {
            Logger.debug(TAG, "onAdvertiseSuccess");
            stateMachine.sendMessage(9);
        }

        @Override
        public void onAdvertiseFailure(int errorCode) {
            stateMachine.sendMessage(10);
        }

        @Override
        public void onDeviceConnecting(RemoteDevice device, ConnectionConfig config) {
            Logger.debug(TAG, "onDeviceConnecting");
            Message msg = stateMachine.obtainMessage(12, device);
            Bundle data = new Bundle();
            data.putParcelable("config", config);
            msg.setData(data);
            stateMachine.sendMessage(msg);
        }
    };
    /**
     * Discovery failure stops discovery through message 4 with a null obj, which drops every
     * discover callback.
     */
    private final DiscoverListener discoverCallback = new DiscoverListener() {
        @Override
        public void onDiscoverFailure(int errorCode) {
            Logger.error(TAG, "onDiscoverFailure(" + errorCode + ")");
            stateMachine.sendMessage(4);
        }

        // Every found device is cached, even one that notifyDeviceUpdated then holds back because
        // of its sgnt.
        @Override
        public void onDeviceFound(RemoteDevice device) {
            devices.put(device.getDeviceId(), device);
            notifyDeviceUpdated(device);
        }

        // A loss is reported only for a device still in the cache, so repeated losses report once.
        @Override
        public void onDeviceLost(String deviceId) {
            RemoteDevice device = devices.remove(deviceId);
            if (device != null)
                notifyDeviceLost(device);
        }
    };
    /**
     * Connection-level events. Each event is passed to the state machine as a message, except that
     * onFileReceived also creates the receiver record first.
     */
    private final TransferEventListener transferCallback = new TransferEventListener() {
        // Connections whose failure was already reported as message 21 with an error code. Their
        // next disconnect (state 0) is then swallowed so a second 21 is not posted. Error codes
        // 126 and 3 are not recorded, so those connections still post 21 on disconnect.
        private final HashSet<Connection> rejectedConnections = new HashSet<>();

        // New state 0 becomes message 21 (connection lost) and 3 becomes 14 (connected); other
        // values are only logged.
        @Override
        public void onStateChanged(Connection connection, int newState) {
            Logger.debug(TAG, "onStateChanged(" + connection + ", " +
                    newState + ")");
            if (stateMachine == null) {
                Logger.warn(TAG, "no state machine!");
            } else if (newState == 0) {
                if (rejectedConnections.remove(connection))
                    return;
                stateMachine.sendMessage(21);
            } else if (newState == 3) {
                stateMachine.sendMessage(14);
            }
        }

        // Builds the incoming task from the mission and caches a receiver TaskRecord before
        // posting message 15, so the later confirm, progress and completion callbacks find the
        // record. The device class and account are read from the sender's extras.
        @Override
        public void onFileReceived(Connection conn, TransferMission mission) {
            Logger.debug(TAG, "onFileReceived(" + conn + ", " + mission + ")");
            MiShareTask task = new MiShareTask();
            task.send = false;
            task.device = conn.getRemoteDevice();
            task.taskId = mission.taskId;
            task.count = mission.count;
            task.mimeType = mission.mimeType;
            task.tbWidth = mission.tbWidth;
            task.tbHeight = mission.tbHeight;
            task.clipData = ClipDataUtil.toClipData(mission.clipHolder);
            TaskRecord taskRecord = new TaskRecord(false);
            taskRecord.reset();
            if (task.device != null) {
                taskRecord.isPc = task.device.isPC();
                taskRecord.deviceType = DeviceTypes.fromCode(task.device.getExtras().getInt("dc"));
                taskRecord.deviceAccount = task.device.getExtras().getLong("device_account", 0L);
            }
            MiShareService.this.taskCache.put(task.taskId, taskRecord);
            Message storedMsg = stateMachine.obtainMessage();
            Bundle data = new Bundle();
            data.putParcelable("task", task);
            data.putParcelable("mission", mission);
            storedMsg.setData(data);
            storedMsg.what = 15;
            stateMachine.sendMessage(storedMsg);
        }

        @Override
        public void onAuthorize(Connection conn, String taskId) {
            Logger.debug(TAG, "onAuthorize(" + conn + ", " + taskId +
                    ")");
            stateMachine.sendMessage(13, conn);
        }

        // Marks the record cancelled and posts 16 with arg1 1, which EnabledState turns into a
        // remote abort with the given type as reason.
        @Override
        public void onFileCancelled(Connection conn, String taskId, int type) {
            Logger.debug(TAG, "onFileCancelled(" + conn + ", " + taskId +
                    ", " + type + ")");
            TaskRecord task = MiShareService.this.taskCache.get(taskId);
            task.status = 3;
            stateMachine.sendMessage(16, 1, type, taskId);
        }

        // Posts 21 with the error in arg1, which ExportingState uses as the failure code. The
        // connection is then recorded so its later disconnect is not reported twice. Stats are
        // kept only for non-PC peers.
        @Override
        public void onConnectionFailure(Connection connection, int error) {
            Logger.debug(TAG, "onConnectionFailure(" + connection + ", " +
                    error + ")");
            stateMachine.sendMessage(21, error, 0);
            if (error != 126 && error != 3)
                rejectedConnections.add(connection);
            if (connection.getRemoteDevice() != null && !connection.getRemoteDevice().isPC())
                StatsReporter.reportConnectionFailure(error);
        }
    };
    /**
     * Per-task transfer callbacks. lastProgressTime and completedCount belong to this one listener
     * object, so they hold one running task's values and are reset in onConfirmed.
     */
    private final TransferListener progressCallback = new TransferListener() {
        private long lastProgressTime;
        private int completedCount;

        // Stores the error code on the record, so the later onCompleted ends as a failure
        // (errorCode non-zero) instead of a success. Stats differ for PC peers, senders with or
        // without connection info, and are skipped for non-PC receivers.
        @Override
        public void onError(String taskId, int type, int errorCode) {
            Logger.debug(TAG, "onError(" + taskId + ", " + type + ", " +
                    errorCode + ")");
            TaskRecord task = MiShareService.this.taskCache.get(taskId);
            task.errorCode = errorCode;
            String connectKey = String.valueOf(task.deviceAccount);
            if (task.isPc) {
                StatsReporter.reportError(true, errorCode, task.deviceType, ConnectivityService.getElapsedTime(), false, 0, 0.0f);
            } else if (task.sender) {
                if (ConnectivityService.getConnections().get(connectKey) != null) {
                    ConnectionInfo connectionInfo = ConnectivityService.getConnections().get(connectKey);
                    StatsReporter.reportError(false, errorCode, task.deviceType, ConnectivityService.getElapsedTime(), true, connectionInfo.getRssi(), connectionInfo.getBandwidth());
                } else {
                    StatsReporter.reportError(false, errorCode, task.deviceType, ConnectivityService.getElapsedTime(), false, 0, 0.0f);
                }
            }
        }

        @Override
        public void onStart(String taskId, int type, long total) {
            Logger.debug(TAG, "onStart(" + taskId + ", " + type + ", " +
                    total + ")");
        }

        // Throttled to one update per second across all tasks. Example: callbacks at 0 ms, 400 ms
        // and 1000 ms after confirm: the first passes because lastProgressTime was reset to 0, the
        // second is dropped, the third passes. The shown amount adds the bytes of files already
        // finished: 6 MB done plus 1 MB of the current file shows 7 MB.
        @Override
        public void onProgress(final String taskId, int type, final long byteDone, long byteTotal) {
            final TaskRecord task = MiShareService.this.taskCache.get(taskId);
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastProgressTime >= 1000) {
                final long done = task.bytesDone + byteDone;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        MiShareService.this.onTaskProgress(taskId, done, task.totalBytes);
                    }
                });
                lastProgressTime = currentTime;
            }
        }

        // Resets the throttle and file counter for the new task, marks the record status 1 and
        // stores the total, then posts the UI work to the main thread.
        @Override
        public void onConfirmed(final String taskId, long totalBytes) {
            Logger.debug(TAG, "onConfirmed(" + taskId + ")");
            lastProgressTime = 0;
            completedCount = 0;
            TaskRecord task = MiShareService.this.taskCache.get(taskId);
            task.status = 1;
            task.totalBytes = totalBytes;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    MiShareService.this.onTaskConfirmed(taskId);
                }
            });
        }

        // Creates a record if none exists, so a cancel for an unknown or evicted id can still be
        // reported. The cancel reason and origin are stored for message 20, and finishCount is
        // cleared because no files count as completed.
        @Override
        public void onCancelled(String taskId, boolean fromRemote, int reason) {
            Logger.debug(TAG, "onCancelled(" + taskId + ", " + fromRemote +
                    ", " + reason + ")");
            TaskRecord task = MiShareService.this.taskCache.get(taskId);
            if (task == null) {
                task = new TaskRecord(false);
                MiShareService.this.taskCache.put(taskId, task);
            }
            task.status = 3;
            task.fromRemote = fromRemote;
            task.cancelReason = reason;
            task.finishCount = 0;
            stateMachine.sendMessage(20, taskId);
        }

        // Status 2 means finished. The outcome handler of message 20 treats it as a success only
        // when no error code was stored by onError.
        @Override
        public void onCompleted(final String taskId, FileInfo[] files) {
            Logger.debug(TAG, "onCompleted(" + taskId + ", " +
                    Arrays.toString(files) + ")");
            TaskRecord task = MiShareService.this.taskCache.get(taskId);
            task.status = 2;
            task.files = files;
            task.finishCount = completedCount;
            stateMachine.sendMessage(20, taskId);
        }

        // Called once per finished file. It adds that file's bytes and posts an unthrottled
        // progress update, so the display jumps to the exact sum at each file boundary.
        @Override
        public void onFinish(final String taskId, int type, long bytes) {
            Logger.debug(TAG, "onFinish(" + taskId + ", " + type + ", " +
                    bytes + ")");
            final TaskRecord task = MiShareService.this.taskCache.get(taskId);
            task.bytesDone += bytes;
            completedCount++;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    MiShareService.this.onTaskProgress(taskId, task.bytesDone, task.totalBytes);
                }
            });
        }
    };

    /**
     * Admits the system uid in any user, this app's own uid, packages accepted by SignatureChecker
     * and system-flagged apps. Each admitted caller still goes through the platform permission
     * check. Example: uid 1001000 gives 1001000 % 100000 = 1000, so it is treated as the system
     * uid. For other uids only the first package of the uid is inspected, and a lookup exception
     * falls through to the SecurityException.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @Override
    public void enforceCallingOrSelfPermission(String permission, String message) {
        int callingUid = Binder.getCallingUid();
        int selfUid = android.os.Process.myUid();
        if (callingUid % 100000 == android.os.Process.SYSTEM_UID || callingUid == selfUid) {
            super.enforceCallingOrSelfPermission(permission, message);
            return;
        }
        String[] pkgs = getPackageManager().getPackagesForUid(callingUid);
        if (pkgs != null && pkgs.length > 0) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(pkgs[0], PackageManager.GET_SIGNATURES);
                if (SignatureChecker.isTrusted(this, pi)) {
                    super.enforceCallingOrSelfPermission(permission, message);
                    return;
                }
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    super.enforceCallingOrSelfPermission(permission, message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        throw new SecurityException("Uid " + callingUid + " is not allowed to call MiShare.");
    }

    /**
     * Every bind returns the same binder, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind");
        return this.serviceBinder;
    }

    /**
     * The state machine is started before the receivers are registered, because
     * StateChangeReceiver posts to it directly.
     */
    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();
        this.stateMachine = new MiShareStateMachine();
        this.stateMachine.start();
        this.deviceView = new DeviceView(this);
        ScreenThrowView.init(this);
        this.screenThrowView = ScreenThrowView.getInstance();
        this.stateReceiver.register();
        this.restartReceiver.register();
        Analytics.init(this);
    }

    /**
     * Kills the discover callbacks under callbackLock so no broadcast is mid-flight, then quits
     * the state machine and unregisters both receivers. Binder calls arriving afterwards are
     * stopped by the destroyed flag.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        this.destroyed = true;
        synchronized (this.callbackLock) {
            if (this.discoverCallbacks != null) {
                this.discoverCallbacks.kill();
            }
        }
        this.stateMachine.quit();
        this.stateReceiver.unregister();
        this.restartReceiver.unregister();
    }

    /**
     * Creates a minimum-importance channel and starts the foreground notification with id 10. It
     * is called from onStartCommand, which on O and later must start the foreground soon after
     * startForegroundService.
     */
    private void bringToForeground() {
        Logger.debug(TAG, "bringToForeground");
        foreground = true;
        NotificationChannel notificationChannel = new NotificationChannel("MiShare", getResources().getString(R.string.mishare_service_name), NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(getString(R.string.mishare_setting_device_name_desc));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        startForeground(10, new Notification.Builder(this, "MiShare").setContentTitle("1").build());
    }

    private void showTaskLimitToast() {
        ToastUtils.show(this, R.string.mishare_toast_task_limit, Toast.LENGTH_SHORT);
    }

    /**
     * Starts this service with the START_MISHARE_FOREGROUND action, whose handler calls
     * bringToForeground and then posts message 25. On O and later startForegroundService is
     * required for a service that will call startForeground.
     */
    private void startForegroundMode() {
        Intent intent = new Intent(this, MiShareService.class);
        intent.setAction("com.miui.mishare.action.START_MISHARE_FOREGROUND");
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Drops the notification, stops the service and clears the flag, so a later start goes through
     * bringToForeground again.
     */
    private void stopForegroundMode() {
        stopForeground(true);
        stopSelf();
        foreground = false;
    }

    private boolean isInTransfer() {
        return inTransfer;
    }

    /**
     * Dispatches by action; unknown actions are ignored. A null intent or action means a plain
     * start or a sticky restart, which tries to restore the enabled state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand action=" + (intent == null ? "<null intent>" : intent.getAction()));
        String action = intent == null ? null : intent.getAction();
        // Auto-enable path. Without the permissions and settings it stops. If the machine is
        // already past DisabledState it stops that start id and leaves the current state alone.
        if (action == null) {
            if (!checkPermissions(true)) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            if (this.stateMachine.getCurrentState() != this.stateMachine.disabledState) {
                Logger.warn(TAG, "not in disabled state");
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // Posts enable only when the remembered flag is set and both Wi-Fi and Bluetooth are
            // on. Otherwise it just stays started, and moves to the foreground if the state is
            // protected so DisabledState can enable later when the radios come up.
            if (!SettingsHelper.isRemembered(this)
                    || !((WifiManager) getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
                    || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (SettingsHelper.isStateProtected(this)) {
                    startForegroundMode();
                }
                return START_STICKY;
            }
            this.stateMachine.sendMessage(1);
            return START_STICKY;
        } else if ("com.miui.mishare.action.ACTION_BOOT_COMPLETE".equals(action)) {
            if (!this.foreground) {
                bringToForeground();
            }
            if (SettingsHelper.isRemembered(this) && this.state == 1
                    && ((WifiManager) getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
                    && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                this.stateMachine.sendMessage(1);
            }
            return START_STICKY;
        } else if ("com.miui.mishare.action.START_MISHARE_FOREGROUND".equals(action)) {
            if (!this.foreground) {
                bringToForeground();
                this.stateMachine.sendMessage(25);
            }
        } else if ("com.miui.mishare.action.SEND_TASK".equals(action)) {
            MiShareTask task = intent.getParcelableExtra("task");
            TaskRecord taskRecord = this.taskCache.get(task.taskId);
            if (taskRecord == null) {
                taskRecord = new TaskRecord(true);
            } else if (taskRecord.status != 2 && taskRecord.status != 3) {
                showTaskLimitToast();
                return START_STICKY;
            } else {
                taskRecord.reset();
            }
            if (task.device != null) {
                taskRecord.isPc = task.device.isPC();
                taskRecord.deviceType = DeviceTypes.fromCode(task.device.getExtras().getInt("dc"));
                taskRecord.deviceAccount = task.device.getExtras().getLong("device_account", 0L);
            }
            this.taskCache.put(task.taskId, taskRecord);
            this.stateMachine.sendMessage(5, task);
            // State 5 announces the queued task. With protocol version below 12 it goes out as a
            // 0/0 progress broadcast instead.
            broadcastTaskState(task.taskId, 5);
            this.deviceView.show(task);
            String connectKey = String.valueOf(task.device.getExtras().getLong("device_account", 0L));
            if (connectKey != null) {
                if (ConnectivityService.getConnections().get(connectKey) == null) {
                    StatsReporter.reportSend(ConnectivityService.getElapsedTime(), false, false, 0, 0.0f);
                } else {
                    ConnectionInfo connectionInfo = ConnectivityService.getConnections().get(connectKey);
                    StatsReporter.reportSend(ConnectivityService.getElapsedTime(), true, task.device.getExtras().getBoolean("uwb_hit"), connectionInfo.getRssi(), connectionInfo.getBandwidth());
                }
            } else {
                StatsReporter.reportSend(ConnectivityService.getElapsedTime(), false, false, 0, 0.0f);
            }
            StatsReporter.reportTask(task);
            // Zero means no discovery since the last report.
            if (discoverStartTime > 0) {
                StatsReporter.reportDiscoverDuration(System.currentTimeMillis() - discoverStartTime);
                discoverStartTime = 0;
            }
            return START_STICKY;
        } else if ("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK".equals(action)) {
            new ReceiveClickHandler(this, this.serviceBinder).handle(intent);
            return START_STICKY;
        } else if ("com.miui.mishare.action.NOTIFICATION_SEND_CLICK".equals(action)) {
            new SendClickHandler(this, this.serviceBinder).handle(intent);
            return START_STICKY;
        } else if ("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK".equals(action)) {
            new CancelClickHandler(this, this.serviceBinder).handle(intent);
            return START_STICKY;
        } else if (!"com.miui.mishare.action.ACTION_CHANGE_STATE".equals(action)) {
            return START_STICKY;
        } else {
            if (!foreground)
                bringToForeground();
            if (intent.getBooleanExtra("state", false)) {
                this.stateMachine.sendMessage(1);
            } else {
                this.stateMachine.sendMessage(2);
            }
            return START_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Registered only on the local broadcast manager, so only components in this process can
     * trigger it. EnabledState sends its action when advertising fails.
     */
    private class RestartReceiver extends BroadcastReceiver {
        private void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.miui.mishare.action.RESTART_MISHARE");
            LocalBroadcastManager.getInstance(MiShareService.this).registerReceiver(this, filter);
        }

        private void unregister() {
            LocalBroadcastManager.getInstance(MiShareService.this).unregisterReceiver(this);
        }

        /**
         * The handler check skips the disable when the state machine has no handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            String action = intent == null ? null : intent.getAction();
            if ("com.miui.mishare.action.RESTART_MISHARE".equals(action) && MiShareService.this.stateMachine != null
                    && MiShareService.this.stateMachine.getHandler() != null) {
                MiShareService.this.stateMachine.sendMessage(2);
            }
        }
    }

    /**
     * Bridges system events and app actions into state machine messages. The app actions are
     * registered with the service permission, so only holders of that permission can send them.
     */
    private class StateChangeReceiver extends BroadcastReceiver {
        private void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.ACTION_SHUTDOWN");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            MiShareService.this.registerReceiver(this, filter);
            IntentFilter appFilter = new IntentFilter();
            appFilter.addAction("com.miui.mishare.action.REFUSE_TASK");
            appFilter.addAction("com.miui.mishare.action.RECEIVE_TASK");
            appFilter.addAction("com.miui.mishare.action.NOTIFICATION_RETRY");
            appFilter.addAction("com.miui.mishare.action.GRANT_PERMISSION");
            appFilter.addAction("com.miui.mishare.action.DENY_PERMISSION");
            appFilter.addAction("com.miui.mishare.action.REMEMBER_STATE_CHANGED");
            MiShareService.this.registerReceiver(this, appFilter, "com.miui.mishare.PERMISSION.ALL", null);
        }

        private void unregister() {
            MiShareService.this.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            // The sticky Wi-Fi and Bluetooth broadcasts delivered right after registration
            // describe past state; acting on them would post Wi-Fi or Bluetooth on or off messages
            // at startup.
            if (isInitialStickyBroadcast()) {
                Logger.debug(TAG, "ignore sticky");
                return;
            }
            String action = intent == null ? null : intent.getAction();
            MiShareStateMachine machine = MiShareService.this.stateMachine;
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                machine.sendMessage(26);
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                machine.sendMessage(27);
            } else if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
                if (machine.getCurrentState() != machine.disabledState) {
                    StatsReporter.reportShutdown();
                }
            } else if (intent != null && "android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // Only the final OFF and ON states matter; turning-on and turning-off states are
                // ignored. Bluetooth off is 30 and on is 31.
                int btState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                if (btState == BluetoothAdapter.STATE_OFF) {
                    machine.sendMessage(30);
                } else if (btState == BluetoothAdapter.STATE_ON) {
                    machine.sendMessage(31);
                }
            } else if (intent != null && "android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // Disabled posts 28 and enabled posts 29; the enabling and disabling states are
                // ignored.
                int wifiState = intent.getIntExtra("wifi_state", 0);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    machine.sendMessage(28);
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    machine.sendMessage(29);
                }
            } else if ("com.miui.mishare.action.REFUSE_TASK".equals(action)) {
                MiShareService.this.handleRefuseTask(intent);
            } else if ("com.miui.mishare.action.RECEIVE_TASK".equals(action)) {
                MiShareService.this.handleReceiveTask(intent);
            } else if ("com.miui.mishare.action.NOTIFICATION_RETRY".equals(action)) {
                MiShareService.this.handleNotificationRetry(intent);
            } else if ("com.miui.mishare.action.GRANT_PERMISSION".equals(action)) {
                // Grants the setting before posting 23 so that a later checkPermissions finds it
                // in place.
                SettingsHelper.grantPermission(MiShareService.this.getApplicationContext());
                machine.sendMessage(23);
            } else if ("com.miui.mishare.action.DENY_PERMISSION".equals(action)) {
                machine.sendMessage(24);
            } else if ("com.miui.mishare.action.REMEMBER_STATE_CHANGED".equals(action)) {
                if (intent.getBooleanExtra("state", true)) {
                    MiShareService.this.startForegroundMode();
                } else if (machine.getCurrentState() == machine.disabledState) {
                    MiShareService.this.stopForegroundMode();
                    SettingsHelper.setRemembered(MiShareService.this, false);
                }
            }
        }
    }

    /*
     * Message codes: 1 enable, 2 disable, 3 start discovery, 4 stop discovery, 5 send task,
     * 6 cancel task, 7 accept task, 8 refuse task, 9/10 advertise success/failure,
     * 12 incoming connection, 13 authorize, 14 connected, 15 file received, 16 file cancelled,
     * 20 task finished, 21 connection lost, 22 thumbnail request, 23/24 permission granted/denied,
     * 26/27 screen on/off, 28/29 Wi-Fi off/on, 30/31 Bluetooth off/on; 11, 17, 18, 19 and 25
     * are posted by the states themselves.
     */
    class MiShareStateMachine extends StateMachine {

        /**
         * One instance per state. addState in the constructor links them into a tree, and the
         * activeState, exportingState and connectedState fields are read across states to share
         * queues and the current device.
         */
        private DefaultState defaultState;
        private DisabledState disabledState;
        private EnablingState enablingState;
        private EnabledState enabledState;
        private InactiveState inactiveState;
        private ActiveState activeState;
        private ExportingState exportingState;
        private ConnectingState connectingState;
        private ConnectedState connectedState;
        private DisconnectingState disconnectingState;

        /**
         * Tree: default holds disabled, enabling and enabled; enabled holds inactive and active;
         * active holds exporting and disconnecting; exporting holds connecting and connected. A
         * state returning false leaves the message to its parent, ending at DefaultState, which
         * logs it. The machine runs on the main looper and starts in DisabledState.
         */
        private MiShareStateMachine() {
            super("MiShareStateMachine", Looper.getMainLooper());
            this.defaultState = new DefaultState(this);
            this.disabledState = new DisabledState(this);
            this.enablingState = new EnablingState(this);
            this.enabledState = new EnabledState(this);
            this.inactiveState = new InactiveState(this);
            this.activeState = new ActiveState(this);
            this.exportingState = new ExportingState(this);
            this.connectingState = new ConnectingState(this);
            this.connectedState = new ConnectedState(this);
            this.disconnectingState = new DisconnectingState(this);
            addState(this.defaultState);
            addState(this.disabledState, this.defaultState);
            addState(this.enablingState, this.defaultState);
            addState(this.enabledState, this.defaultState);
            addState(this.inactiveState, this.enabledState);
            addState(this.activeState, this.enabledState);
            addState(this.exportingState, this.activeState);
            addState(this.connectingState, this.exportingState);
            addState(this.connectedState, this.exportingState);
            addState(this.disconnectingState, this.activeState);
            setInitialState(this.disabledState);
        }
    }

    /**
     * Discovery plus the outgoing queue. It keeps discovery running while any discover callback is
     * registered or any task is queued, and picks the next device to connect to through message
     * 11.
     */
    class ActiveState extends State {
        private final MiShareStateMachine machine;
        /**
         * True between startDiscover and stopDiscover, so repeated requests do not start discovery
         * twice.
         */
        private boolean discovering;
        /**
         * Tasks queued and not yet finished, across all devices. It rises on message 5 and falls
         * in the onTask helpers for records marked queued.
         */
        private int queuedCount = 0;
        /**
         * Insertion order decides which device message 11 serves first. A device's queue stays in
         * the map until it is found empty.
         */
        final private LinkedHashMap<RemoteDevice, Queue<MiShareTask>> queuedTasks = new LinkedHashMap<>();
        /**
         * Device of the current or last connection. Exporting and connected states read it to send
         * files, and message 21 clears it.
         */
        private RemoteDevice currentDevice;

        private ActiveState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(final Message msg) {
            switch (msg.what) {
                // Disable or radio loss is deferred while discovery is stopped with a null obj,
                // which drops all callbacks. Case 4 then sees the deferred message and leaves for
                // InactiveState, where the deferred message reaches EnabledState.
                case 2:
                case 28:
                case 30: {
                    machine.deferMessage(msg);
                    machine.sendMessage(4, null);
                    break;
                }
                // A null obj drops every callback and option. A specific callback is unregistered,
                // and the list goes back to null when none remain. Discovery stops and the state
                // leaves only when no callback remains and either a disable is pending or no task
                // is queued; queued tasks otherwise keep the state.
                case 4: {
                    synchronized (MiShareService.this.callbackLock) {
                        if (MiShareService.this.discoverCallbacks != null) {
                            if (msg.obj == null) {
                                MiShareService.this.discoverCallbacks.kill();
                                MiShareService.this.discoverCallbacks = null;
                                MiShareService.this.discoverOptions.clear();
                            } else {
                                MiShareService.this.discoverCallbacks.unregister((IMiShareDiscoverCallback) msg.obj);
                                if (MiShareService.this.discoverCallbacks.getRegisteredCallbackCount() == 0) {
                                    MiShareService.this.discoverCallbacks = null;
                                }
                                MiShareService.this.discoverOptions.remove(msg.obj);
                            }
                        }
                    }
                    if (MiShareService.this.discoverCallbacks != null)
                        break;
                    if (machine.hasDeferredMessages(2) || machine.hasDeferredMessages(28) || machine.hasDeferredMessages(30) || this.queuedTasks.isEmpty()) {
                        MiShareService.this.connectionManager.stopDiscover(MiShareService.this.discoverCallback);
                        MiShareService.this.devices.clear();
                        this.discovering = false;
                        machine.transitionTo(this.machine.inactiveState);
                    }
                    break;
                }
                // Registration fails when the callback's binder is already dead; that posts 4 to
                // clean it up. A successful register replays cached devices that pass the Xiaomi
                // filter and have a non-zero sgnt, then starts discovery unless it is already
                // running.
                case 3: {
                    final IMiShareDiscoverCallback callback = (IMiShareDiscoverCallback) msg.obj;
                    boolean ok;
                    synchronized (MiShareService.this.callbackLock) {
                        if (MiShareService.this.discoverCallbacks == null) {
                            MiShareService.this.discoverCallbacks = new RemoteCallbackList<IMiShareDiscoverCallback>() {
                                @Override
                                public void onCallbackDied(IMiShareDiscoverCallback deadCallback) {
                                    machine.sendMessage(4, deadCallback);
                                }
                            };
                        }
                        ok = MiShareService.this.discoverCallbacks.register(callback);
                    }
                    if (ok) {
                        for (RemoteDevice device : MiShareService.this.devices.values()) {
                            Bundle opts = MiShareService.this.discoverOptions.get(callback);
                            if (opts != null && opts.getBoolean("scan_only_xiaomi_device") && !MiShareService.this.isXiaomiDevice(device))
                                continue;
                            if ((device.getExtras() == null ? 0 : device.getExtras().getInt("sgnt")) != 0) {
                                try {
                                    callback.onDeviceUpdated(device);
                                } catch (RemoteException ex) {
                                    Logger.error(TAG, "", ex);
                                }
                            }
                        }
                        if (!this.discovering) {
                            DiscoverRequest request = new DiscoverRequest.Builder().setFlags((byte) 1).build();
                            MiShareService.this.connectionManager.startDiscover(request, MiShareService.this.discoverCallback);
                            this.discovering = true;
                        }
                    } else {
                        Logger.error(TAG, "register callback failed");
                        machine.sendMessage(4, callback);
                        break;
                    }
                    break;
                }
                // The cap is 10. Example: with queuedCount 10, an eleventh task is failed with
                // errorCode 6 and status 2 instead of queued. Accepted tasks go into their
                // device's queue, are marked queued and trigger message 11.
                case 5: {
                    MiShareTask task = (MiShareTask) msg.obj;
                    if (this.queuedCount >= 10) {
                        TaskRecord taskRecord = MiShareService.this.taskCache.get(task.taskId);
                        taskRecord.status = 2;
                        taskRecord.errorCode = 6;
                        MiShareService.this.onTaskFailed(task.taskId, 0, 6, taskRecord.finishCount);
                    } else {
                        if (this.queuedTasks.get(task.device) == null) {
                            this.queuedTasks.put(task.device, new LinkedList<MiShareTask>());
                        }
                        this.queuedTasks.get(task.device).add(task);
                        this.queuedCount++;
                        MiShareService.this.taskCache.get(task.taskId).queued = true;
                        machine.sendMessage(11);
                        StatsReporter.reportFileCount(task.count);
                        StatsReporter.reportDeviceType(MiShareService.this, task.device.getExtras().getByte("mc"));
                    }
                    break;
                }
                // Cancels only a task still waiting in the queue. ExportingState sees message 6
                // first, and passes it here after asking the connection to cancel.
                case 6: {
                    MiShareTask task = (MiShareTask) msg.obj;
                    if (this.queuedTasks.get(task.device) != null && this.queuedTasks.get(task.device).remove(task)) {
                        TaskRecord taskRecord = MiShareService.this.taskCache.get(task.taskId);
                        taskRecord.status = 3;
                        MiShareService.this.onTaskAborted(task.taskId, false, 1);
                    }
                    break;
                }
                // Picks the first device with a non-empty queue. sgnt 1 connects with protocol 2
                // over network 1. sgnt 2 connects with protocol 3 over network 2 and adds the
                // task's file count and id for the PC. Any other sgnt leaves the task queued. With
                // nothing queued, discovery stops and the state goes inactive if no callback
                // remains, or stops discovery and reports every device lost while the screen is
                // off.
                case 11: {
                    MiShareTask task = null;
                    RemoteDevice device = null;
                    Iterator<Map.Entry<RemoteDevice, Queue<MiShareTask>>> it = this.queuedTasks.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<RemoteDevice, Queue<MiShareTask>> entry = it.next();
                        if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                            device = entry.getKey();
                            task = entry.getValue().peek();
                            break;
                        }
                    }
                    if (device != null) {
                        currentDevice = device;
                        int signature = device.getExtras().getInt("sgnt");
                        Bundle extras = new Bundle();
                        int protocolType;
                        int mainNetworkType;
                        if (signature == 1) {
                            protocolType = 2;
                            mainNetworkType = 1;
                        } else if (signature == 2) {
                            extras.putInt("pc_file_count", task.count);
                            extras.putString("pc_t_id", task.taskId);
                            protocolType = 3;
                            mainNetworkType = 2;
                        } else {
                            break;
                        }
                        ConnectionConfig config = new ConnectionConfig.Builder().setGuidingNetworkType(signature)
                                .setMainNetworkType(mainNetworkType).setProtocolType(protocolType).setExtras(extras).build();
                        if (task != null && !task.device.isPC()) {
                            StatsReporter.reportConnection(DeviceTypes.fromCode(task.device.getExtras().getInt("dc")));
                            StatsReporter.reportEvent("send_connect");
                            StatsReporter.reportConnectDone();
                        }
                        MiShareService.this.connectionManager.connect(device, config, MiShareService.this.transferCallback);
                        machine.transitionTo(this.machine.connectingState);
                    } else if (MiShareService.this.discoverCallbacks == null) {
                        if (this.discovering) {
                            MiShareService.this.connectionManager.stopDiscover(MiShareService.this.discoverCallback);
                            MiShareService.this.devices.clear();
                            this.discovering = false;
                        }
                        machine.transitionTo(this.machine.inactiveState);
                    } else if (!((PowerManager) MiShareService.this.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                        if (this.discovering) {
                            MiShareService.this.connectionManager.stopDiscover(MiShareService.this.discoverCallback);
                            for (RemoteDevice lostDevice : MiShareService.this.devices.values()) {
                                MiShareService.this.notifyDeviceLost(lostDevice);
                            }
                            MiShareService.this.devices.clear();
                            this.discovering = false;
                        }
                    }
                    break;
                }
                // Connection ended; ExportingState has already failed its tasks when it was
                // active. The emptied queue of the current device is dropped, and the transition
                // to this same state re-runs enter, which posts 11 to serve the next device.
                case 21: {
                    if (this.queuedTasks.get(currentDevice) != null && this.queuedTasks.get(currentDevice).isEmpty()) {
                        this.queuedTasks.remove(currentDevice);
                    }
                    currentDevice = null;
                    MiShareService.this.setInTransfer(false);
                    machine.transitionTo(this.machine.activeState);
                    break;
                }
                // A pending 11 would pick the next connection first, so this message is re-posted
                // to run after it. Otherwise it restarts the scan that EnabledState paused for
                // screen off, and restarts discovery.
                case 26: {
                    if (machine.hasMessages(11)) {
                        machine.sendMessage(26);
                        break;
                    } else {
                        if (machine.enabledState.screenOff) {
                            machine.enabledState.screenOff = false;
                            ScanConfig config = new ScanConfig.Builder().setMode(1).setPersistent(true).build();
                            MiShareService.this.connectionManager.startScan(config, MiShareService.this.connectionCallback);
                        }
                        if (!this.discovering) {
                            DiscoverRequest request = new DiscoverRequest.Builder().setFlags((byte) 1).build();
                            MiShareService.this.connectionManager.startDiscover(request, MiShareService.this.discoverCallback);
                            this.discovering = true;
                        }
                    }
                    break;
                }
                // Posts 11 so discovery stops while the screen is off, and returns false so
                // EnabledState also pauses the connection listener.
                case 27: {
                    machine.sendMessage(11);
                    return false;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * Sets state 4 and posts 11, so entering, including re-entering after a connection ends,
         * always looks for queued work.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "ActiveState");
            MiShareService.this.setState(4);
            machine.sendMessage(11);
        }
    }

    /**
     * Connection up. It sends prepared tasks, waits for each task's message 20, and asks to
     * disconnect once the queue and pending set are empty.
     */
    private class ConnectedState extends State {
        private final MiShareStateMachine machine;
        /**
         * Tasks handed to sendFile and still waiting for their outcome message. ExportingState
         * fails what remains here when the connection is lost.
         */
        private final LinkedHashMap<String, ClipDataHolder> pendingTasks = new LinkedHashMap<>();

        private ConnectedState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        /**
         * Moves every prepared holder into sendFile and the pending map, clears the export map,
         * then posts 17 (once) so the next queued task is prepared while these transfer.
         */
        private void flushPending() {
            if (machine.activeState.currentDevice != null) {
                for (Map.Entry<String, ClipDataHolder> entry : machine.exportingState.exportingTasks.entrySet()) {
                    MiShareService.this.connectionManager.sendFile(machine.activeState.currentDevice, entry.getKey(), MiShareService.this.progressCallback, entry.getValue());
                    pendingTasks.put(entry.getKey(), entry.getValue());
                }
                machine.exportingState.exportingTasks.clear();
                if (!machine.hasMessages(17)) {
                    machine.sendMessage(17);
                }
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            final String taskId;
            switch (msg.what) {
                // Stores errorCode 8 on pending tasks so their outcome reads as a failure, then
                // returns false so the parents continue the disable.
                case 2:
                    for (String id : pendingTasks.keySet()) {
                        final TaskRecord taskRecord = MiShareService.this.taskCache.get(id);
                        if (taskRecord != null) {
                            taskRecord.errorCode = 8;
                            MiShareService.this.taskCache.put(id, taskRecord);
                        }
                    }
                    return false;
                case 18:
                    flushPending();
                    break;
                // Disconnects only when nothing is pending. Otherwise the disconnect waits for the
                // last message 20, which requests again.
                case 19: {
                    if (pendingTasks.isEmpty() && machine.activeState.currentDevice != null) {
                        MiShareService.this.connectionManager.disconnect(machine.activeState.currentDevice);
                        machine.transitionTo(this.machine.disconnectingState);
                    }
                    break;
                }
                // Applies the final outcome: status 0 or 1 is not final yet, 2 is success or
                // failure by errorCode, and 3 is an abort. For sender aborts, reason 1 is reported
                // as a cancel and reason 2 as an interrupt. Once nothing is pending, a PC gets
                // disconnect request 19 right away, because its connection config names a single
                // task; others get 17, which sends 19 when the queue is empty.
                case 20: {
                    taskId = (String) msg.obj;
                    pendingTasks.remove(taskId);
                    TaskRecord taskRecord = MiShareService.this.taskCache.get(taskId);
                    switch (taskRecord.status) {
                        case 0:
                        case 1:
                            break;
                        case 2: {
                            if (taskRecord.errorCode == 0) {
                                MiShareService.this.onTaskSucceeded(taskId, taskRecord.files);
                            } else {
                                MiShareService.this.onTaskFailed(taskId, 1, taskRecord.errorCode, taskRecord.finishCount);
                            }
                            break;
                        }
                        case 3: {
                            MiShareService.this.onTaskAborted(taskId, taskRecord.fromRemote, taskRecord.cancelReason);
                            if (taskRecord.sender) {
                                String event = null;
                                if (taskRecord.cancelReason == 1) {
                                    event = taskRecord.fromRemote ? "receiver_cancel" : "sender_cancel";
                                } else if (taskRecord.cancelReason == 2) {
                                    event = taskRecord.fromRemote ? "receiver_interrupt" : "sender_interrupt";
                                }
                                if (event != null) {
                                    String connectKey = String.valueOf(taskRecord.deviceAccount);
                                    if (ConnectivityService.getConnections().get(connectKey) == null) {
                                        StatsReporter.reportTransfer(taskRecord.isPc, event, taskRecord.deviceType, ConnectivityService.getElapsedTime(), false, 0, 0.0f);
                                    } else {
                                        ConnectionInfo connectionInfo = ConnectivityService.getConnections().get(connectKey);
                                        StatsReporter.reportTransfer(taskRecord.isPc, event, taskRecord.deviceType, ConnectivityService.getElapsedTime(), true, connectionInfo.getRssi(), connectionInfo.getBandwidth());
                                    }
                                }
                            }
                            break;
                        }
                    }
                    if (pendingTasks.isEmpty() && !machine.hasMessages(17)) {
                        if (this.machine.activeState.currentDevice.isPC()) {
                            machine.sendMessage(19);
                        } else {
                            machine.sendMessage(17);
                        }
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * The transfer flag stays set for exactly the time spent in this state, so incoming
         * connections are refused meanwhile.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "ConnectedState");
            MiShareService.this.setInTransfer(true);
        }

        @Override
        public void exit() {
            MiShareService.this.setInTransfer(false);
        }
    }

    /**
     * Waiting for the outgoing connection. Posting 17 on entry starts preparing the first task
     * while the link comes up.
     */
    private class ConnectingState extends State {
        private final MiShareStateMachine machine;

        private ConnectingState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 14: {
                    machine.transitionTo(this.machine.connectedState);
                    break;
                }
                case 13: {
                    Connection conn = (Connection) msg.obj;
                    conn.authorize();
                    break;
                }
                // Prepared tasks cannot be sent before the link is up, so the flush is deferred
                // until the transition to ConnectedState.
                case 18: {
                    machine.deferMessage(msg);
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void enter() {
            Logger.debug(TAG, "ConnectingState");
            if (!machine.hasMessages(17)) {
                machine.sendMessage(17);
            }
        }
    }

    /**
     * Root state. Screen events fall through to it harmlessly, and a permission denial (24) turns
     * into disable. Any other message reaching here is logged as unhandled and consumed.
     */
    private class DefaultState extends State {
        private final MiShareStateMachine machine;

        private DefaultState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 26:
                case 27:
                    break;
                case 24:
                    this.machine.sendMessage(2);
                    break;
                default:
                    Logger.error(TAG, "unhandled msg what=" + msg.what + "\ncurrent=" + this.machine.getCurrentState());
            }
            return true;
        }
    }

    /**
     * Everything is off. It moves to EnablingState on request, and can enable itself when the
     * radios come back if the state is protected and remembered.
     */
    private class DisabledState extends State {
        private final MiShareStateMachine machine;
        private boolean pendingEnable;

        private DisabledState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                // Enable request or granted permission (23) starts enabling.
                case 1:
                case 23: {
                    machine.transitionTo(this.machine.enablingState);
                    break;
                }
                case 2:
                case 4:
                case 11:
                    break;
                // Discover while disabled: the request is kept deferred and enable is posted, so
                // discovery resumes once the machine is far enough along.
                case 3: {
                    machine.deferMessage(msg);
                    StatsReporter.reportEnable();
                    machine.sendMessage(1);
                    break;
                }
                case 28:
                case 30: {
                    break;
                }
                // Auto-enable applies only in standard connection mode, and needs both Wi-Fi and
                // Bluetooth on at that moment. Example: Wi-Fi comes back (29) while Bluetooth is
                // off: nothing happens until Bluetooth on (31) arrives and the check passes.
                case 25:
                case 29:
                case 31: {
                    if (ConnectionMode.current() != ConnectionMode.standard()) {
                        break;
                    }
                    if ((SettingsHelper.isStateProtected(MiShareService.this) && SettingsHelper.isRemembered(MiShareService.this)) || pendingEnable) {
                        pendingEnable = false;
                        if (((WifiManager) MiShareService.this.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
                                && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            this.machine.sendMessage(1);
                        }
                    }
                    break;
                }
                // Outcome of a task that finished after disable. Failures are recoded to 8 before
                // reporting.
                case 20: {
                    final String taskId = (String) msg.obj;
                    final TaskRecord taskRecord = MiShareService.this.taskCache.get(taskId);
                    switch (taskRecord.status) {
                        case 0:
                        case 1:
                            break;
                        case 2: {
                            if (taskRecord.errorCode == 0) {
                                MiShareService.this.onTaskSucceeded(taskId, taskRecord.files);
                            } else {
                                taskRecord.errorCode = 8;
                                MiShareService.this.taskCache.put(taskId, taskRecord);
                                MiShareService.this.onTaskFailed(taskId, 1, taskRecord.errorCode, taskRecord.finishCount);
                            }
                            break;
                        }
                        case 3: {
                            MiShareService.this.onTaskAborted(taskId, taskRecord.fromRemote, taskRecord.cancelReason);
                            break;
                        }
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * Publishes state 1 and drops any discover requests, deferred or queued. Without state
         * protection it stops the foreground service and clears the remembered flag.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "DisabledState");
            MiShareService.this.setState(1);
            machine.removeDeferredMessages(3);
            machine.removeMessages(3);
            if (!SettingsHelper.isStateProtected(MiShareService.this)) {
                Logger.debug(TAG, "DisabledState not state protected, stop self");
                MiShareService.this.stopForegroundMode();
                SettingsHelper.setRemembered(MiShareService.this, false);
            }
        }
    }

    /**
     * Waiting for the disconnect to finish. Every message except 21 is deferred, so queued sends
     * and discover requests resume after ActiveState handles the 21.
     */
    private class DisconnectingState extends State {
        private final MiShareStateMachine machine;

        private DisconnectingState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 21:
                    return false;
                default:
                    machine.deferMessage(msg);
                    break;
            }
            return true;
        }

        @Override
        public void enter() {
            Logger.debug(TAG, "DisconnectingState");
        }
    }

    /**
     * Connection manager is up. It handles incoming transfers and teardown, and acts as fallback
     * for sends and outcomes arriving in InactiveState or passed up by children.
     */
    class EnabledState extends State {
        private final MiShareStateMachine machine;
        /**
         * True while the connection listener is removed for screen off. Screen on re-adds it
         * through startScan only if this is set, so the scan is not started twice.
         */
        private boolean screenOff;

        private EnabledState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(Message msg) {
            MiShareTask task;
            TaskRecord taskRecord;
            String taskId;
            switch (msg.what) {
                case 1:
                case 9:
                case 14:
                    break;
                // Tears down the manager in listener, advertising, release order and clears the
                // remembered flag, so the service will not auto-enable again.
                case 2: {
                    if (MiShareService.this.connectionManager != null) {
                        MiShareService.this.connectionManager.removeConnectionListener(MiShareService.this.connectionCallback);
                        MiShareService.this.connectionManager.stopAdvertising();
                        MiShareService.this.connectionManager.release();
                        MiShareService.this.connectionManager = null;
                    }
                    machine.transitionTo(this.machine.disabledState);
                    SettingsHelper.setRemembered(MiShareService.this, false);
                    break;
                }
                // A send reaching here means ActiveState is not current (no discovery running), so
                // the task fails at once with errorCode 3.
                case 5: {
                    task = (MiShareTask) msg.obj;
                    taskRecord = MiShareService.this.taskCache.get(task.taskId);
                    taskRecord.status = 2;
                    taskRecord.fromRemote = false;
                    taskRecord.errorCode = 3;
                    MiShareService.this.onTaskFailed(task.taskId, 0, 3, taskRecord.finishCount);
                    break;
                }
                // Only a new (status 0) task is accepted. Accepting marks it 1, so a second accept
                // shows the limit toast.
                case 7: {
                    task = (MiShareTask) msg.obj;
                    taskRecord = MiShareService.this.taskCache.get(task.taskId);
                    if (taskRecord.status == 0) {
                        taskRecord.status = 1;
                        if (MiShareService.this.connectionManager != null) {
                            MiShareService.this.connectionManager.acceptFile(task.device, task.taskId, 0, MiShareService.this.progressCallback);
                        }
                    } else {
                        MiShareService.this.showTaskLimitToast();
                    }
                    break;
                }
                // Refuse works on new or accepted tasks and reports a local abort with reason 1.
                case 8: {
                    task = (MiShareTask) msg.obj;
                    taskRecord = MiShareService.this.taskCache.get(task.taskId);
                    if (taskRecord.status == 0 || taskRecord.status == 1) {
                        taskRecord.status = 3;
                        if (MiShareService.this.connectionManager != null) {
                            MiShareService.this.connectionManager.cancelFile(task.device, task.taskId);
                        }
                        MiShareService.this.onTaskAborted(task.taskId, false, 1);
                    } else {
                        MiShareService.this.showTaskLimitToast();
                    }
                    break;
                }
                // Advertising failure is answered with a local restart broadcast, which
                // RestartReceiver turns into disable.
                case 10: {
                    Intent restart = new Intent("com.miui.mishare.action.RESTART_MISHARE");
                    restart.setClass(MiShareService.this, MiShareService.class);
                    LocalBroadcastManager.getInstance(MiShareService.this).sendBroadcast(restart);
                    break;
                }
                // Only one incoming transfer at a time: a device connecting during a transfer is
                // disconnected. Otherwise the connection is accepted and the transfer flag is set
                // at once so the next one is refused.
                case 12: {
                    if (MiShareService.this.isInTransfer()) {
                        MiShareService.this.connectionManager.disconnect((RemoteDevice) msg.obj);
                    } else {
                        ConnectionConfig config = msg.getData().getParcelable("config");
                        MiShareService.this.connectionManager.acceptConnection((RemoteDevice) msg.obj, config, MiShareService.this.transferCallback);
                        MiShareService.this.setInTransfer(true);
                    }
                    break;
                }
                case 13: {
                    Connection conn = (Connection) msg.obj;
                    conn.authorize();
                    break;
                }
                // Hands the incoming task and mission to the receive click handler through a
                // request intent, then shows the task in the receive view.
                case 15: {
                    Bundle data = msg.getData();
                    Intent req = new Intent();
                    req.putExtras(data);
                    new ReceiveClickHandler(MiShareService.this, MiShareService.this.serviceBinder).handle(req);
                    task = data.getParcelable("task");
                    TransferMission mission = data.getParcelable("mission");
                    MiShareService.this.updateTaskView(task, mission);
                    break;
                }
                case 16: {
                    MiShareService.this.onTaskAborted((String) msg.obj, msg.arg1 != 0, msg.arg2);
                    break;
                }
                case 20: {
                    taskId = (String) msg.obj;
                    taskRecord = MiShareService.this.taskCache.get(taskId);
                    switch (taskRecord.status) {
                        case 0:
                        case 1:
                            break;
                        case 2: {
                            if (taskRecord.errorCode == 0) {
                                MiShareService.this.onTaskSucceeded(taskId, taskRecord.files);
                            } else {
                                MiShareService.this.onTaskFailed(taskId, 1, taskRecord.errorCode, taskRecord.finishCount);
                            }
                            break;
                        }
                        case 3: {
                            MiShareService.this.onTaskAborted(taskId, taskRecord.fromRemote, taskRecord.cancelReason);
                            break;
                        }
                    }
                    break;
                }
                // Connection lost outside ActiveState: clear the transfer flag and return to
                // InactiveState.
                case 21: {
                    MiShareService.this.setInTransfer(false);
                    machine.transitionTo(this.machine.inactiveState);
                    break;
                }
                // The callback is removed even when the manager is gone, so it does not linger;
                // then no thumbnail is ever delivered.
                case 22: {
                    task = (MiShareTask) msg.obj;
                    final IThumbnailCallback callback = MiShareService.this.thumbnailCallbacks.remove(task.taskId);
                    if (MiShareService.this.connectionManager != null) {
                        MiShareService.this.connectionManager.fetchThumbnail(task.device, task.taskId, new ThumbnailListener() {
                            @Override
                            public void onThumbnailLoaded(Bitmap thumbnail) {
                                if (callback == null) {
                                    return;
                                }
                                try {
                                    callback.onThumbnail(thumbnail);
                                } catch (RemoteException ex) {
                                    Logger.error(TAG, "", ex);
                                }
                            }
                        });
                    }
                    break;
                }
                case 26: {
                    if (screenOff) {
                        screenOff = false;
                        ScanConfig config = new ScanConfig.Builder().setMode(1).setPersistent(true).build();
                        if (MiShareService.this.connectionManager != null) {
                            MiShareService.this.connectionManager.startScan(config, MiShareService.this.connectionCallback);
                        }
                    }
                    break;
                }
                // Screen off removes the connection listener so incoming connections stop; message
                // 26 re-adds it through startScan.
                case 27: {
                    if (!screenOff) {
                        screenOff = true;
                        if (MiShareService.this.connectionManager != null) {
                            MiShareService.this.connectionManager.removeConnectionListener(MiShareService.this.connectionCallback);
                        }
                    }
                    break;
                }
                // Radio loss tears down like disable but keeps the remembered flag, so
                // DisabledState can re-enable when the radio returns if the state is protected.
                case 28:
                case 30: {
                    if (MiShareService.this.connectionManager != null) {
                        MiShareService.this.connectionManager.removeConnectionListener(MiShareService.this.connectionCallback);
                        MiShareService.this.connectionManager.stopAdvertising();
                        MiShareService.this.connectionManager.release();
                        MiShareService.this.connectionManager = null;
                    }
                    machine.transitionTo(this.machine.disabledState);
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * Entering marks the state remembered, so a restart or boot can enable again.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "EnabledState");
            screenOff = false;
            SettingsHelper.setRemembered(MiShareService.this, true);
        }

        @Override
        public void exit() {
            MiShareService.this.setInTransfer(false);
        }
    }

    /**
     * Brings up permissions, the connection manager and Wi-Fi in order. Entry leads to message 25,
     * then the permission check, then 23 creates the manager, then Wi-Fi is enabled, then 29
     * starts the scan, then advertising success 9 moves to InactiveState.
     */
    class EnablingState extends State {
        private final MiShareStateMachine machine;
        /**
         * Set once Wi-Fi is on or has been requested. Message 29 starts the scan only when this is
         * set, and clears it so the scan starts once.
         */
        private boolean wifiEnabling;

        private EnablingState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(final Message msg) {
            switch (msg.what) {
                // A repeated enable while waiting for Wi-Fi cancels the pending timeout and asks
                // again. If not yet waiting, the enable is deferred behind a disable so the enable
                // sequence starts over.
                case 1: {
                    if (wifiEnabling) {
                        machine.removeMessages(2);
                        enableWifi();
                    } else {
                        machine.deferMessage(msg);
                        machine.sendMessage(2);
                    }
                    break;
                }
                // Releases the manager without stopping advertising, since advertising is only
                // confirmed by the message 9 that ends this state.
                case 2: {
                    if (MiShareService.this.connectionManager != null) {
                        MiShareService.this.connectionManager.removeConnectionListener(MiShareService.this.connectionCallback);
                        MiShareService.this.connectionManager.release();
                        MiShareService.this.connectionManager = null;
                    }
                    machine.transitionTo(this.machine.disabledState);
                    break;
                }
                // Keeps a single deferred discover. It republishes state 1 and asks for Wi-Fi
                // right away, without the timeout that enableWifi uses.
                case 3: {
                    if (!machine.hasDeferredMessages(3)) {
                        machine.deferMessage(msg);
                    }
                    MiShareService.this.setStateAndNotify(1, true);
                    WifiManager wifiManager = (WifiManager) MiShareService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled()) {
                        wifiEnabling = true;
                        if (VERSION.SDK_INT >= VERSION_CODES.Q) {
                            WifiHelper.requestEnable(MiShareService.this);
                            showWifiToast();
                        } else {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                    break;
                }
                // Stopping discovery during enabling drops the deferred discover and aborts
                // enabling altogether.
                case 4: {
                    machine.removeDeferredMessages(3);
                    machine.sendMessage(2);
                    break;
                }
                case 9: {
                    machine.transitionTo(this.machine.inactiveState);
                    break;
                }
                case 10: {
                    machine.sendMessage(2);
                    break;
                }
                // Starts the non-persistent scan once Wi-Fi is on, and cancels the enable timeout.
                // The scan is not started outside standard connection mode.
                case 29: {
                    if (wifiEnabling && ConnectionMode.current() == ConnectionMode.standard()) {
                        wifiEnabling = false;
                        machine.removeMessages(2);
                        ScanConfig scanConfig = new ScanConfig.Builder().setMode(1).build();
                        if (MiShareService.this.connectionManager != null) {
                            MiShareService.this.connectionManager.startScan(scanConfig, MiShareService.this.connectionCallback);
                        }
                    }
                    break;
                }
                // Creates the manager; a binder death from it leads to disable. With a deferred
                // discover, case 3 has already requested Wi-Fi, so only an already-on radio needs
                // a direct 29 here.
                case 23: {
                    MiShareService.this.connectionManager = ConnectionManager.create(MiShareService.this);
                    MiShareService.this.connectionManager.init(new ConnectionManager.Callback() {
                        @Override
                        public void onServiceDied() {
                            machine.sendMessage(2);
                        }
                    });
                    if (!machine.hasDeferredMessages(3)) {
                        enableWifi();
                    } else if (((WifiManager) MiShareService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                        machine.sendMessage(29);
                        wifiEnabling = true;
                    }
                    break;
                }
                case 24:
                    return false;
                // Permission check that opens the permission activity when something is missing.
                // The grant or deny broadcast later posts 23 or 24.
                case 25: {
                    if (MiShareService.this.checkPermissions(false)) {
                        machine.sendMessage(23);
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * If Wi-Fi is already on, posts 29 straight away. Otherwise it requests Wi-Fi (through the
         * helper on Q and later) and arms a 10-second timeout disable. Example: Wi-Fi not on
         * within 10000 ms, so message 2 returns to DisabledState. A refused setWifiEnabled on
         * older releases disables immediately.
         */
        private void enableWifi() {
            WifiManager wifiManager = (WifiManager) MiShareService.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                machine.sendMessage(29);
                wifiEnabling = true;
            } else {
                if (VERSION.SDK_INT >= VERSION_CODES.Q) {
                    WifiHelper.requestEnable(MiShareService.this);
                    SignatureChecker.ensureWifiAccess(MiShareService.this);
                    showWifiToast();
                } else if (!wifiManager.setWifiEnabled(true)) {
                    machine.sendMessage(2);
                    showWifiToast();
                    return;
                }
                wifiEnabling = true;
                machine.sendMessageDelayed(2, 10000L);
            }
        }

        /**
         * Chooses between two toast strings according to the flag in the condition.
         */
        private void showWifiToast() {
            ToastUtils.show(MiShareService.this,
                    miuix.c.b.a ? R.string.mishare_toast_require_wifi :
                            R.string.mishare_toast_require_wifi_android10, Toast.LENGTH_SHORT);
        }

        /**
         * Publishes state 2. The foreground start is what eventually posts 25, so without
         * foreground mode the service is started in the foreground first.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "EnablingState");
            MiShareService.this.setState(2);
            if (MiShareService.this.foreground) {
                machine.sendMessage(25);
            } else {
                MiShareService.this.startForegroundMode();
            }
        }

        /**
         * Clears the waiting flag and any pending timeout disable, so a stale timeout cannot hit a
         * later state.
         */
        @Override
        public void exit() {
            wifiEnabling = false;
            machine.removeMessages(2);
        }
    }

    /**
     * Parent of the connecting and connected states while a connection to currentDevice is in use.
     * It prepares one queued task at a time for sending and fails all its work when the connection
     * is lost.
     */
    private class ExportingState extends State {
        private final MiShareStateMachine machine;
        /**
         * Task id to prepared data, ready but not yet handed to sendFile. ConnectedState drains it
         * and entry clears it.
         */
        final private LinkedHashMap<String, ClipDataHolder> exportingTasks = new LinkedHashMap<>();

        private ExportingState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        /**
         * Export failure because a URI could not be read: the task fails with type and code 1 and
         * no completed files.
         */
        private void onExportFailed(MiShareTask task) {
            TaskRecord taskRecord = MiShareService.this.taskCache.get(task.taskId);
            taskRecord.status = 2;
            taskRecord.fromRemote = false;
            taskRecord.errorCode = 1;
            MiShareService.this.onTaskFailed(task.taskId, 1, 1, 0);
        }

        @Override
        public boolean processMessage(final Message msg) {
            switch (msg.what) {
                // Always deferred, so ActiveState handles it after the connection ends. If a
                // disable or radio loss is pending, the current connection is dropped now so that
                // end comes soon.
                case 4: {
                    if (machine.hasDeferredMessages(2) || machine.hasDeferredMessages(28) || machine.hasDeferredMessages(30)) {
                        MiShareService.this.connectionManager.disconnect(machine.activeState.currentDevice);
                        MiShareService.this.setInTransfer(false);
                    }
                    machine.deferMessage(msg);
                    break;
                }
                // A task still in the export map is aborted here. Otherwise the remote transfer is
                // cancelled and the message goes on to ActiveState, which also removes it from the
                // queue if it is still there.
                case 6: {
                    MiShareTask task = (MiShareTask) msg.obj;
                    if (exportingTasks.remove(task.taskId) != null) {
                        TaskRecord taskRecord = MiShareService.this.taskCache.get(task.taskId);
                        taskRecord.status = 3;
                        MiShareService.this.onTaskAborted(task.taskId, false, 1);
                        if (taskRecord.sender && !task.device.isPC()) {
                            StatsReporter.reportEvent("send_cancel");
                        }
                    } else {
                        MiShareService.this.connectionManager.cancelFile(task.device, task.taskId);
                        return false;
                    }
                    break;
                }
                case 17: {
                    sendNextTask();
                    break;
                }
                // While a connection is in use, a newly queued task only triggers preparation
                // (17), not a second connection.
                case 11: {
                    if (!machine.hasMessages(17)) {
                        machine.sendMessage(17);
                    }
                    break;
                }
                // Incoming connection, disconnect request and Wi-Fi off are consumed here without
                // action, so they do not reach ActiveState or EnabledState while this state or a
                // child is current. ConnectedState handles 19 before this point.
                case 12:
                case 19:
                case 28:
                    break;
                // Fails every task tied to the lost connection: prepared, still queued for the
                // device, and pending in ConnectedState. arg1 0 means a plain disconnect and gives
                // error type 1 with code 5; a non-zero arg1 such as 126 gives error type 0 with
                // that code. A code already stored on a record is kept. Returning false lets
                // ActiveState clean up and re-enter.
                case 21: {
                    final Queue<MiShareTask> tasks = machine.activeState.queuedTasks.get(machine.activeState.currentDevice);
                    int sendError = msg.arg1;
                    final int errorType;
                    if (sendError == 0) {
                        errorType = 1;
                        sendError = 5;
                    } else {
                        errorType = 0;
                    }
                    for (String id : exportingTasks.keySet()) {
                        TaskRecord taskRecord = MiShareService.this.taskCache.get(id);
                        taskRecord.status = 2;
                        if (taskRecord.errorCode == 0) {
                            taskRecord.errorCode = sendError;
                        }
                        MiShareService.this.onTaskFailed(id, errorType, taskRecord.errorCode, taskRecord.finishCount);
                    }
                    exportingTasks.clear();
                    machine.removeMessages(18);
                    machine.removeDeferredMessages(18);
                    if (tasks != null) {
                        while (!tasks.isEmpty()) {
                            MiShareTask task = tasks.poll();
                            TaskRecord taskRecord = MiShareService.this.taskCache.get(task.taskId);
                            taskRecord.status = 2;
                            if (taskRecord.errorCode == 0) {
                                taskRecord.errorCode = sendError;
                            }
                            MiShareService.this.onTaskFailed(task.taskId, errorType, taskRecord.errorCode, taskRecord.finishCount);
                        }
                    }
                    for (String id : machine.connectedState.pendingTasks.keySet()) {
                        TaskRecord taskRecord = MiShareService.this.taskCache.get(id);
                        taskRecord.status = 2;
                        if (taskRecord.errorCode == 0) {
                            taskRecord.errorCode = sendError;
                        }
                        MiShareService.this.onTaskFailed(id, errorType, taskRecord.errorCode, taskRecord.finishCount);
                    }
                    machine.connectedState.pendingTasks.clear();
                    return false;
                }
                default:
                    return false;
            }
            return true;
        }

        /**
         * Takes one task from the current device's queue and prepares it. An empty queue removes
         * the device and asks to disconnect. For a PC (sgnt 2) it waits while a task is pending.
         * Message 18 is posted even when preparation fails, so ConnectedState flushes what it has.
         */
        private void sendNextTask() {
            if (this.machine.activeState.currentDevice != null) {
                int signature = this.machine.activeState.currentDevice.getExtras().getInt("sgnt");
                Queue<MiShareTask> tasks = this.machine.activeState.queuedTasks.get(this.machine.activeState.currentDevice);
                if (tasks == null || tasks.isEmpty()) {
                    this.machine.activeState.queuedTasks.remove(this.machine.activeState.currentDevice);
                    this.machine.sendMessage(19);
                    return;
                }
                if (signature == 2) {
                    if (!this.machine.connectedState.pendingTasks.isEmpty()) {
                        return;
                    }
                }
                final MiShareTask task = tasks.poll();
                try {
                    ClipDataHolder holder;
                    // sgnt 1 copies the clip data into a holder. Otherwise only item URIs are
                    // passed: three items with one null URI give count 2.
                    if (signature == 1) {
                        holder = ClipDataHolder.create(MiShareService.this, task.clipData);
                    } else {
                        ArrayList<Uri> uris = new ArrayList<>();
                        int count = 0;
                        for (int j = 0; j < task.clipData.getItemCount(); j++) {
                            Uri uri = task.clipData.getItemAt(j).getUri();
                            if (uri != null) {
                                count++;
                                uris.add(uri);
                            }
                        }
                        holder = new ClipDataHolder.Builder().setCount(count).setUris(uris).build();
                    }
                    this.exportingTasks.put(task.taskId, holder);
                } catch (SecurityException ex) {
                    MiShareService.this.mainHandler.post(() -> onExportFailed(task));
                }
                this.machine.sendMessage(18);
            }
        }

        /**
         * Entering with a fresh connection discards prepared data from any earlier one.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "ExportingState");
            exportingTasks.clear();
        }
    }

    /**
     * Enabled, with no discovery or queue. It moves to ActiveState on a discover request, subject
     * to a location permission check on releases after P.
     */
    private class InactiveState extends State {
        private final MiShareStateMachine machine;

        private InactiveState(MiShareStateMachine machine) {
            this.machine = machine;
        }

        @Override
        public boolean processMessage(final Message msg) {
            switch (msg.what) {
                // On releases after P, missing permission with a rationale shows a toast and
                // continues; missing permission without a rationale drops the request without any
                // message.
                case 3:
                    if (VERSION.SDK_INT > VERSION_CODES.P &&
                            !SignatureChecker.hasPermission(MiShareService.this)) {
                        if (SignatureChecker.shouldShowRationale(MiShareService.this)) {
                            ToastUtils.show(MiShareService.this, R.string.mishare_open_location_service_tips, Toast.LENGTH_SHORT);
                            machine.deferMessage(msg);
                            machine.transitionTo(machine.activeState);
                        }
                    } else {
                        machine.deferMessage(msg);
                        machine.transitionTo(this.machine.activeState);
                    }
                    break;
                case 21: {
                    MiShareService.this.setInTransfer(false);
                    break;
                }
                case 4:
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * With Wi-Fi already off it posts 28 so EnabledState tears down. Otherwise it publishes
         * state 3, and pauses the connection listener at once if the screen is off.
         */
        @Override
        public void enter() {
            Logger.debug(TAG, "InactiveState");
            if (!((WifiManager) MiShareService.this.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                this.machine.sendMessage(28);
            } else {
                MiShareService.this.setState(3);
                if (!((PowerManager) MiShareService.this.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                    Logger.debug(TAG, "screen is off");
                    this.machine.sendMessage(27);
                }
            }
        }
    }

    /**
     * Per-task bookkeeping shared by the listener callbacks and states. status is 0 new, 1
     * accepted or confirmed, 2 finished (success only when errorCode is 0) and 3 cancelled. sender
     * is fixed at construction and decides which view gets updates.
     */
    private static class TaskRecord {
        final boolean sender;
        int status;
        int errorCode;
        int cancelReason;
        long bytesDone;
        int finishCount;
        long totalBytes;
        boolean fromRemote;
        boolean queued;
        FileInfo[] files;
        boolean isPc;
        String deviceType;
        long deviceAccount;

        TaskRecord(boolean sender) {
            this.sender = sender;
        }

        /**
         * Clears progress and outcome for reuse, but keeps deviceType and deviceAccount; callers
         * overwrite those only when the task names a device.
         */
        void reset() {
            this.status = 0;
            this.errorCode = 0;
            this.cancelReason = 0;
            this.bytesDone = 0L;
            this.finishCount = 0;
            this.totalBytes = 0L;
            this.fromRemote = false;
            this.queued = false;
            this.files = null;
            this.isPc = false;
        }
    }

    /**
     * A missing "mc" extra reads as 0 and fails the range test. Examples: mc 35 gives true; mc 5
     * with sgnt 1 gives false; mc 5 with sgnt 2 gives true, because sgnt 2 passes regardless of
     * mc.
     */
    private boolean isXiaomiDevice(RemoteDevice device) {
        Bundle extras = device.getExtras();
        byte manufacturer = extras.getByte("mc");
        if ((manufacturer < 30 || manufacturer > 39) &&
                extras.getInt("sgnt") != 2) {
            return false;
        }
        return true;
    }
}
