package com.miui.mishare;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.IMiShareTaskStateListener;
import com.miui.mishare.IScreenThrowListener;
import com.miui.mishare.IThumbnailCallback;
import com.miui.mishare.MiShareTask;

interface IMiShareService {
    void enable();
    void disable();
    void discover(IMiShareDiscoverCallback callback);
    void discoverWithIntent(IMiShareDiscoverCallback callback, in Intent intent);
    void stopDiscover(IMiShareDiscoverCallback callback);
    void send(in MiShareTask task);
    void cancel(in MiShareTask task);
    void registerScreenThrowListener(IScreenThrowListener listener);
    void unregisterScreenThrowListener();
    void receive(in MiShareTask task);
    void refuse(in MiShareTask task);
    int getState();
    void registerStateListener(IMiShareStateListener listener);
    void unregisterStateListener(IMiShareStateListener listener);
    void registerTaskStateListener(IMiShareTaskStateListener listener);
    void unregisterTaskStateListener(IMiShareTaskStateListener listener);
    void getThumbnail(in MiShareTask task, IThumbnailCallback callback);
    void openScreenThrow();
    void closeScreenThrow();
}
