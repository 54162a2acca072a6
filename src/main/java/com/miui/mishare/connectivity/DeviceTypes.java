package com.miui.mishare.connectivity;

/** Names the type of a device from the "dc" code it advertises. */
public final class DeviceTypes {
    private static final String[] NAMES = {"unknown", "phone", "pad", "pc", "tv"};

    private DeviceTypes() {
    }

    public static String fromCode(int code) {
        return code > 0 && code < NAMES.length ? NAMES[code] : NAMES[0];
    }
}
