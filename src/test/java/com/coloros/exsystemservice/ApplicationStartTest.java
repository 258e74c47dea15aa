/*
 * Starts the app under Robolectric and checks that each expected service name resolves through
 * ServiceManager, first printing every name the app added, in order.
 */
package com.coloros.exsystemservice;

import static org.junit.Assert.assertNotNull;

import android.os.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts its services and publishes their binders; prints the names it published. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    /**
     * Names the app must publish; a null binder for any of them fails with that name as the
     * message.
     */
    static final String[] PUBLISHED = {
            "hephaestus_app_data_service",
            "athenaservice",
            "usage",
            "luckymoney",
            "oplus_power_monitor",
            "OPPO",
            "anti_root_dialog",
            "oppo_app_data_service",
            "engineer_shell",
    };

    @Test
    public void startPublishesEveryService() {
        System.out.println("Published services: " + String.join(", ", KeepingServiceManagerShadow.addedNames()));
        for (String name : PUBLISHED) {
            assertNotNull(name, ServiceManager.getService(name));
        }
    }
}
