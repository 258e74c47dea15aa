/*
 * Checks the screenshot AIDL interfaces across a real proxy. asInterface on the stub itself
 * returns the same object. asInterface on remote(service) gives a distinct proxy, whose calls must
 * reach the stubbed service with their arguments, including a null callback and a null bundle. The
 * callback interface is checked the same way.
 */
package com.calvofen.screenshot;

import static com.coloros.exsystemservice.InProcessBinders.implementation;
import static com.coloros.exsystemservice.InProcessBinders.remote;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;

import android.os.Bundle;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorScreenshotTest {

    @Test
    public void callsThroughProxyReachTheService() throws RemoteException {
        ColorScreenshot.Stub service = implementation(ColorScreenshot.Stub.class);
        ColorScreenshotCallback.Stub callback = implementation(ColorScreenshotCallback.Stub.class);
        doReturn(true).when(service).isCapturing();
        // For a local binder, asInterface hands back the stub itself without building a proxy.
        assertSame(service, ColorScreenshot.Stub.asInterface(service));
        // remote(service) makes asInterface return a proxy instead, as assertNotSame checks.
        ColorScreenshot proxy = ColorScreenshot.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);

        // One-way calls hand the service no reply parcel.
        proxy.registerCallback(callback);
        verify(service).registerCallback(callback);
        Bundle params = new Bundle();
        params.putString("mode", "long");
        proxy.startCapture(callback, params);
        // The Bundle crosses as a parcel, so it is matched by its content, while the callback is
        // matched by identity.
        verify(service).startCapture(same(callback),
                argThat(sent -> "long".equals(sent.getString("mode"))));
        proxy.startCapture(null, null);
        // Nulls must arrive as nulls, not as empty objects.
        verify(service).startCapture(isNull(), isNull());
        proxy.stopCapture();
        verify(service).stopCapture();
        // A two-way call: the true stubbed on the service must come back through the reply parcel.
        assertTrue(proxy.isCapturing());

        ColorScreenshotCallback.Stub.asInterface(remote(callback)).onScreenshotTaken();
        verify(callback).onScreenshotTaken();
    }
}
