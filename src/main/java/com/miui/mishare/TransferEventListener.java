package com.miui.mishare;

/** Hears of a session: authorization, its state (3 connected, 0 closed), offers and failures. */
public interface TransferEventListener {
    void onStateChanged(Connection connection, int newState);

    void onFileReceived(Connection connection, TransferMission mission);

    void onAuthorize(Connection connection, String taskId);

    void onFileCancelled(Connection connection, String taskId, int type);

    void onConnectionFailure(Connection connection, int error);
}
