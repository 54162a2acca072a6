package com.miui.mishare.connectivity.session;

/** A live connection's link quality: signal strength and measured bandwidth (bytes per second). */
public class ConnectionInfo {
    private final int rssi;
    private volatile float bandwidth;

    public ConnectionInfo(int rssi, float bandwidth) {
        this.rssi = rssi;
        this.bandwidth = bandwidth;
    }

    public int getRssi() {
        return rssi;
    }

    public float getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(float bandwidth) {
        this.bandwidth = bandwidth;
    }
}
