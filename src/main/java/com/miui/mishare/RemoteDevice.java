package com.miui.mishare;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A nearby device. Its extras hold what it advertises: "sgnt" (1 phone, 2 PC), "mc" (maker code,
 * a byte), "dc" (device type code), "device_account", and "address"/"port" where it takes sessions.
 * Devices are equal when their ids are.
 */
public class RemoteDevice implements Parcelable {
    private final String deviceId;
    private final Bundle extras;

    public RemoteDevice(String deviceId, Bundle extras) {
        this.deviceId = deviceId;
        this.extras = extras;
    }

    protected RemoteDevice(Parcel in) {
        deviceId = in.readString();
        extras = in.readBundle(RemoteDevice.class.getClassLoader());
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isPC() {
        return extras != null && extras.getInt("sgnt") == 2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeBundle(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteDevice && Objects.equals(deviceId, ((RemoteDevice) o).deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId);
    }

    @Override
    public String toString() {
        return "RemoteDevice{" + deviceId + "}";
    }

    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return new RemoteDevice(in);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };
}
