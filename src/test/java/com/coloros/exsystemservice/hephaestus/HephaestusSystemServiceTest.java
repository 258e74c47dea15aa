/*
 * Queries the relay published as hephaestus_app_data_service and checks that it forwards to the
 * binder published as hephaestus_install only for the system caller. The installer registered here
 * answers with the string's length, so com.example gives 11; a caller with uid 10050 gets -1
 * instead.
 */
package com.coloros.exsystemservice.hephaestus;

import static org.junit.Assert.assertEquals;

import android.os.ServiceManager;

import com.oppo.hephaestus.IHephaestus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The Hephaestus relay through its published binder; the installer is a plain stand-in here. */
@RunWith(RobolectricTestRunner.class)
public class HephaestusSystemServiceTest {
    private static IHephaestus relay() {
        return IHephaestus.Stub.asInterface(ServiceManager.getService("hephaestus_app_data_service"));
    }

    private static void publishInstaller() {
        ServiceManager.addService("hephaestus_install", new IHephaestus.Stub() {
            @Override
            public int query(String str) {
                return str.length();
            }
        });
    }

    @Test
    public void systemCallerGetsInstallersAnswer() throws Exception {
        publishInstaller();
        // 1000 is the Android system uid.
        ShadowBinder.setCallingUid(1000);
        assertEquals(11, relay().query("com.example"));
    }

    @Test
    public void otherCallerGetsMinusOne() throws Exception {
        publishInstaller();
        ShadowBinder.setCallingUid(10050);
        assertEquals(-1, relay().query("com.example"));
    }
}
