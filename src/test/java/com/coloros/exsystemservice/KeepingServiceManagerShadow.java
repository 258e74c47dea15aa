package com.coloros.exsystemservice;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host behaviour: Robolectric's ServiceManager drops added services; this one keeps them, so
 * {@code ServiceManager.getService(name)} returns what the app published.
 */
@Implements(ServiceManager.class)
public class KeepingServiceManagerShadow extends ShadowServiceManager {
    private static final Map<String, IBinder> ADDED = new LinkedHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        synchronized (ADDED) {
            ADDED.put(name, service);
        }
    }

    @Implementation
    protected static IBinder getService(String name) {
        synchronized (ADDED) {
            IBinder added = ADDED.get(name);
            if (added != null) {
                return added;
            }
        }
        return ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return getService(name);
    }

    /** The names of the services added, in the order they were added. */
    public static String[] addedNames() {
        synchronized (ADDED) {
            return ADDED.keySet().toArray(new String[0]);
        }
    }

    @Resetter
    public static void resetAdded() {
        synchronized (ADDED) {
            ADDED.clear();
        }
    }
}
