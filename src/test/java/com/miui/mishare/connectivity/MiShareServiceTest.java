/*
 * Drives the bound service's binder without the peer fixture: the state listener through enable
 * and disable, the effect on the discoverable and remembered settings, a denied discoverability
 * prompt, and a call from another uid. tearDown resets ShadowBinder so a changed calling uid does
 * not leak into the next test.
 */
package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.miui.mishare.IMiShareStateListener;
import com.miui.mishare.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiShareServiceTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void stateListenerFollowsEnableAndDisable() throws Exception {
        // Records every state in the order the listener hears it.
        List<Integer> states = new ArrayList<>();
        host.binder.registerStateListener(new IMiShareStateListener.Stub() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        assertEquals(1, host.binder.getState());
        host.binder.enable();
        assertTrue(host.runUntil(() -> states.contains(3), 10000));
        // Enable reports 2 first and 3 later, after starting from 1.
        assertEquals(2, (int) states.get(0));
        // Enabling started an activity that requested at least one runtime permission.
        assertTrue(shadowOf(host.lastActivity.get()).getLastRequestedPermission().requestedPermissions.length > 0);
        assertTrue(SettingsHelper.isDiscoverable(host.app));
        host.binder.disable();
        assertTrue(host.runUntil(() -> host.state() == 1, 5000));
        // After disable the last reported state is 1 and the remembered setting is off.
        assertEquals(1, (int) states.get(states.size() - 1));
        assertFalse(SettingsHelper.isRemembered(host.app));
    }

    @Test
    public void denyingDiscoverabilityTurnsItOff() throws Exception {
        // Permissions are granted first, so the only prompt is for discoverability, which
        // host.allow false denies.
        SystemEventsTest.grantRuntimePermissions(host);
        host.allow = false;
        host.binder.enable();
        // The prompt activity finishes, the state falls back to 1 and the setting stays off.
        assertTrue(host.runUntil(() -> host.lastActivity != null && host.lastActivity.get().isFinishing(), 5000));
        assertTrue(host.runUntil(() -> host.state() == 1, 5000));
        assertFalse(SettingsHelper.isDiscoverable(host.app));
    }

    @Test
    public void foreignCallerIsRefused() throws Exception {
        // A uid other than the process's own makes getState throw SecurityException; restoring the
        // uid makes the same call work.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        try {
            host.binder.getState();
            fail("a caller of another uid got the state");
        } catch (SecurityException expected) {
        }
        ShadowBinder.setCallingUid(Process.myUid());
        assertEquals(1, host.binder.getState());
    }
}
