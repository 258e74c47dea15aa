/*
 * Gathers platform service handles. The constructor creates one manager by reflection, leaving it
 * null if that fails, and looks up the Wi-Fi manager, the telephony binder and a resource manager
 * instance. setLuckyMoneyBoost passes its timeout to the resource manager as a scene action.
 */
package com.coloros.exsystemservice.luckymoney;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;
import android.util.Slog;

import com.android.internal.telephony.ITelephony;
import com.oplus.orms.OplusResourceManager;
import com.oplus.orms.info.OrmsSaParam;

public class ServiceHelper {
    /**
     * Static, so each new ServiceHelper replaces the handles that every instance sees.
     */
    private static ITelephony phoneService = null;
    private static OplusResourceManager resourceManager = null;
    private Object hypnusManager = null;
    private Context context = null;
    private WifiManager wifiManager = null;

    public ServiceHelper(Context context) {
        try {
            this.hypnusManager = Class.forName("com.oppo.hypnus.HypnusManager").newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.context = context;
        this.wifiManager = (WifiManager) this.context.getSystemService("wifi");
        phoneService = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
        resourceManager = OplusResourceManager.getInstance(ServiceHelper.class);
    }

    public void setMode(int mode) {
    }

    public void setWifiPowerSave(boolean powerSave) {
        Slog.d("LMManagerBooster", "wifi power save: " + powerSave);
        if (this.wifiManager != null) {
            try {
                Slog.d("LMManagerBooster", "setPowerSavingMode: " + powerSave);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setLuckyMoneyBoost(int type, long timeout) {
        if (resourceManager != null) {
            Slog.d("LMManagerBooster", "ORMS Boost enabled");
            // Skipped when no resource manager was obtained. The long timeout is narrowed to int,
            // so 3000 stays 3000, but values above Integer.MAX_VALUE wrap, so 2147483648 becomes
            // -2147483648.
            resourceManager.ormsSetSceneAction(new OrmsSaParam("", "ORMS_ACTION_LUCKY_MONEY", (int) timeout));
        }
    }
}
