/*
 * Runs a quick settings tile that starts or stops background streaming and shows whether a mirage
 * display is running. The tile state comes from static fields of BackgroundStreamMirageManager:
 * display state 1 gives active with the app name as subtitle, otherwise inactive, or unavailable
 * while the device is locked. Listeners are registered on the first onStartListening that
 * succeeds, tracked by a static flag. onClick drops taps within one second of the previous one,
 * acts on the current tile state, refreshes the tile and collapses the status bar panel.
 */
package com.coloros.backgroundstream;

import android.app.StatusBarManager;
import android.content.Intent;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.coloros.exsystemservice.R;
import com.heytap.compat.app.StatusBarManagerNative;
import com.heytap.compat.content.ContextNative;
import com.heytap.compat.utils.util.UnSupportedApiVersionException;

public class OplusBackgroundStreamTileService extends TileService {
    private static final String TAG = "OplusBackgroundStreamTileService";

    private final boolean mReady = true;
    /**
     * Static, so it outlives service instances; once true, later onStartListening calls skip
     * registration, while a failed attempt leaves it false and is retried on the next call.
     */
    private static boolean registered;

    private BackgroundStreamMirageManager mStateManager;

    public OplusBackgroundStreamTileService() {
        Log.d(TAG, "OplusBackgroundStreamTileService()");
        mStateManager = new BackgroundStreamMirageManager(this);
        // The allowed-package list is refreshed each time a service instance is created.
        BackgroundStreamMirageManager.refreshAllowedPackages();
    }


    /**
     * Static, so the one-second click window spans service instances.
     */
    private static long lastClickTime;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }


    @Override
    public IBinder onBind(Intent intent) {
        try {
            Log.d(TAG, "onBind(Intent intent)");
            // Any exception from the base bind returns null, so no binder is handed out instead of
            // the bind crashing.
            return super.onBind(intent);
        } catch (Exception e) {
            Log.d(TAG, "onBind(Intent intent)  Exception e");
            return null;
        }
    }

    @Override
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded()");
    }

    @Override
    public void onTileRemoved() {
        Log.d(TAG, "onTileRemoved()");
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening()");
        if (!registered) {
            registered = BackgroundStreamMirageManager.getInstance().registerListeners();
            if (registered) {
                Log.d(TAG, "registerMirageDisplayListener Success");
            } else {
                Log.d(TAG, "registerMirageDisplayListener Failed");
            }
        }
        updateTileState();
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening()");
    }

    @Override
    public void onClick() {
        if (isFastClick()) {
            Log.d(TAG, "isFastClick");
            return;
        } else {
            Log.d(TAG, "onClick()");
        }
        Tile tile = getQsTile();
        if (tile == null) {
            Log.d(TAG, "onClick() : tile == null");
            return;
        }

        // The unavailable state only logs; the tile is still refreshed and the panel collapsed
        // below.
        switch (tile.getState()) {
            case Tile.STATE_UNAVAILABLE:
                Log.d(TAG, "Tile.STATE_UNAVAILABLE");
                break;
            case Tile.STATE_INACTIVE:
                Log.d(TAG, "Tile.STATE_INACTIVE");
                // Acts only if a fresh read of the tile still shows inactive; otherwise the
                // mismatch is logged.
                if (getQsTile().getState() == Tile.STATE_INACTIVE) {
                    BackgroundStreamMirageManager.getInstance().startBackgroundStream();
                } else {
                    Log.e(TAG, "Tile.getState error in onclick : current real state == " + getQsTile().getState() + " onclick state == " + Tile.STATE_INACTIVE);
                }
                break;
            case Tile.STATE_ACTIVE:
                Log.d(TAG, "Tile.STATE_ACTIVE");
                if (getQsTile().getState() == Tile.STATE_ACTIVE) {
                    BackgroundStreamMirageManager.getInstance().quitBackgroundStream();
                } else {
                    Log.e(TAG, "Tile.getState error in onclick : current real state == " + getQsTile().getState() + " onclick state == " + Tile.STATE_ACTIVE);
                }
                break;
            default:
                break;
        }
        // Refreshed right after the start or quit call, so what is shown depends on whether the
        // manager has already changed displayState.
        updateTileState();
        try {
            // Uses a compat wrapper; on an unsupported API level the error is logged and the panel
            // is not collapsed by this call.
            StatusBarManagerNative.collapsePanels(
                    (StatusBarManager) getSystemService(ContextNative.STATUS_BAR_SERVICE));
        } catch (UnSupportedApiVersionException e) {
            e.printStackTrace();
            Log.e(TAG, "UnSupportedApiVersionException");
        }
    }

    /**
     * The timestamp is updated even for a rejected tap, so each tap restarts the window: taps at
     * t, t+600 ms and t+1700 ms return false, true, false, since the last gap is 1100 ms.
     */
    private static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long sinceLastClick = time - lastClickTime;
        boolean result = false;
        if (sinceLastClick < 1000) {
            result = true;
        }
        lastClickTime = time;
        return result;
    }

    private void updateTileState() {
        final Tile tile = getQsTile();
        Log.d(TAG, "updateState() : " + "Mirage_Display_State" + " = " + BackgroundStreamMirageManager.displayState + "\t" + "Screen_Locked_State" + " = " + BackgroundStreamMirageManager.screenState);
        // display state 1 means the mirage display is running
        if (BackgroundStreamMirageManager.displayState != 1) {
            tile.setState(isLocked() ? Tile.STATE_UNAVAILABLE : Tile.STATE_INACTIVE);
            tile.setSubtitle(null);
        } else {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setSubtitle(BackgroundStreamMirageManager.appName);
        }
        // The label is reapplied on every update, and updateTile pushes state, subtitle and label
        // to the system UI together.
        tile.setLabel(getString(R.string.bgs_mode_name));
        tile.updateTile();
    }

}
