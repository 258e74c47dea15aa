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
    private Class<? extends Object> powerManagerClass = null;
    private ConnectivityManager connectivityManager = null;
    private Class<? extends Object> connectivityManagerClass = null;

    public PowerManagerHelper(Context paramContext) {
        this.context = paramContext;
    }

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
        long l = 0L;
        try {
            PowerManager powerManager = getPowerManager();
            Method method = this.powerManagerClass.getMethod("getFrameworksBlockedTime", new Class[0]);
            if (powerManager != null && method != null) {
                l = ((Long)method.invoke(powerManager, new Object[0])).longValue();
            } else {
                l = 0L;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getFrameworksBlockedTimeReflect failed.", exception);
        }
        return l;
    }

    public Map<String, Long> getTopAppBlocked(int paramInt) {
        Map<String, Long> map;
        try {
            PowerManager powerManager = getPowerManager();
            Method method = this.powerManagerClass.getMethod("getTopAppBlocked", new Class[] { int.class });
            if (powerManager != null && method != null) {
                map = (Map<String, Long>)method.invoke(powerManager, new Object[] {
                        Integer.valueOf(paramInt)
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
        String str;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Method method = this.connectivityManagerClass.getMethod("getTelephonyPowerState", new Class[0]);
            if (connectivityManager != null && method != null) {
                str = (String)method.invoke(connectivityManager, new Object[0]);
            } else {
                str = null;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getTelephonyPowerStateReflect failed.", exception);
            str = null;
        }
        return str;
    }

    public double getTelephonyPowerLost() {
        double d = 0.0D;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Method method = this.connectivityManagerClass.getMethod("getTelephonyPowerLost", new Class[0]);
            if (connectivityManager != null && method != null) {
                d = ((Double)method.invoke(connectivityManager, new Object[0])).doubleValue();
            } else {
                d = 0.0D;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "getTelephonyPowerLostReflect failed.", exception);
            d = 0.0D;
        }
        return d;
    }

    public boolean isAlreadyUpdated() {
        boolean bool = false;
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            Method method = this.connectivityManagerClass.getMethod("isAlreadyUpdated", new Class[0]);
            if (connectivityManager != null && method != null) {
                bool = ((Boolean)method.invoke(connectivityManager, new Object[0])).booleanValue();
            } else {
                bool = false;
            }
        } catch (Exception exception) {
            Slog.e("PowerManagerHelper", "isAlreadyUpdatedReflect failed.", exception);
        }
        return bool;
    }
}
