package com.miui.mishare.util;

/** What this device tells its peers about itself. */
public final class DeviceInfo {
    /** The transfer protocol this build speaks; from 12 on, peers know the queued task state. */
    private static final int PROTOCOL_VERSION = 12;

    private DeviceInfo() {
    }

    public static int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }
}
