package com.coloros.exsystemservice.engineer.dci;

import android.os.SystemProperties;

import java.util.Locale;

/**
 * The device's region code, read from the platform's region property on each call, in lower case
 * (for example "cn"); empty when the property is not set.
 */
public class DeviceRegionConfig {
    private static final DeviceRegionConfig INSTANCE = new DeviceRegionConfig();

    public static DeviceRegionConfig getInstance() {
        return INSTANCE;
    }

    public String getRegion() {
        return SystemProperties.get("ro.vendor.oplus.regionmark", "").toLowerCase(Locale.ROOT);
    }
}
