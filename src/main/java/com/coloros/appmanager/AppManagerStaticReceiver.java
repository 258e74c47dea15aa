/*
 * Logs every broadcast's action; any action other than locked boot completed is ignored.
 */
package com.coloros.appmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Slog;

/**
 * Manifest-declared receiver; on locked boot it starts the app manager service.
 */
public class AppManagerStaticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Slog.d("AppManager.AppManagerStaticReceiver", "onReceive " + intent.getAction());
        String action = intent.getAction();
        // Switching on a String throws NullPointerException if the intent carries no action.
        switch (action) {
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                context.startService(new Intent(context, ColorAppManagerService.class));
                break;
        }
    }
}
