// Stand-in for the maker's shared config store (read by the system server): each config put is
// written to the log under the tag "OplusCommonConfig" as "<name> <type> <values>".
package com.oplus.util;

import android.os.Bundle;
import android.util.Log;

public class OplusCommonConfig {
    public static final String TAG = "OplusCommonConfig";
    private static final OplusCommonConfig INSTANCE = new OplusCommonConfig();

    public static OplusCommonConfig getInstance() {
        return INSTANCE;
    }

    public void putConfigInfo(String name, Bundle info, int type) {
        Log.i(TAG, name + " " + type + " " + info.get(name));
    }
}
