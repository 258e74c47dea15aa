// Stand-in for the maker's compat SDK: service lookup, handed on to the platform's ServiceManager.
package com.heytap.compat.os;

import android.os.IBinder;
import android.os.ServiceManager;

import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class ServiceManagerNative {
    public static IBinder getService(String name) throws UnSupportedApiVersionException {
        return ServiceManager.getService(name);
    }
}
