// Stand-in for the maker's top-app record: an app on screen and the windowing mode of its task.
package com.oplus.app;

import android.content.pm.ApplicationInfo;

public class OplusAppInfo {
    public ApplicationInfo appInfo;
    public int windowingMode;

    @Override
    public String toString() {
        return "OplusAppInfo{" + (appInfo == null ? null : appInfo.packageName) + " mode=" + windowingMode + "}";
    }
}
