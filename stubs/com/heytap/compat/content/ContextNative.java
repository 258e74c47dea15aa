// Stand-in for the maker's compat SDK: the platform's hidden Context service names.
package com.heytap.compat.content;

import android.content.Context;

public class ContextNative {
    public static final String STATUS_BAR_SERVICE = Context.STATUS_BAR_SERVICE;
}
