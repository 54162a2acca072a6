package com.miui.mishare;

/** A session with a nearby device. */
public class Connection {
    private final RemoteDevice remoteDevice;

    Connection(RemoteDevice remoteDevice) {
        this.remoteDevice = remoteDevice;
    }

    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void authorize() {
    }
}
