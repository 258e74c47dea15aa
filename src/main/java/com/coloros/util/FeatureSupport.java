/*
 * Answers build-variant questions. Most methods read a boolean feature flag through FeatureReader
 * from the context's content resolver, with false when the flag is absent, while
 * isFileEncryptionType checks the crypto type system property.
 */
package com.coloros.util;

import android.content.Context;

import com.heytap.compat.os.SystemPropertiesNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;
import com.oplus.feature.util.FeatureReader;

public class FeatureSupport {

    public static boolean isCmccTestVersion(Context context) {
        return FeatureReader.getBoolean(context.getContentResolver(), "com.oppo.oppopowermonitor.support_cmcc_test_version", false);
    }

    /**
     * Reads the same flag as isCmccTestVersion, so the two give the same answer.
     */
    public static boolean isCmccTestSupported(Context context) {
        return FeatureReader.getBoolean(context.getContentResolver(), "com.oppo.oppopowermonitor.support_cmcc_test_version", false);
    }

    public static boolean isCtaVersion(Context context) {
        return FeatureReader.getBoolean(context.getContentResolver(), "com.oppo.oppopowermonitor.support_cta_version", false);
    }

    public static boolean isCuTestVersion(Context context) {
        return FeatureReader.getBoolean(context.getContentResolver(), "com.oppo.oppopowermonitor.support_cu_test_version", false);
    }

    public static boolean isCtFieldVersion(Context context) {
        return FeatureReader.getBoolean(context.getContentResolver(), "com.oppo.oppopowermonitor.support_ct_field_version", false);
    }

    /**
     * True only when ro.crypto.type is exactly "file"; false when the property API throws
     * UnSupportedApiVersionException.
     */
    public static boolean isFileEncryptionType() {
        try {
            return "file".equals(SystemPropertiesNative.get("ro.crypto.type"));
        } catch (UnSupportedApiVersionException e) {
            e.printStackTrace();
            return false;
        }
    }
}
