/*
 * Checks that matchSettingsMap reads each value as digits giving the settings namespace
 * (hundreds), the default for an unset setting (tens) and the expected value (units), and that one
 * failing entry fails the whole map.
 */
package com.coloros.appmanager.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The rules of ColorAppManagerSettingsUtils.matchSettingsMap: type, default and expected digits. */
@RunWith(RobolectricTestRunner.class)
public class ColorAppManagerSettingsUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    private boolean match(String name, int value) {
        return ColorAppManagerSettingsUtils.matchSettingsMap(Collections.singletonMap(name, value), context);
    }

    @Test
    public void digitsPickNamespaceDefaultAndExpectedValue() {
        // While "sys" is unset, the default digit 1 is compared with the expected 1; 101 has
        // default 0 and fails.
        assertTrue(match("sys", 111));
        assertFalse(match("sys", 101));
        // Once stored, the stored 0 is compared with the units digit, and the default digit 1 no
        // longer counts.
        Settings.System.putInt(cr, "sys", 0);
        assertTrue(match("sys", 110));
        // Hundreds digit 2 reads Secure and 4 reads Global; with 1 the System table is read, where
        // "sec" is unset and default 0 fails, and 303 fails as well.
        Settings.Secure.putInt(cr, "sec", 1);
        assertTrue(match("sec", 201));
        assertFalse(match("sec", 101));
        Settings.Global.putInt(cr, "glo", 3);
        assertTrue(match("glo", 403));
        assertFalse(match("glo", 303));
    }

    @Test
    public void everyEntryMustMatchAndBadValuesFail() {
        Map<String, Integer> map = new HashMap<>();
        map.put("a", 111);
        map.put("b", 111);
        assertTrue(ColorAppManagerSettingsUtils.matchSettingsMap(map, context));
        map.put("b", 110);
        assertFalse(ColorAppManagerSettingsUtils.matchSettingsMap(map, context));
        map.put("c", 1000);
        assertFalse(ColorAppManagerSettingsUtils.matchSettingsMap(map, context));
        // A value below three digits, such as 99, fails on its own.
        assertFalse(match("d", 99));
        // A null map counts as matched, but a null context fails.
        assertTrue(ColorAppManagerSettingsUtils.matchSettingsMap(null, context));
        assertFalse(ColorAppManagerSettingsUtils.matchSettingsMap(map, null));
    }
}
