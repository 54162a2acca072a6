package com.miui.mishare;

/** Hears how advertising went and of devices that connect to this one. */
public interface DeviceConnectionListener {
    void onAdvertiseSuccess();

    void onAdvertiseFailure(int errorCode);

    void onDeviceConnecting(RemoteDevice device, ConnectionConfig config);
}
