/*
 * Keeps one shared instance that, once given a Context and registered, reacts to the
 * locked-boot-completed broadcast by reading the repair mode flag from Oplus settings storage for
 * user 0. A flag of create switches the foreground user to 888, a flag of delete removes user 888,
 * and anything else is only logged. setContext must be called before registerRepairReceiver, since
 * registration goes through the stored Context.
 */
package com.calvofen.exfunction;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;
import android.util.Log;

import com.oplus.settings.OplusSettings;

import java.io.IOException;

public class ExFunctionManager {
    private Context mContext;
    /**
     * The flag is only read here, never rewritten, so the same action follows every locked boot
     * until ExFunctionService writes the flag file again.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UserManager um = (UserManager) context.getSystemService("user");
            ActivityManager am = (ActivityManager) context.getSystemService("activity");
            try {
                // The flag written by ExFunctionService before rebooting decides whether to enter or leave repair mode
                String configString = OplusSettings.readConfigStringAsUser(context, "repairmode/repairmode_flag.txt", 0, 0);
                if ("create".equals(configString)) {
                    am.switchUser(888);
                } else if ("delete".equals(configString)) {
                    um.removeUser(888);
                } else {
                    Log.e("ExFunctionManager", "start or end repair mode error ");
                }
            } catch (IOException e) {
                Log.e("ExFunctionManager", "start or end repair mode error ", e);
            }
        }
    };

    public void registerRepairReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.LOCKED_BOOT_COMPLETED");
        // Uses the Context stored by setContext, so calling this first throws
        // NullPointerException.
        this.mContext.registerReceiver(this.mReceiver, filter);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    private static volatile ExFunctionManager sInstance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static ExFunctionManager getInstance() {
        if (sInstance == null) {
            synchronized(ExFunctionManager.class) {
                if (sInstance == null) {
                    sInstance = new ExFunctionManager();
                }
            }
        }
        return sInstance;
    }
}
