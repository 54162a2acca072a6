package com.miui.mishare.example;

import com.miui.mishare.IMiShareStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts MiShareService in its host, turns it on and prints each state its listener gets. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private volatile int state;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.binder.registerStateListener(new IMiShareStateListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                state = newState;
                System.out.println("MiShare state: " + newState);
            }
        });
        System.out.println("MiShare state at start: " + host.binder.getState());
        host.binder.enable();
        boolean on = host.runUntil(() -> state == 3, 10000);
        System.out.println(on ? "MiShare is on" : "MiShare did not turn on; state " + host.binder.getState());
    }
}
