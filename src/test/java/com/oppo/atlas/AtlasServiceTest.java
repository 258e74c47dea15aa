package com.oppo.atlas;

import static com.coloros.exsystemservice.InProcessBinders.call;
import static com.coloros.exsystemservice.InProcessBinders.implementation;
import static com.coloros.exsystemservice.InProcessBinders.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.verify;

import android.os.IBinder;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtlasServiceTest {

    @Test
    public void callsThroughProxyReachTheServiceAndCallbacks() throws RemoteException {
        AtlasService.Stub service = implementation(AtlasService.Stub.class);
        AtlasServiceCallback.Stub callback = implementation(AtlasServiceCallback.Stub.class);
        AtlasAudioCallback.Stub audio = implementation(AtlasAudioCallback.Stub.class);
        doReturn("on").when(service).getProperty("mode");
        assertSame(service, AtlasService.Stub.asInterface(service));
        AtlasService proxy = AtlasService.Stub.asInterface(remote(service));

        proxy.setProperty(7, "on");
        verify(service).setProperty(7, "on");
        proxy.removeProperty("mode");
        verify(service).removeProperty("mode");
        assertEquals("on", proxy.getProperty("mode"));
        proxy.registerCallback(callback);
        verify(service).registerCallback(callback);
        proxy.unregisterCallback(callback);
        verify(service).unregisterCallback(callback);
        proxy.registerAudioCallback(audio);
        verify(service).registerAudioCallback(audio);
        proxy.unregisterAudioCallback(audio);
        verify(service).unregisterAudioCallback(audio);

        AtlasServiceCallback.Stub.asInterface(remote(callback)).onPropertyChanged(3, "x");
        verify(callback).onPropertyChanged(3, "x");
        AtlasAudioCallback audioProxy = AtlasAudioCallback.Stub.asInterface(remote(audio));
        audioProxy.onVolumeChanged(1, 5);
        verify(audio).onVolumeChanged(1, 5);
        audioProxy.onDeviceChanged(2, 6);
        verify(audio).onDeviceChanged(2, 6);
        audioProxy.onModeChanged(3);
        verify(audio).onModeChanged(3);
    }

    @Test
    public void mmServiceAnswersTheSameCodesUnderItsDescriptor() throws RemoteException {
        MMAtlasService.Stub service = implementation(MMAtlasService.Stub.class);
        AtlasServiceCallback.Stub callback = implementation(AtlasServiceCallback.Stub.class);
        AtlasAudioCallback.Stub audio = implementation(AtlasAudioCallback.Stub.class);
        doReturn("on").when(service).getProperty("mode");
        IBinder binder = remote(service);
        String descriptor = "com.oppo.atlas.IOppoMMAtlasService";

        call(binder, descriptor, 1, 7, "on");
        verify(service).setProperty(7, "on");
        call(binder, descriptor, 2, "mode");
        verify(service).removeProperty("mode");
        assertEquals("on", call(binder, descriptor, 3, "mode").readString());
        call(binder, descriptor, 4, callback);
        verify(service).registerCallback(callback);
        call(binder, descriptor, 5, callback);
        verify(service).unregisterCallback(callback);
        call(binder, descriptor, 6, audio);
        verify(service).registerAudioCallback(audio);
        call(binder, descriptor, 7, audio);
        verify(service).unregisterAudioCallback(audio);
    }
}
