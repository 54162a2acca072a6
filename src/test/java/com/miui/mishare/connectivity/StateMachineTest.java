/*
 * Exercises StateMachine with a four-node tree: root has children a and b, a has child a1, and the
 * machine starts in a1. Each Node logs its enter, its exit and every message it sees as
 * "name:what", and answers by deferring, by moving to another state, or by returning whether it
 * handles the code. Messages run on the main looper only when idle() or idleFor drains it, so a
 * test can queue several messages before any of them is processed. setUp checks the entry order
 * and clears the log.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.miui.mishare.statemachine.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> log = new ArrayList<>();
    private Machine machine;

    /** Handles the codes in handled, defers those in deferred, and moves on to the state in moves. */
    private class Node extends State {
        final String name;
        final List<Integer> handled = new ArrayList<>();
        final List<Integer> deferred = new ArrayList<>();
        final HashMap<Integer, State> moves = new HashMap<>();

        Node(String name, Integer... handled) {
            this.name = name;
            this.handled.addAll(Arrays.asList(handled));
        }

        @Override
        public void enter() {
            log.add("enter " + name);
        }

        @Override
        public void exit() {
            log.add("exit " + name);
        }

        /**
         * Checks deferral first, then moves, then handled, so a code listed in both deferred and
         * moves is only deferred.
         */
        @Override
        public boolean processMessage(Message msg) {
            log.add(name + ":" + msg.what);
            if (deferred.contains(msg.what)) {
                machine.deferMessage(msg);
                return true;
            }
            if (moves.containsKey(msg.what)) {
                machine.transitionTo(moves.get(msg.what));
                return true;
            }
            // Returning false makes the machine offer the message to the parent state.
            return handled.contains(msg.what);
        }
    }

    private class Machine extends StateMachine {
        final Node root = new Node("root");
        final Node a = new Node("a", 1);
        final Node a1 = new Node("a1");
        final Node b = new Node("b", 2, 3, 5);

        Machine() {
            super("test", Looper.getMainLooper());
            addState(root);
            addState(a, root);
            addState(a1, a);
            addState(b, root);
            // Starting enters the states from root down to a1.
            setInitialState(a1);
        }
    }

    @Before
    public void setUp() {
        machine = new Machine();
        machine.start();
        assertEquals(Arrays.asList("enter root", "enter a", "enter a1"), log);
        log.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parentHandlesWhatChildDeclines() {
        machine.sendMessage(1);
        machine.sendMessage(9);
        idle();
        // a handles 1 after a1 declines it; no state handles 9, so it climbs up to root, which
        // declines it as well.
        assertEquals(Arrays.asList("a1:1", "a:1", "a1:9", "a:9", "root:9"), log);
    }

    @Test
    public void deferredMessagesComeBackInOrderAfterTransition() {
        machine.a1.deferred.addAll(Arrays.asList(2, 3));
        machine.a1.moves.put(4, machine.b);
        machine.sendMessage(2);
        machine.sendMessage(3);
        // Nothing has run yet, since sendMessage only queues until the looper is drained.
        assertFalse(machine.hasDeferredMessages(2));
        machine.sendMessage(4);
        machine.sendMessage(5);
        idle();
        // Moving to b exits a1 and a but not the shared root; the deferred 2 and 3 run in b before
        // 5, which was queued before the transition.
        assertEquals(Arrays.asList("a1:2", "a1:3", "a1:4", "exit a1", "exit a", "enter b", "b:2", "b:3", "b:5"), log);
        assertEquals(machine.b, machine.getCurrentState());
    }

    @Test
    public void removedDeferredMessageDoesNotComeBack() {
        machine.a1.deferred.addAll(Arrays.asList(2, 3));
        machine.a1.moves.put(4, machine.b);
        machine.sendMessage(2);
        machine.sendMessage(3);
        idle();
        assertTrue(machine.hasDeferredMessages(2));
        // Removing code 2 from the deferred queue means only 3 is replayed in b.
        machine.removeDeferredMessages(2);
        machine.sendMessage(4);
        idle();
        assertEquals(Arrays.asList("a1:2", "a1:3", "a1:4", "exit a1", "exit a", "enter b", "b:3"), log);
    }

    @Test
    public void transitionToActiveStateExitsAndReentersIt() {
        machine.a1.moves.put(6, machine.a);
        machine.a.moves.put(7, machine.a);
        machine.sendMessage(6);
        idle();
        // Moving from a1 to its active parent a exits a and enters it again; a move from a to a
        // itself does the same.
        assertEquals(Arrays.asList("a1:6", "exit a1", "exit a", "enter a"), log);
        log.clear();
        machine.sendMessage(7);
        idle();
        assertEquals(Arrays.asList("a:7", "exit a", "enter a"), log);
        assertEquals(machine.a, machine.getCurrentState());
    }

    @Test
    public void delayedMessagesWaitAndRemovedOnesNeverCome() {
        // Both messages wait 1000 ms, so draining the looper now runs nothing.
        machine.sendMessageDelayed(1, 1000);
        machine.sendMessageDelayed(8, 1000);
        idle();
        assertTrue(log.isEmpty());
        assertTrue(machine.hasMessages(8));
        machine.removeMessages(8);
        assertFalse(machine.hasMessages(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second only 1 arrives, handled by a after a1 declines it; the removed 8 never
        // comes.
        assertEquals(Arrays.asList("a1:1", "a:1"), log);
    }

    @Test
    public void quitDropsQueuedMessages() {
        machine.sendMessage(1);
        machine.quit();
        // After quit, both the queued message and a new one are dropped, and getHandler returns
        // null.
        machine.sendMessage(1);
        idle();
        assertTrue(log.isEmpty());
        assertEquals(null, machine.getHandler());
    }
}
