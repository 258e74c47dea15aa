package com.coloros.exsystemservice.exservice;

import android.hardware.input.InputManagerGlobal;
import android.view.IInputMonitorHost;
import android.view.InputChannel;
import android.view.InputMonitor;
import android.view.SurfaceControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host behaviour Robolectric lacks (its input manager hands out no gesture monitor): a monitor
 * whose input channel has a made-up native handle, which the platform's channel code duplicates.
 */
public class GestureMonitorShadows {
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Monitors extends ShadowInputManagerGlobal {
        @Implementation
        protected InputMonitor monitorGestureInput(String name, int displayId) {
            InputChannel channel = new InputChannel();
            ReflectionHelpers.callInstanceMethod(channel, "setNativeInputChannel",
                    ClassParameter.from(long.class, 1L + displayId));
            return new InputMonitor(channel, new IInputMonitorHost.Default(), new SurfaceControl());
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
