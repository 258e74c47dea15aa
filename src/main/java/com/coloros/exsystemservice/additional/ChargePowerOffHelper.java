/*
 * Mirrors the "chg_pwroff" config value onto a proc node and a persistent system property. The
 * callback records the flag during parsing, and after each parse applyChgPwrOffConfig writes "1"
 * or "0" to both targets. Any value other than the exact text "false" enables the feature.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Slog;

import java.io.File;
import java.io.FileOutputStream;

import org.xmlpull.v1.XmlPullParser;

public class ChargePowerOffHelper extends AdditionalFunction {

    /**
     * Starts true and is not reset between parses, so a later config without the tag keeps the
     * previous value.
     */
    private boolean chargePowerOffEnabled = true;

    private AdditionalConfigRomUpdater.ConfigUpdateCallback configCallback = new AdditionalConfigRomUpdater.ConfigUpdateCallback() {

        @Override
        public void onConfigUpdate() {
            Slog.d("ChargePowerOffHelper", "onConfigUpdate");
            ChargePowerOffHelper.this.applyChgPwrOffConfig();
        }

        @Override
        public void onConfigParse(String name, XmlPullParser parser) {
            Slog.d("ChargePowerOffHelper", "onConfigParse, type:" + name);
            if ((name != null) && (name.equals("chg_pwroff"))) {
                String text = parser.getText();
                // Only the exact string "false" disables; "False", empty or null text all count as
                // enabled.
                if ((text != null) && (text.equals("false"))) {
                    Slog.v("ChargePowerOffHelper", "onConfigParse chg_pwroff false");
                    chargePowerOffEnabled = false;
                } else {
                    Slog.v("ChargePowerOffHelper", "onConfigParse chg_pwroff true");
                    chargePowerOffEnabled = true;
                }
            }
        }
    };

    public ChargePowerOffHelper(Context context) {
        super(context);
        registerConfigUpdateCallback(configCallback);
    }

    /**
     * Runs after every parse, so both targets are rewritten even when the value did not change.
     */
    private void applyChgPwrOffConfig() {
        if (chargePowerOffEnabled) {
            Slog.v("ChargePowerOffHelper", "onChgPwrOffConfigChange true ");
            writeNodeValue("/proc/tbatt_pwroff", "1");
            SystemProperties.set("persist.sys.chgpwroff", "1");
        } else {
            Slog.v("ChargePowerOffHelper", "onChgPwrOffConfigChange false ");
            writeNodeValue("/proc/tbatt_pwroff", "0");
            SystemProperties.set("persist.sys.chgpwroff", "0");
        }
    }

    /**
     * Open and write errors are logged and swallowed; callers get no indication of failure.
     */
    private void writeNodeValue(String path, String value) {
        FileOutputStream fos = null;
        try {
            Slog.v("ChargePowerOffHelper", "write " + path + " " + value);
            fos = new FileOutputStream(new File(path));
            fos.write(value.getBytes("utf-8"));
        } catch (Exception e) {
            Slog.v("ChargePowerOffHelper", "wirte Node error : " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception closeException) {
                    Slog.v("ChargePowerOffHelper",
                            "wirte Node close error : " + closeException.toString());
                }
            }
        }
    }
}
