/*
 * Every public method synchronizes on the controller, and the Wi-Fi restore task runs on the given
 * looper's handler and takes the same lock. Boosts are refused until systemReady has created the
 * helper, while mode lookups still record state before that point. Screen, network and enable
 * changes update the flags that decide whether a boost may turn Wi-Fi power saving off, and they
 * cancel any pending restore.
 */
package com.coloros.exsystemservice.luckymoney;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Slog;
import android.util.SparseArray;

import java.io.PrintWriter;

/**
 * Holds the state behind the "luckymoney" service and drives ServiceHelper. A boost asks ORMS for
 * the lucky-money scene; on Wi-Fi with the screen on it also turns Wi-Fi power saving off until the
 * boost times out, the screen goes off, Wi-Fi is lost or the controller is disabled. The mode given
 * for an app type sticks until that app's version code changes.
 */
public class LuckyMoneyController {
    private static final String TAG = "LMManagerController";
    private Context context = null;
    private Handler handler = null;
    private ServiceHelper serviceHelper = null;
    private boolean enabled = true;
    private boolean hashMode = false;
    private boolean screenOn = true;
    /**
     * Stays false until a network update reports exactly "onAvailable", so boosts before the first
     * update leave Wi-Fi power saving alone.
     */
    private boolean wifiConnected = false;
    /**
     * Set only after this controller itself turned power saving off, so restoring re-enables it at
     * most once and never overrides a setting the controller did not change.
     */
    private boolean wifiPowerSaveOff = false;
    private String networkState = "";
    /**
     * Counts accepted boosts only and is never reset; refused calls do not increment it.
     */
    private int boostCount = 0;
    // type -> {versionCode, mode}
    private final SparseArray<int[]> modes = new SparseArray<>();
    /**
     * A single Runnable instance is kept so removeCallbacks can find and cancel the pending
     * restore.
     */
    private final Runnable restoreTask = this::restoreWifiPowerSave;

    public LuckyMoneyController(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
    }

    /**
     * Until this runs, serviceHelper is null: enableBoost returns false, and getModeData stores
     * modes without pushing them.
     */
    public synchronized void systemReady() {
        this.serviceHelper = new ServiceHelper(this.context);
    }

    /**
     * The timeout serves both as the boost length and as the restore delay in milliseconds.
     * Example: a boost at t=0 with 5000 schedules a restore at 5000, and a second boost at t=2000
     * with 4000 cancels it and reschedules the restore at 6000. With the screen off or Wi-Fi down,
     * the boost still happens and true is returned.
     */
    public synchronized boolean enableBoost(int pid, int uid, int timeout, int code) {
        if (!this.enabled || this.serviceHelper == null) {
            Slog.d(TAG, "enableBoost refused, enabled=" + this.enabled);
            return false;
        }
        this.boostCount++;
        this.serviceHelper.setLuckyMoneyBoost(code, timeout);
        if (this.wifiConnected && this.screenOn) {
            this.serviceHelper.setWifiPowerSave(false);
            this.wifiPowerSaveOff = true;
            this.handler.removeCallbacks(this.restoreTask);
            this.handler.postDelayed(this.restoreTask, timeout);
        }
        return true;
    }

    /**
     * The pending task is removed first, so a direct call from a screen, network or enable change
     * also cancels the timer. serviceHelper is non-null whenever wifiPowerSaveOff is true, because
     * the flag is set only after enableBoost's null check.
     */
    private synchronized void restoreWifiPowerSave() {
        this.handler.removeCallbacks(this.restoreTask);
        if (this.wifiPowerSaveOff) {
            this.wifiPowerSaveOff = false;
            this.serviceHelper.setWifiPowerSave(true);
        }
    }

    /**
     * An unknown type reports -1 for both versionCode and mode. Unlike the other lookups, the
     * stored version is not compared here.
     */
    public synchronized String getLuckyMoneyInfo(int type) {
        int[] mode = this.modes.get(type);
        return "type=" + type + ",enabled=" + this.enabled + ",hash=" + this.hashMode
                + ",versionCode=" + (mode == null ? -1 : mode[0]) + ",mode=" + (mode == null ? -1 : mode[1])
                + ",boosts=" + this.boostCount;
    }

    public synchronized Bundle getSwitchInfo() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enabled", this.enabled);
        bundle.putBoolean("hash", this.hashMode);
        bundle.putBoolean("screenOn", this.screenOn);
        bundle.putBoolean("wifiConnected", this.wifiConnected);
        bundle.putBoolean("wifiPowerSaveOff", this.wifiPowerSaveOff);
        return bundle;
    }

    /**
     * This lookup is read-only: the mode is -1 when nothing is stored for the type or when the
     * stored versionCode differs, and no entry is created.
     */
    public synchronized Bundle getModeEnableInfo(int type, int versionCode) {
        int[] mode = this.modes.get(type);
        Bundle bundle = new Bundle();
        bundle.putBoolean("enabled", this.enabled);
        bundle.putBoolean("hash", this.hashMode);
        bundle.putInt("mode", (mode != null && mode[0] == versionCode) ? mode[1] : -1);
        return bundle;
    }

    /**
     * The first call for a type, or a call with a changed versionCode, stores defaultMode; later
     * calls with the same version keep the stored mode. Example: (1, 100, 2) stores {100, 2}, then
     * (1, 100, 5) still returns mode 2, and (1, 101, 5) replaces the entry with {101, 5}. Once
     * ready, every call pushes the mode to the helper.
     */
    public synchronized Bundle getModeData(int type, int versionCode, int defaultMode) {
        int[] mode = this.modes.get(type);
        if (mode == null || mode[0] != versionCode) {
            mode = new int[] {versionCode, defaultMode};
            this.modes.put(type, mode);
        }
        if (this.serviceHelper != null) {
            this.serviceHelper.setMode(mode[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("versionCode", versionCode);
        bundle.putInt("mode", mode[1]);
        bundle.putBoolean("hash", this.hashMode);
        return bundle;
    }

    /**
     * Disabling restores Wi-Fi power saving at once; enabling starts nothing until the next boost.
     */
    public synchronized void setEnabled(boolean enabled) {
        Slog.d(TAG, "setEnabled " + enabled);
        this.enabled = enabled;
        if (!enabled) {
            restoreWifiPowerSave();
        }
    }

    public synchronized void setHashMode(boolean hashMode) {
        Slog.d(TAG, "setHashMode " + hashMode);
        this.hashMode = hashMode;
    }

    /**
     * A screen-off event ends any Wi-Fi power-save suspension before the boost timeout expires.
     */
    public synchronized void onScreenStateChanged(boolean screenOn) {
        this.screenOn = screenOn;
        if (!screenOn) {
            restoreWifiPowerSave();
        }
    }

    /**
     * Any state other than exactly "onAvailable" counts as lost Wi-Fi, including null.
     */
    public synchronized void onNetworkStateChanged(String state) {
        this.networkState = state;
        this.wifiConnected = "onAvailable".equals(state);
        if (!this.wifiConnected) {
            restoreWifiPowerSave();
        }
    }

    /**
     * Modes are printed in the SparseArray's ascending key order.
     */
    public synchronized void dump(PrintWriter printWriter) {
        printWriter.println("LuckyMoney state:");
        printWriter.println("  enabled=" + this.enabled + " hash=" + this.hashMode + " ready=" + (this.serviceHelper != null));
        printWriter.println("  screenOn=" + this.screenOn + " network=" + this.networkState + " wifiPowerSaveOff=" + this.wifiPowerSaveOff);
        printWriter.println("  boosts=" + this.boostCount);
        for (int i = 0; i < this.modes.size(); i++) {
            int[] mode = this.modes.valueAt(i);
            printWriter.println("  type " + this.modes.keyAt(i) + ": versionCode=" + mode[0] + " mode=" + mode[1]);
        }
    }
}
