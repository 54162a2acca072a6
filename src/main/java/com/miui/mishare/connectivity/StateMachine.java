/*
 * Runs states on a Handler's Looper: sendMessage queues, handleMessage offers each message to the
 * active states deepest first, and performTransitions then applies any transitionTo. activeStates
 * holds the path from the root to the current state, and parents the tree built with addState.
 * Register the states and the initial state before start, which enters the path to it on the
 * calling thread. After quit the Handler is null, so sends are dropped without error.
 */
package com.miui.mishare.connectivity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.mishare.statemachine.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A hierarchical state machine on a Looper. A message goes to the current state, then to each
 * parent while processMessage returns false. A transition asked for while a message is handled
 * takes effect after it: states are exited up to the common ancestor and entered down to the
 * destination (a destination that is active is exited and entered again), then the deferred
 * messages go back to the front of the queue in the order they were deferred.
 */
public class StateMachine {
    private final String name;
    /**
     * Maps each state to its parent; a null parent makes the state a root.
     */
    private final HashMap<State, State> parents = new HashMap<>();
    private final ArrayList<State> activeStates = new ArrayList<>();
    private final ArrayList<Message> deferredMessages = new ArrayList<>();
    private State initialState;
    /**
     * Set by transitionTo, read and cleared by performTransitions; null means no transition is
     * pending.
     */
    private State destState;
    private Handler handler;

    protected StateMachine(String name, Looper looper) {
        this.name = name;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                StateMachine.this.handleMessage(msg);
            }
        };
    }

    protected final void addState(State state) {
        addState(state, null);
    }

    protected final void addState(State state, State parent) {
        parents.put(state, parent);
    }

    protected final void setInitialState(State state) {
        initialState = state;
    }

    public void start() {
        destState = initialState;
        performTransitions();
    }

    private void handleMessage(Message msg) {
        if (handler == null)
            return;
        // Walks from the current state toward the root and stops at the first state whose
        // processMessage returns true; a message no state handles is dropped.
        for (int i = activeStates.size() - 1; i >= 0 && !activeStates.get(i).processMessage(msg); i--) {
            // not handled: ask the parent
        }
        performTransitions();
    }

    private void performTransitions() {
        boolean transitioned = false;
        // Loops because enter may itself call transitionTo, which sets destState again and gets
        // another round.
        while (destState != null && handler != null) {
            State dest = destState;
            destState = null;
            transitioned = true;
            List<State> toEnter = new ArrayList<>();
            State common = dest;
            // Collects dest and its ancestors, root first, until one is active. Example: with
            // active [A, B, C], dest D whose parent is B gives toEnter [D] and common B; dest B
            // gives toEnter [B] and common A, so B is exited and entered again.
            do {
                toEnter.add(0, common);
                common = parents.get(common);
            } while (common != null && !activeStates.contains(common));
            // With no active ancestor every active state is exited; otherwise only those below the
            // common one. In the first example keep is 2, so only C exits.
            int keep = common == null ? 0 : activeStates.indexOf(common) + 1;
            // Exits deepest first, the reverse of the order of entry.
            while (activeStates.size() > keep)
                activeStates.remove(activeStates.size() - 1).exit();
            for (State state : toEnter) {
                activeStates.add(state);
                state.enter();
            }
        }
        if (transitioned && handler != null) {
            // Sent in reverse to the front of the queue, so they come out in the order they were
            // deferred, ahead of anything queued before.
            for (int i = deferredMessages.size() - 1; i >= 0; i--)
                handler.sendMessageAtFrontOfQueue(deferredMessages.get(i));
            deferredMessages.clear();
        }
    }

    public final void transitionTo(State state) {
        destState = state;
    }

    public final State getCurrentState() {
        return activeStates.isEmpty() ? null : activeStates.get(activeStates.size() - 1);
    }

    public final void deferMessage(Message msg) {
        // Copied because the Looper recycles the original once its handling returns.
        Message copy = Message.obtain(handler);
        copy.copyFrom(msg);
        deferredMessages.add(copy);
    }

    public final boolean hasDeferredMessages(int what) {
        for (Message msg : deferredMessages)
            if (msg.what == what)
                return true;
        return false;
    }

    public final void removeDeferredMessages(int what) {
        Iterator<Message> it = deferredMessages.iterator();
        while (it.hasNext())
            if (it.next().what == what)
                it.remove();
    }

    public final Handler getHandler() {
        return handler;
    }

    public final Message obtainMessage() {
        return Message.obtain(handler);
    }

    public final Message obtainMessage(int what, Object obj) {
        return Message.obtain(handler, what, obj);
    }

    public void sendMessage(int what) {
        sendMessage(obtainMessage(what, null));
    }

    public void sendMessage(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    public void sendMessage(int what, int arg1, int arg2) {
        sendMessage(what, arg1, arg2, null);
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
    }

    public void sendMessage(Message msg) {
        Handler h = handler;
        if (h != null)
            h.sendMessage(msg);
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        Handler h = handler;
        if (h != null)
            h.sendMessageDelayed(obtainMessage(what, null), delayMillis);
    }

    public final boolean hasMessages(int what) {
        Handler h = handler;
        return h != null && h.hasMessages(what);
    }

    public final void removeMessages(int what) {
        Handler h = handler;
        if (h != null)
            h.removeMessages(what);
    }

    /** Stops the machine: queued and deferred messages are dropped and no more are handled. */
    public void quit() {
        // handler is cleared first, so a message being handled ends without transitions and later
        // sends are ignored.
        Handler h = handler;
        handler = null;
        if (h != null)
            h.removeCallbacksAndMessages(null);
        deferredMessages.clear();
    }

    @Override
    public String toString() {
        return name + "{" + getCurrentState() + "}";
    }
}
