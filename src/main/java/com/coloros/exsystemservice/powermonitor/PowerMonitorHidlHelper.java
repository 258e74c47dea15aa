/*
 * Keeps a static, lazily connected handle to an IRpmh HIDL service found through reflection, and
 * uses it to fetch text for a given path. initService calls getService and links a death
 * recipient; when the service dies, that recipient unlinks and clears the handle, so the next
 * request reconnects. requestProcInfo implements the service's callback interface with a dynamic
 * proxy that forwards each result to a BiConsumer. getProcInfo relies on that callback firing
 * during the call, storing the data in a shared static field that it then returns;
 * getProcInfoParts splits that text on commas.
 */
package com.coloros.exsystemservice.powermonitor;

import android.os.IHwBinder;
import android.util.Log;
import android.util.Slog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

public class PowerMonitorHidlHelper {
    /**
     * Cached service handle shared by all static methods; null means not connected yet or lost,
     * and initService then tries again.
     */
    private static Object hidlService = null;
    /**
     * Written by the callback during getProcInfo and read right after it; because it is static,
     * all callers share it.
     */
    private static String procInfoResult = null;
    /**
     * The same instance is passed to both linkToDeath and unlinkToDeath, so the unlink removes
     * exactly the recipient that was registered.
     */
    private static ServiceDeathRecipient deathRecipient = new ServiceDeathRecipient();
    static boolean debugEnabled = false;

    private static class ServiceDeathRecipient implements IHwBinder.DeathRecipient {
        private ServiceDeathRecipient() {
        }

        /**
         * Runs when the linked service dies. The finally block clears the cached handle even if
         * unlinking throws, so the next initService reconnects.
         */
        @Override
        public void serviceDied(long cookie) {
            Log.d("PowerMonitorHidlHelper", "PowerMonitor serviceDied! cookie = " + cookie);
            if (PowerMonitorHidlHelper.hidlService != null)
                try {
                    Class<? extends Object> clazz = Class.forName("vendor.oplus.hardware.rpmh.V1_0.IRpmh");
                    Method method = clazz.getMethod("unlinkToDeath", new Class[]{IHwBinder.DeathRecipient.class});
                    method.invoke(PowerMonitorHidlHelper.hidlService, new Object[]{PowerMonitorHidlHelper.deathRecipient});
                } catch (Exception exception) {
                    Log.e("PowerMonitorHidlHelper", "serviceDied exception caught " + exception.getMessage());
                } finally {
                    PowerMonitorHidlHelper.hidlService = null;
                }
        }
    }

    private static void initService() {
        if (hidlService == null) {
            try {
                Class<? extends Object> clazz = Class.forName("vendor.oplus.hardware.rpmh.V1_0.IRpmh");
                Method method1 = clazz.getMethod("getService", new Class[0]);
                // getService is static, so the receiver passed here is ignored.
                hidlService = method1.invoke(clazz, new Object[0]);
                if (hidlService != null) {
                    Method method2 = clazz.getMethod("linkToDeath", new Class[]{IHwBinder.DeathRecipient.class, long.class});
                    // Reflection widens the boxed 0 to the long cookie parameter; serviceDied logs
                    // this cookie.
                    method2.invoke(hidlService, new Object[]{deathRecipient, Integer.valueOf(0)});
                }
            } catch (Exception exception) {
                Log.e("PowerMonitorHidlHelper", "getService exception caught " + exception.getMessage());
                // Also reached when linkToDeath fails after getService succeeded, so such a handle
                // is discarded instead of kept without a death link.
                hidlService = null;
            }
        }
    }

    /**
     * Makes a connection attempt as a side effect, then reports whether a handle is now cached.
     */
    public static boolean isServiceAvailable() {
        boolean bool = false;
        initService();
        if (hidlService != null)
            bool = true;
        return bool;
    }

    private static class ProcInfoCallbackHandler implements InvocationHandler {
        private BiConsumer<Integer, String> callback = null;

        ProcInfoCallbackHandler(BiConsumer<Integer, String> callback) {
            this.callback = callback;
        }

        /**
         * Treats every call on the proxy as the callback, taking argument 0 as the Integer and
         * argument 1 as the String, and returns null as the void result.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            this.callback.accept((Integer)args[0], (String)args[1]);
            return null;
        }
    }

    public static void requestProcInfo(final String path, BiConsumer<Integer, String> biConsumer) {
        initService();
        try {
            if (hidlService != null) {
                Class<?> cls1 = Class.forName("vendor.oplus.hardware.rpmh.V1_0.IRpmh");
                // The $ names the nested callback interface; its class loader is the one the proxy
                // is defined in.
                Class<?> cls2 = Class.forName("vendor.oplus.hardware.rpmh.V1_0.IRpmh$getProcInfoCallback");
                ClassLoader classLoader = cls2.getClassLoader();
                if (cls2 != null && classLoader != null) {
                    Method method = cls1.getMethod("getProcInfo", new Class[]{String.class, cls2});
                    method.setAccessible(true);
                    // The HIDL callback interface is implemented through a dynamic proxy
                    Object objProxy = Proxy.newProxyInstance(classLoader, new Class[]{cls2}, new ProcInfoCallbackHandler(biConsumer));
                    // A failure in the service call or in the callback is wrapped in an exception
                    // that the catch below only logs, so callers get no failure signal.
                    method.invoke(hidlService,path,objProxy);
                }
            }
        } catch (Exception exception) {
            Log.e("PowerMonitorHidlHelper", "getProcInfo exception caught " + exception.getMessage());
        }
    }

    public static String getProcInfo(String path) {
        procInfoResult = null;
        // Returns only what the callback stored before requestProcInfo returned; if the service is
        // unavailable, fails, or calls back later, the result is null.
        requestProcInfo(path,((uid, data) -> onProcInfoResult(path, uid, data)));
        return procInfoResult;
    }

    private static void onProcInfoResult(String path, Integer uid, String data) {
        // Null data is ignored, so the result keeps its previous value; if the callback fires more
        // than once, the last non-null data wins.
        if (data != null) {
            if (debugEnabled) {
                Slog.d("PowerMonitorHidlHelper", "getProcInfoResult  path = " + path + "data = " + data);
            }
            procInfoResult = data;
        }
    }

    public static String[] getProcInfoParts(String path) {
        String[] parts;
        try {
            String info = getProcInfo(path);
            if (info != null) {
                // split drops trailing empty fields, so "a,,b," gives ["a", "", "b"].
                parts = info.split(",");
            } else {
                parts = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            parts = null;
        }
        return parts;
    }

    public static String stripLineBreaks(String str) {
        String result;
        if (str != null) {
            // Trims outer whitespace, then removes any CR or LF left inside: " a\nb \r\n" becomes
            // "a\nb" and then "ab".
            result = str.trim().replaceAll("\r|\n", "");
        } else {
            result = str;
        }
        return result;
    }
}
