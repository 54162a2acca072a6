package com.miui.mishare;

import android.content.Context;

/** Finds nearby devices, advertises this one and runs sessions with them. */
public class ConnectionManager {
    public interface Callback {
        void onServiceDied();
    }

    public static ConnectionManager create(Context context) {
        return new ConnectionManager();
    }

    public void init(Callback callback) {
    }

    public void startScan(ScanConfig config, DeviceConnectionListener listener) {
    }

    public void removeConnectionListener(DeviceConnectionListener listener) {
    }

    public void stopAdvertising() {
    }

    public void release() {
    }

    public void startDiscover(DiscoverRequest request, DiscoverListener listener) {
    }

    public void stopDiscover(DiscoverListener listener) {
    }

    public void connect(RemoteDevice device, ConnectionConfig config, TransferEventListener listener) {
    }

    public void acceptConnection(RemoteDevice device, ConnectionConfig config, TransferEventListener listener) {
    }

    public void disconnect(RemoteDevice device) {
    }

    public void sendFile(RemoteDevice device, String taskId, TransferListener listener, ClipDataHolder holder) {
    }

    public void acceptFile(RemoteDevice device, String taskId, int type, TransferListener listener) {
    }

    public void cancelFile(RemoteDevice device, String taskId) {
    }

    public void fetchThumbnail(RemoteDevice device, String taskId, ThumbnailListener listener) {
    }
}
