/*
 * Reflectively calls the static no-argument updateConfig on android.os.OplusManager and returns
 * its Integer result; -1 means the class or method is missing, the call threw, or the result was
 * null or not an Integer.
 */
package com.coloros.exsystemservice.additional;

import android.util.Log;

import java.lang.reflect.Method;

public class OplusManagerHelper {
    private static final String TAG = "OplusManagerHelper";

    public static int getConfigVersion() {
        try {
            Class<?> clazz = Class.forName("android.os.OplusManager");
            Method method = clazz.getMethod("updateConfig", new Class[0]);
            Object result = method.invoke(null, new Object[0]);
            if (result != null) {
                return ((Integer) result).intValue();
            }
            return -1;
        } catch (Exception e) {
            Log.i(TAG, "OplusManager updateConfig" + e.getMessage());
            return -1;
        }
    }
}
