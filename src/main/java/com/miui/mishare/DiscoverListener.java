package com.miui.mishare;

/** Hears of devices found and lost while discovering. */
public interface DiscoverListener {
    void onDiscoverFailure(int errorCode);

    void onDeviceFound(RemoteDevice device);

    void onDeviceLost(String deviceId);
}
