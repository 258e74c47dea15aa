/*
 * Starts app-launch statistics collection once the device finishes booting. onStart registers a
 * receiver for the boot-completed broadcast. On receipt, a new StatisticsClient is created on the
 * system context and installed with recorder type 9001, and that client's work runs on the
 * statistics thread.
 */
package com.oplus.statistics;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Slog;

import com.coloros.exsystemservice.ColorSystemService;

public class OsLaunchService extends ColorSystemService {
    private static final boolean DEBUG = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private final BroadcastReceiver bootCompletedReceiver = new BroadcastReceiver() {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (OsLaunchService.DEBUG) {
                Slog.v("DCSEX-OsLaunchService", "mBootCompletedReceiver action:" + action);
            }
            OsLaunchService.this.onBootCompleted();
        }
    };
    /**
     * Taken from the process's system context, not the constructor argument. Field initializers
     * run after super(context), so the constructor's debug log already sees this value.
     */
    private Context context = ActivityThread.currentActivityThread().getSystemContext();

    public OsLaunchService(Context context) {
        super(context);
        if (DEBUG) {
            Slog.v("DCSEX-OsLaunchService", "mContext = " + this.context.getPackageName());
        }
    }

    @Override
    public void onStart() {
        this.context.registerReceiver(this.bootCompletedReceiver, new IntentFilter("android.intent.action.BOOT_COMPLETED"), null, null);
    }

    @Override
    public void onStop() {
    }

    private void onBootCompleted() {
        new StatisticsClient(this.context).install(9001);
    }
}
