// Stand-in for the maker's mirage window manager, which casts the top app to a background
// display: keeps the one cast session and calls the registered observers back when a cast
// starts or stops. Background-stream support is the property persist.sys.oplus.mirage_bgs.
package com.oplus.miragewindow;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OplusMirageWindowManager {
    private static final String TAG = "OplusMirageWindowManager";
    private static final OplusMirageWindowManager INSTANCE = new OplusMirageWindowManager();

    private final List<IOplusMirageDisplayObserver> observers = new CopyOnWriteArrayList<>();
    private int lastDisplayId;
    private int castDisplayId = -1;

    public static OplusMirageWindowManager getInstance() {
        return INSTANCE;
    }

    public boolean isSupportBgs() {
        return SystemProperties.getBoolean("persist.sys.oplus.mirage_bgs", false);
    }

    public boolean registerMirageDisplayObserver(IOplusMirageDisplayObserver observer) {
        return observer != null && observers.add(observer);
    }

    /** Starts a cast on a new display and returns its id, or -1 while another cast runs. */
    public int startMirageWindowMode(Intent intent, Bundle options) {
        int displayId;
        synchronized (this) {
            if (castDisplayId > 0) {
                Log.w(TAG, "cast already running on display " + castDisplayId);
                return -1;
            }
            displayId = castDisplayId = ++lastDisplayId;
        }
        for (IOplusMirageDisplayObserver observer : observers) {
            try {
                observer.onMirageDisplayCastSuccess(new OplusMirageDisplayCastInfo(), 0);
            } catch (RemoteException e) {
                Log.w(TAG, "observer gone", e);
            }
        }
        return displayId;
    }

    /** Stops the cast on the display the options name; other displays are left alone. */
    public void stopMirageWindowMode(Bundle options) {
        synchronized (this) {
            int displayId = options.getInt(OplusMirageOptions.KEY_DISPLAY_ID, -1);
            if (displayId != castDisplayId || displayId <= 0) {
                Log.w(TAG, "no cast on display " + displayId);
                return;
            }
            castDisplayId = -1;
        }
        for (IOplusMirageDisplayObserver observer : observers) {
            try {
                observer.onMirageDisplayExit(0);
            } catch (RemoteException e) {
                Log.w(TAG, "observer gone", e);
            }
        }
    }
}
