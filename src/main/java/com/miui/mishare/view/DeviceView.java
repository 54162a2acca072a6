package com.miui.mishare.view;

import android.content.Context;

import com.miui.mishare.MiShareTask;

public class DeviceView {
    public DeviceView(Context context) {
    }

    public void show(MiShareTask task) {
    }

    public void updateProgress(String taskId, long done, long total) {
    }

    public void showSuccess(String taskId) {
    }

    public void showError(String taskId, int failType, int errorCode, boolean isRemote) {
    }

    public void finish() {
    }
}
