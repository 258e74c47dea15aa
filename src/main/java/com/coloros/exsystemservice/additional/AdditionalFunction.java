/*
 * Base for features driven by the shared config updater: a subclass constructor passes its
 * callback here, which fetches the updater singleton and registers the callback with it.
 */
package com.coloros.exsystemservice.additional;

import android.content.Context;
import android.util.Slog;

public class AdditionalFunction {
    protected Context                   context = null;

    protected AdditionalConfigRomUpdater updater = null;

    public AdditionalFunction(Context context) {
        this.context = context;
    }

    protected void registerConfigUpdateCallback(AdditionalConfigRomUpdater.ConfigUpdateCallback callback) {
        if (callback == null) {
            Slog.e("AdditionalFunctionElement",
                    "registerConfigUpdateCallback: illegal callback");
            return;
        }
        // The updater is looked up only when a valid callback arrives, so it stays null after a
        // null registration.
        updater = AdditionalConfigRomUpdater.getInstance(context);
        updater.registerConfigUpdateCallback(callback);
    }
}
