// Stand-in for the maker's long-screenshot dump: its debug switch (the maker's debug property).
package com.oplus.screenshot;

import android.os.SystemProperties;

public class OplusLongshotDump {
    public static final boolean DBG = SystemProperties.getBoolean("persist.sys.assert.panic", false);
}
