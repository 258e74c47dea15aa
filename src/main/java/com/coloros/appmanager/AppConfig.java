package com.coloros.appmanager;

import android.net.Uri;

/**
 * The settings provider's table and the reconnect back-off of the bound services. The back-off
 * values start at these defaults and are replaced by the config that AppManagerConfigParser loads.
 */
public class AppConfig {
    public static final Uri uri = Uri.parse("content://com.coloros.appmanager.provider.db/settings_table");

    // delay before the first reconnect, in ms
    public static long serviceRestartDuration = 1000L;
    // longest reconnect delay, in ms
    public static long maxServiceRestartDuration = 30 * 60 * 1000L;
    // a service connected at least this long (ms) before dying starts the back-off again
    public static long serviceResetRunDuration = 60 * 1000L;
    // each quick death multiplies the reconnect delay by this
    public static int serviceRestartDurationFactor = 4;
}
