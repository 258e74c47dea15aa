/*
 * Reacts only to completion of a config parse: after each parse it calls
 * OplusManagerHelper.getConfigVersion, and parse events are only logged.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.util.Slog;

import org.xmlpull.v1.XmlPullParser;

public class CriticalConfigUpdater extends AdditionalFunction {
    private AdditionalConfigRomUpdater.ConfigUpdateCallback configCallback = new AdditionalConfigRomUpdater.ConfigUpdateCallback() {
        @Override
        public void onConfigUpdate() {
            Slog.d("CriticalConfigUpdater", "onConfigUpdate");
            OplusManagerHelper.getConfigVersion();
        }

        /**
         * Does nothing here; the critical config is parsed by the native critical service.
         */
        @Override
        public void onConfigParse(String name, XmlPullParser parser) {
            Slog.d("CriticalConfigUpdater",
                    "onConfigParse, do nothing. Config will be parsed by native critical service" +
                    " instead.");
        }
    };

    public CriticalConfigUpdater(Context context) {
        super(context);
        registerConfigUpdateCallback(configCallback);
    }
}
