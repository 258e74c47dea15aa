/*
 * Reads Android system properties through a compat wrapper that may refuse the call on unsupported
 * API levels, returning the caller's default in that case, and keeps the OTA version after the
 * first non-empty read.
 */
package com.oplus.statistics.device;

import android.text.TextUtils;
import android.util.Log;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class DeviceUtil {
  private static final String TAG = "DeviceUtil";
    /**
     * Cached only once non-empty; an empty read leaves it empty, so the next getOtaVersion call
     * queries the property again.
     */
    private static String otaVersion = "";

  public static String getOtaVersion() {
      if (TextUtils.isEmpty(otaVersion)) {
          otaVersion = getSystemProperty("ro.build.version.ota", "");
      }
      return otaVersion;
  }

  public static String getSystemProperty(String key, String defaultValue) {
      try {
          return SystemPropertiesNative.get(key, defaultValue);
      } catch (UnSupportedApiVersionException e) {
          Log.d(TAG, "getSystemProperties exception " + e.toString());
      }
      return defaultValue;
  }
}
