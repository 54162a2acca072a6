package com.miui.mishare.statemachine;

import android.os.Message;

/** A state of a StateMachine: entered, asked to process messages, exited. */
public class State {
    public void enter() {
    }

    public void exit() {
    }

    /** Returns true when handled; false hands the message to the parent state. */
    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
