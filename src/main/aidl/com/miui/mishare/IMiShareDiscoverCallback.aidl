package com.miui.mishare;

import com.miui.mishare.RemoteDevice;

interface IMiShareDiscoverCallback {
    void onDeviceUpdated(in RemoteDevice device);
    void onDeviceLost(String deviceId);
}
