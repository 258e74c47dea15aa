package com.oppo.hephaestus;

import static com.coloros.exsystemservice.InProcessBinders.implementation;
import static com.coloros.exsystemservice.InProcessBinders.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.doReturn;

import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IHephaestusTest {

    @Test
    public void queryThroughProxyReturnsTheAnswer() throws RemoteException {
        IHephaestus.Stub service = implementation(IHephaestus.Stub.class);
        doReturn(42).when(service).query("ping");
        assertSame(service, IHephaestus.Stub.asInterface(service));
        assertEquals(42, IHephaestus.Stub.asInterface(remote(service)).query("ping"));
    }
}
