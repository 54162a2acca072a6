/*
 * Callbacks for one task's progress, each keyed by taskId. When no session exists,
 * ConnectionManager.sendFile calls onError with type 1 and then onCompleted with an empty array.
 */
package com.miui.mishare;

import com.miui.mishare.file.FileInfo;

/** Hears how one task's files flow. */
public interface TransferListener {
    void onError(String taskId, int type, int errorCode);

    void onStart(String taskId, int type, long total);

    void onProgress(String taskId, int type, long byteDone, long byteTotal);

    void onConfirmed(String taskId, long totalBytes);

    void onCancelled(String taskId, boolean fromRemote, int reason);

    void onCompleted(String taskId, FileInfo[] files);

    void onFinish(String taskId, int type, long bytes);
}
