package com.coloros.exsystemservice.exservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The gesture input monitor: events reach the listener while monitored; disabling ends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GestureMonitorShadows.Monitors.class, GestureMonitorShadows.Channels.class})
public class OplusExManagerTest {
    private static final String NAME = "OppoExInputReceiver";

    @Test
    public void monitorDeliversGesturesUntilDisabled() {
        OplusExManager manager = OplusExManager.getInstance();
        manager.start(RuntimeEnvironment.getApplication());
        List<InputEvent> seen = new ArrayList<>();
        assertTrue(manager.enableInputReceiver(seen::add));
        assertTrue(ServiceHelper.getInstance().isMonitoring(NAME));
        assertFalse(manager.enableInputReceiver(event -> false));

        // The input dispatcher's native side hands an event to the receiver.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(manager, "inputReceiver"),
                "dispatchInputEvent", ClassParameter.from(int.class, 1), ClassParameter.from(InputEvent.class, down));
        assertEquals(List.of(down), seen);

        manager.disableInputReceiver();
        assertFalse(ServiceHelper.getInstance().isMonitoring(NAME));
        assertTrue(manager.enableInputReceiver(event -> false));
    }
}
