package com.miui.mishare.connectivity;

import com.miui.mishare.util.Logger;

/** Tells the rest of the system of the service's state; here that is the log. */
public final class StateNotifier {
    private StateNotifier() {
    }

    public static void notifyState(int newState) {
        Logger.info("StateNotifier", "MiShare state " + newState);
    }
}
