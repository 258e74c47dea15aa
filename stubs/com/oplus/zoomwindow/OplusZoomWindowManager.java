// Stand-in for the maker's zoom window manager: the platform's windowing mode values.
package com.oplus.zoomwindow;

import android.app.WindowConfiguration;

public class OplusZoomWindowManager {
    public static final int WINDOWING_MODE_FULLSCREEN = WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
}
