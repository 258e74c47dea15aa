/*
 * Exercises OplusExManager's gesture input receiver with GestureMonitorShadows supplying the
 * gesture monitor and acting as the input dispatcher. Enabling registers a monitor named
 * OppoExInputReceiver with ServiceHelper, and a second enable while one is active is refused.
 * Events pushed to the manager's private receiver reach the listener only while its monitor handle
 * is live. Disabling disposes the monitor, after which a fresh enable succeeds and leaves a single
 * live monitor.
 */
package com.coloros.exsystemservice.exservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The gesture input monitor: events reach the listener while monitored; disabling disposes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GestureMonitorShadows.Monitors.class, GestureMonitorShadows.Channels.class})
public class OplusExManagerTest {
    // Name under which ServiceHelper tracks the gesture monitor.
    private static final String NAME = "OppoExInputReceiver";

    @Test
    public void monitorDeliversGesturesUntilDisabled() {
        OplusExManager manager = OplusExManager.getInstance();
        manager.start(RuntimeEnvironment.getApplication());
        // Shadow of the input manager singleton, used to push events as the input dispatcher
        // would.
        GestureMonitorShadows.Monitors dispatcher = Shadow.extract(InputManagerGlobal.getInstance());
        List<InputEvent> seen = new ArrayList<>();
        assertTrue(manager.enableInputReceiver(seen::add));
        assertTrue(ServiceHelper.getInstance().isMonitoring(NAME));
        // A second enable while one is active returns false and keeps the first listener, which
        // still receives the event below.
        assertFalse(manager.enableInputReceiver(event -> false));

        // The receiver is taken before disabling so events can still be aimed at it afterwards.
        Object receiver = ReflectionHelpers.getField(manager, "inputReceiver");
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        dispatcher.dispatch(receiver, down);
        assertEquals(List.of(down), seen);

        manager.disableInputReceiver();
        assertFalse(ServiceHelper.getInstance().isMonitoring(NAME));
        // A copy of the event sent after disabling is dropped, since the monitor's handle is no
        // longer live.
        dispatcher.dispatch(receiver, MotionEvent.obtain(down));
        assertEquals(1, seen.size());
        assertTrue(manager.enableInputReceiver(event -> false));
        // Only the new monitor's handle is live, which shows disabling disposed the old one.
        assertEquals(1, dispatcher.live.size());
        // the replaced receiver is disposed with its channel
        assertNull(ReflectionHelpers.getField(receiver, "mInputChannel"));
    }
}
