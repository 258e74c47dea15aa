package com.coloros.exsystemservice.exservice;

import android.hardware.input.InputManagerGlobal;
import android.view.IInputMonitorHost;
import android.view.InputChannel;
import android.view.InputEvent;
import android.view.InputMonitor;
import android.view.SurfaceControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.Set;

/**
 * Host behaviour Robolectric lacks (its input manager hands out no gesture monitor): each monitor's
 * input channel has a made-up native handle of its own, which the platform's channel code
 * duplicates; the input dispatcher sends to it until the monitor's host is disposed.
 */
public class GestureMonitorShadows {
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Monitors extends ShadowInputManagerGlobal {
        /** Handles of the monitors not yet disposed. */
        final Set<Long> live = new HashSet<>();
        private long lastHandle;

        @Implementation
        protected InputMonitor monitorGestureInput(String name, int displayId) {
            long handle = ++lastHandle;
            InputChannel channel = new InputChannel();
            ReflectionHelpers.callInstanceMethod(channel, "setNativeInputChannel", ClassParameter.from(long.class, handle));
            live.add(handle);
            return new InputMonitor(channel, new IInputMonitorHost.Default() {
                @Override
                public void dispose() {
                    live.remove(handle);
                }
            }, new SurfaceControl());
        }

        /** The input dispatcher: hands event to a receiver whose channel is a live monitor's. */
        void dispatch(Object receiver, InputEvent event) {
            InputChannel channel = ReflectionHelpers.getField(receiver, "mInputChannel");
            if (live.contains((Long) ReflectionHelpers.getField(channel, "mPtr"))) {
                ReflectionHelpers.callInstanceMethod(receiver, "dispatchInputEvent",
                        ClassParameter.from(int.class, 1), ClassParameter.from(InputEvent.class, event));
            }
        }
    }

    @Implements(InputChannel.class)
    public static class Channels {
        @Implementation
        protected long nativeDup(long channel) {
            return channel;
        }
    }
}
