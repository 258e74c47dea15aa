/*
 * Keeps PC-connect components of another package enabled or disabled to match features and the
 * foreground user. It re-evaluates once at the system-services-ready boot phase and again after
 * every completed user switch, both through PcConnectUtil.updateComponentState with this service's
 * context.
 */
package com.oplus.exsystemservice.b;

import android.app.ActivityManager;
import android.app.UserSwitchObserver;
import android.content.Context;
import android.util.Log;

import com.coloros.exsystemservice.ColorSystemService;

public class DistributedDeviceService extends ColorSystemService {
    private Context context;

    public DistributedDeviceService(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        registerUserSwitchObserver();
    }

    @Override
    public void onBootPhase(int phase) {
        super.onBootPhase(phase);
        Log.d("DistributedDeviceService", "onBootPhase:" + phase);
        // Only this boot phase triggers the update; the other phases just log.
        if (PHASE_SYSTEM_SERVICES_READY == phase) {
            updateOnBoot();
        }
    }

    private void updateOnBoot() {
        PcConnectUtil.updateComponentState(this.context);
    }

    private void registerUserSwitchObserver() {
        try {
            // Registered from onStart; a failure is only logged, and then user switches are no
            // longer tracked although the boot-time update still runs.
            ActivityManager.getService().registerUserSwitchObserver(new UserSwitchObserver() {
                @Override
                public void onUserSwitchComplete(int newUserId) {
                    Log.e("DistributedDeviceService", "User Switching to :" + newUserId);
                    PcConnectUtil.updateComponentState(DistributedDeviceService.this.context);
                }
            }, "DistributedDeviceService");
        } catch (Exception exception) {
            Log.e("DistributedDeviceService", "Exception happen...");
        }
    }
}
