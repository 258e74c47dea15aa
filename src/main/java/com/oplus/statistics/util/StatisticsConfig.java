/*
 * Reports whether statistics are supported by delegating to PermissionUtil, and holds one string
 * decoded from a Base64 literal as UTF-8 when the class is first initialized.
 */
package com.oplus.statistics.util;

import android.content.Context;
import android.util.Base64;

import com.oplus.statistics.permission.PermissionUtil;

import java.nio.charset.StandardCharsets;

public class StatisticsConfig {
    private static final String decodedString = new String(Base64.decode("Y29tLm5lYXJtZS5zdGF0aXN0aWNzLnJvbQ==", Base64.DEFAULT), StandardCharsets.UTF_8);

    public static boolean isSupported(Context context) {
        return PermissionUtil.isSupported(context);
    }
}
