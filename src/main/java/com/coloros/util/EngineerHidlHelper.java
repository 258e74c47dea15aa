/*
 * Wraps a vendor engineer HIDL service, reached only through reflection, in static methods that
 * read and write secrecy config, engineer data records, product-line test results, partition
 * write-protect state and battery config. Every public method first calls connectService, which
 * fetches the service once and caches it in the shared static field. It also links a death
 * recipient that clears that field, so the next call reconnects. Byte payloads cross the interface
 * as ArrayList<Byte> and are converted to and from byte[] here. Failures are logged and turned
 * into null, false or -1 rather than thrown.
 */
package com.coloros.util;

import android.os.IHwBinder;
import android.util.Log;
import android.util.Slog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EngineerHidlHelper {
    /**
     * Cached service proxy shared by all methods; null means not yet connected, a failed
     * connection, or a dead service.
     */
    private static Object service;
    /**
     * A single recipient instance is kept so the same object is passed to both linkToDeath and
     * unlinkToDeath.
     */
    private static EngineerDeathRecipient deathRecipient = new EngineerDeathRecipient();

    /**
     * Lazily obtains the service and does nothing while a proxy is cached. On any reflection or
     * binder failure the field is reset to null, so callers just see no service and the next call
     * retries.
     */
    private static void connectService() {
        if (service == null) {
            try {
                Class<?> serviceClass = Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer");
                // getService is static, so the receiver given to invoke is ignored; the result is
                // null-checked before linking.
                service = serviceClass.getMethod("getService").invoke(serviceClass);
                if (service != null) {
                    // Cookie 0 is the value serviceDied later logs.
                    serviceClass.getMethod("linkToDeath", IHwBinder.DeathRecipient.class, long.class).invoke(service, deathRecipient, 0L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                service = null;
            }
        }
    }

    /**
     * Unboxes the list into a new array of the same length. A null or empty list yields null, not
     * an empty array, so callers see empty data and a failed call the same way.
     */
    private static byte[] toByteArray(List<Byte> src) {
        if (src != null && src.size() != 0) {
            byte[] dst = new byte[src.size()];
            for (int i = 0; i < src.size(); i++) {
                dst[i] = src.get(i);
            }
            return dst;
        }
        return null;
    }

    /**
     * Boxes the array into a list in order; null or empty input yields null, which callers then
     * pass on to the service as-is.
     */
    private static ArrayList<Byte> toByteList(byte[] src) {
        if (src != null && src.length != 0) {
            ArrayList<Byte> dst = new ArrayList<>();
            for (int i = 0; i < src.length; i++) {
                dst.add(i, src[i]);
            }
            return dst;
        }
        return null;
    }

    /**
     * Unboxes the list and decodes it as a NUL-terminated string; a null or empty list gives null.
     */
    private static String bytesListToString(ArrayList<Byte> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return decodeCString(bytes);
    }

    /**
     * Decodes UTF-8 up to the first NUL or the array end. For bytes {'A','B',0,'C'} n stops at 2
     * and the result is "AB"; a leading NUL gives an empty string, not null.
     */
    private static String decodeCString(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        int len = bytes.length;
        int n = 0;
        while (n < len && bytes[n] != 0) { // stop at the first NUL byte
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Called by the binder layer when the service process dies.
     */
    private static class EngineerDeathRecipient implements IHwBinder.DeathRecipient {
        @Override
        public void serviceDied(long cookie) {
            Log.d("EngineerHidlHelper", "engineer serviceDied! cookie = " + cookie);
            // Nothing to unlink if the proxy was already cleared.
            if (service == null) {
                return;
            }
            try {
                Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                     .getMethod("unlinkToDeath", IHwBinder.DeathRecipient.class)
                     .invoke(service, deathRecipient);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing in finally drops the stale proxy even if unlinking throws, so the next
                // public call reconnects.
                service = null;
            }
        }
    }

    /**
     * Returns the service's secrecy config bytes, or null when the service is unavailable, the
     * call throws, or the config is empty.
     */
    public static byte[] readSecrecyConfig() {
        connectService();
        try {
            if (service != null) {
                @SuppressWarnings("unchecked")
                List<Byte> data = (ArrayList<Byte>) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                                             .getMethod("loadSecrecyConfig")
                                                             .invoke(service);
                return toByteArray(data);
            }
        } catch (Exception e) {
            Log.e("EngineerHidlHelper", "loadSecrecyConfig exception caught " + e.getMessage());
        }
        return null;
    }

    /**
     * Asks the service to save the secrecy config for the given path; false when the service is
     * unavailable or the call throws.
     */
    public static boolean saveSecrecyConfig(String path) {
        connectService();
        try {
            if (service != null) {
                return (boolean) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                      .getMethod("saveSecrecyConfig", String.class)
                                      .invoke(service, path);
            }
        } catch (Exception e) {
            Log.e("EngineerHidlHelper", "saveSecrecyConfig exception caught " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads the fixed record 100001 through readEngineerData and returns it as text cut at the
     * first NUL, or null on failure or empty data.
     */
    public static String readEngineerInfo() {
        connectService();
        try {
            if (service != null) {
                @SuppressWarnings("unchecked")
                ArrayList<Byte> info = (ArrayList<Byte>) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                                                   .getMethod("readEngineerData", int.class)
                                                                   .invoke(service, 100001);
                return bytesListToString(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw bytes of the record at index, or null on failure or empty data.
     */
    public static byte[] readEngineerData(int index) {
        connectService();
        try {
            if (service != null) {
                @SuppressWarnings("unchecked")
                List<Byte> data = (ArrayList<Byte>) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                                             .getMethod("readEngineerData", int.class)
                                                             .invoke(service, index);
                return toByteArray(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * data is boxed first, so a null or empty array reaches the service as null; length is passed
     * through separately from data.
     */
    public static boolean saveEngineerData(int index, byte[] data, int length) {
        connectService();
        try {
            if (service != null) {
                return (boolean) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                      .getMethod("saveEngineerData", int.class, ArrayList.class, int.class)
                                      .invoke(service, index, toByteList(data), length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the product-line test result bytes, or null on failure or empty data.
     */
    public static byte[] getProductLineTestResult() {
        connectService();
        try {
            if (service != null) {
                @SuppressWarnings("unchecked")
                List<Byte> result = (ArrayList<Byte>) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                                               .getMethod("getProductLineTestResult")
                                                               .invoke(service);
                return toByteArray(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards result and flag unchanged; false if the service is unavailable or the call throws.
     */
    public static boolean setProductLineTestResult(int result, int flag) {
        connectService();
        try {
            if (service != null) {
                return (boolean) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                      .getMethod("setProductLineTestResult", int.class, int.class)
                                      .invoke(service, result, flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * false is also returned when the service cannot be reached, so false alone does not mean
     * protection is off.
     */
    public static boolean isPartitionWriteProtected() {
        connectService();
        try {
            if (service != null) {
                return (boolean) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                      .getMethod("getPartionWriteProtectState")
                                      .invoke(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the service's boolean answer for the requested state, or false on failure.
     */
    public static boolean setPartitionWriteProtectState(boolean enable) {
        connectService();
        try {
            if (service != null) {
                return (boolean) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                      .getMethod("setPartionWriteProtectState", boolean.class)
                                      .invoke(service, enable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the config bytes for the given battery and config index, or null; errors go to the
     * system log through Slog.
     */
    public static byte[] getBadBatteryConfig(int batteryId, int configIndex) {
        connectService();
        try {
            if (service != null) {
                @SuppressWarnings("unchecked")
                List<Byte> config = (ArrayList<Byte>) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                                               .getMethod("getBadBatteryConfig", int.class, int.class)
                                                               .invoke(service, batteryId, configIndex);
                return toByteArray(config);
            }
        } catch (Exception e) {
            Slog.e("EngineerHidlHelper", "getBadBatteryConfig exception caught " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the service's int status; -1 means the service was unreachable or the reflective
     * call threw.
     */
    public static int setBatteryConfig(int batteryId, int configIndex, byte[] configData) {
        connectService();
        try {
            if (service != null) {
                return (int) Class.forName("vendor.oplus.hardware.engineer.V1_0.IEngineer")
                                   .getMethod(
                                       "setBatteryBatteryConfig",
                                       new Class[] {int.class, int.class, ArrayList.class})
                                   .invoke(service, batteryId, configIndex, toByteList(configData));
            }
        } catch (Exception e) {
            Slog.e("EngineerHidlHelper", "setBatteryBatteryConfig exception caught " + e.getMessage());
        }
        return -1;
    }
}
