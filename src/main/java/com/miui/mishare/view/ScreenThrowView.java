package com.miui.mishare.view;

import android.content.Context;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.TransferMission;
import com.miui.mishare.file.FileInfo;

public class ScreenThrowView {
    private static ScreenThrowView instance;

    public static void init(Context context) {
        if (instance == null)
            instance = new ScreenThrowView();
    }

    public static ScreenThrowView getInstance() {
        return instance;
    }

    public void markHandled(String taskId, boolean handled) {
    }

    public void showTask(Context context, MiShareTask task, TransferMission mission) {
    }

    public void refreshTask(Context context, MiShareTask task, TransferMission mission) {
    }

    public void showProgress(Context context, String taskId, long done, long total) {
    }

    public void showError(Context context, String taskId, int errorCode, boolean hasFileCompleted) {
    }

    public void showAbort(Context context, String taskId, int cancelReason, boolean isRemote) {
    }

    public void showComplete(Context context, String taskId, FileInfo[] files) {
    }
}
