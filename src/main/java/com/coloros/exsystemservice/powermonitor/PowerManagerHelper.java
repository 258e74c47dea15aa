/*
 * Reads power and telephony figures by calling methods looked up by name through reflection on the
 * PowerManager and ConnectivityManager system services. Two lazy getters fetch each service from
 * the Context and load its Class object into fields that the public methods then use, so each
 * public method calls its getter before touching the class field. Each public method looks up its
 * target method and invokes it on the cached service. On any exception it logs and returns a
 * default of 0, null or false.
 */
package com.coloros.exsystemservice.powermonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.util.Slog;

import java.lang.reflect.Method;
import java.util.Map;

public class PowerManagerHelper {
    private Context context = null;
    private PowerManager powerManager = null;
    /**
     * Set only by getPowerManager; if the class lookup fails it stays null, so the later getMethod
     * calls throw and fall into the callers' catch blocks.
     */
    private Class<? extends Object> powerManagerClass = null;
    private ConnectivityManager connectivityManager = null;
    private Class<? extends Object> connectivityManagerClass = null;

    public PowerManagerHelper(Context context) {
        this.context = context;
    }

    /**
     * Caches the service on the first call that gets one; if getSystemService returns null the
     * field stays null, and the next call retries both the service lookup and the class load.
     */
    private PowerManager getPowerManager() {
        if (this.powerManager == null) {
            this.powerManager = (PowerManager)this.context.getSystemService("power");
            try {
                this.powerManagerClass = Class.forName("android.os.PowerManager");
            } catch (ClassNotFoundException classNotFoundException) {
                Slog.e("PowerManagerHelper", "getPowerManager load PowerManager class failed", classNotFoundException);
            }
        }
        return this.powerManager;
    }

    /**
     * Same pattern as getPowerManager, for the connectivity service; the Class object is loaded
     * only on a call that finds the field null.
     */
    private ConnectivityManager getConnectivityManager() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager)this.context.getSystemService("connectivity");
            try {
                this.connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
            } catch (ClassNotFoundException classNotFoundException) {
                Slog.e("PowerManagerHelper", "getPowerManager load ConnectivityManager class failed", classNotFoundException);
            }
        }
        return this.connectivityManager;
    }

    public long getFrameworksBlockedTime() {
        long blockedTime = 0L;
        try {
            // This has to run before the next line, because it is what fills powerManagerClass on
            // first use.
            PowerManager powerManager = getPowerManager();
            Method method = this.powerManagerClass.getMethod("getFrameworksBlockedTime", new Class[0]);
            if (powerManager != null && method != null) {
                // A null result fails the unboxing with an exception; the catch then logs it and
                // blockedTime keeps its initial 0.
                blockedTime = ((Long)method.invoke(powerManager, new Object[0])).longValue();
            } else {
                blockedTime = 0L;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getFrameworksBlockedTimeReflect failed.", exception);
        }
        return blockedTime;
    }

    /**
     * Passes count through as the boxed int argument and returns the map as the invoked method
     * gave it, or null when the service is missing or any step throws.
     */
    public Map<String, Long> getTopAppBlocked(int count) {
        Map<String, Long> map;
        try {
            PowerManager powerManager = getPowerManager();
            Method method = this.powerManagerClass.getMethod("getTopAppBlocked", new Class[] { int.class });
            if (powerManager != null && method != null) {
                // The cast is unchecked, so key and value types are not verified here; a wrong
                // element type only shows up when a caller reads an entry.
                map = (Map<String, Long>)method.invoke(powerManager, new Object[] {
                        Integer.valueOf(count)
                    });
            } else {
                map = null;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getTopAppBlockedReflect failed.", exception);
            map = null;
        }
        return map;
    }

    public String getTelephonyPowerState() {
        String powerState;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            // getConnectivityManager on the line above must already have run, since it sets
            // connectivityManagerClass on first use.
            Method method = this.connectivityManagerClass.getMethod("getTelephonyPowerState", new Class[0]);
            if (connectivityManager != null && method != null) {
                powerState = (String)method.invoke(connectivityManager, new Object[0]);
            } else {
                powerState = null;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getTelephonyPowerStateReflect failed.", exception);
            powerState = null;
        }
        return powerState;
    }

    public double getTelephonyPowerLost() {
        double powerLost = 0.0D;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Method method = this.connectivityManagerClass.getMethod("getTelephonyPowerLost", new Class[0]);
            if (connectivityManager != null && method != null) {
                // The result must be a Double; a null or other type throws, and the catch returns
                // 0.0.
                powerLost = ((Double)method.invoke(connectivityManager, new Object[0])).doubleValue();
            } else {
                powerLost = 0.0D;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getTelephonyPowerLostReflect failed.", exception);
            powerLost = 0.0D;
        }
        return powerLost;
    }

    public boolean isAlreadyUpdated() {
        boolean updated = false;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Method method = this.connectivityManagerClass.getMethod("isAlreadyUpdated", new Class[0]);
            if (connectivityManager != null && method != null) {
                // Any failure, including a null result from the invoked method, leaves the answer
                // false.
                updated = ((Boolean)method.invoke(connectivityManager, new Object[0])).booleanValue();
            } else {
                updated = false;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "isAlreadyUpdatedReflect failed.", exception);
        }
        return updated;
    }
}
