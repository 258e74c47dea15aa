// Stand-in for the maker's system-service bridge: hands back the platform's service of that name.
package com.heytap.tingle.ipc;

import android.content.Context;

public class Slave {
    public static Object getSystemService(Context context, String name) {
        return context.getSystemService(name);
    }
}
