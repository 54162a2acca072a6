/*
 * Tracks whether the screen throw is open, sets the global ConnectionMode to match and tells the
 * listener of each change. open and close return early when already in that state, so the mode is
 * set and the listener told once per real change. release closes before dropping the listener, so
 * the listener still hears the close.
 */
package com.miui.mishare.app.support;

import android.content.Context;
import android.os.RemoteException;

import com.miui.mishare.IScreenThrowListener;
import com.miui.mishare.mode.ConnectionMode;
import com.miui.mishare.util.Logger;

/** Switches the screen throw on and off: the links leave standard mode while it is open. */
public class ScreenThrowController {
    private static final String TAG = "ScreenThrowController";
    private IScreenThrowListener listener;
    private boolean open;

    public ScreenThrowController(Context context) {
    }

    public void setListener(IScreenThrowListener listener) {
        this.listener = listener;
    }

    public void open() {
        if (open)
            return;
        open = true;
        ConnectionMode.setCurrent(ConnectionMode.screenThrow());
        tell();
    }

    public void close() {
        if (!open)
            return;
        open = false;
        ConnectionMode.setCurrent(ConnectionMode.standard());
        tell();
    }

    public void release() {
        close();
        listener = null;
    }

    private void tell() {
        if (listener == null)
            return;
        try {
            if (open)
                listener.onScreenThrowOpened();
            else
                listener.onScreenThrowClosed();
        } catch (RemoteException ex) {
            // A RemoteException here means the listener's process is gone; the mode change has
            // already happened and stays.
            Logger.error(TAG, "", ex);
        }
    }
}
