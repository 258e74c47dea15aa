// Stand-in for the maker's compat SDK: status bar calls, handed on to the platform's StatusBarManager.
package com.heytap.compat.app;

import android.app.StatusBarManager;

import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class StatusBarManagerNative {
    public static void collapsePanels(StatusBarManager statusBarManager) throws UnSupportedApiVersionException {
        statusBarManager.collapsePanels();
    }
}
