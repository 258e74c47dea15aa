/*
 * A background service that, once created, loads its preferences, runs
 * ColorAppManagerOTAUtils.initDbAfterOta and initialises ColorServicesInfoManager. If the user is
 * unlocked it then starts the managed services at once; otherwise it only calls
 * sendBindMessages(true) and waits for an unlock or boot broadcast. The static preferences record
 * when two dialogs were last shown, and the static accessors require initPreferences to have run
 * first.
 */
package com.coloros.appmanager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.UserManager;
import android.util.Slog;

import com.coloros.appmanager.utils.ColorAppManagerOTAUtils;

public class ColorAppManagerService extends Service {
    private static SharedPreferences prefs;
    private ColorServicesMonitor monitor = new ColorServicesMonitor(this);
    private Context context;
    private DynamicReceiver receiver = new DynamicReceiver();

    public static long getLastInstallDialogTime() {
        // Returns 0 when no time was stored, so an elapsed-time check against now sees a very
        // large gap.
        return prefs.getLong("last_show_install_dialog_time", 0);
    }

    public static void initPreferences(Context context) {
        prefs = context.getSharedPreferences("app_manager_preferences", Context.MODE_PRIVATE);
    }

    public static void setLastInstallDialogTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_show_install_dialog_time", System.currentTimeMillis());
        // commit writes synchronously; its success flag is not checked.
        editor.commit();
    }

    public static long getLastSauModemDialogTime() {
        return prefs.getLong("last_show_sau_modem_dialog_time", 0);
    }

    public static void setLastSauModemDialogTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_show_sau_modem_dialog_time", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void onCreate() {
        // Must be set before the handler message runs, because the handler uses it.
        context = this;
        Slog.d("AppManager.ColorAppManagerService", "onCreate");
        super.onCreate();
        // The handler uses this thread's looper, so setup runs after onCreate returns. The message
        // code is not examined.
        new ServiceHandler().sendEmptyMessage(100);
    }

    @Override
    public void onDestroy() {
        // Assumes the handler message has already registered the receiver.
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DynamicReceiver extends BroadcastReceiver {
        /**
         * Guards against starting services twice when both BOOT_COMPLETED and USER_UNLOCKED
         * arrive, or either arrives after setup found the user unlocked.
         */
        private Boolean servicesStarted = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            Slog.d("AppManager.ColorAppManagerService", "DynamicReceiver onReceive " + intent.getAction());
            String action = intent.getAction();
            switch (action) {
                // There is no break here: boot completed falls through to the unlock case and
                // shares its one-time startup.
                case Intent.ACTION_BOOT_COMPLETED:

                case Intent.ACTION_USER_UNLOCKED:
                    if (!servicesStarted) {
                        servicesStarted = true;
                        ColorServicesInfoManager.getInstance().sendBindMessages(false);
                        monitor.registerReceivers();
                        ColorServicesInfoManager.getInstance().startServicesIfNeed();
                    }
                    break;
            }
        }
    }

    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            initPreferences(context);
            ColorAppManagerOTAUtils.initDbAfterOta(context);
            ColorServicesInfoManager.getInstance().init(context);

            UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
            if (um != null && um.isUserUnlocked()) {
                // Set before the receiver is registered, so a broadcast that arrives later does
                // not run the startup again.
                receiver.servicesStarted = true;
                ColorServicesInfoManager.getInstance().sendBindMessages(false);
                monitor.registerReceivers();
                ColorServicesInfoManager.getInstance().startServicesIfNeed();
            } else {
                // While the user is still locked, bind messages are sent with true and the full
                // startup waits for a broadcast.
                ColorServicesInfoManager.getInstance().sendBindMessages(true);
            }

            // Registered after setup and only for senders holding the named permission. The single
            // unregister in onDestroy removes both filters.
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED), "oppo.permission.OPPO_COMPONENT_SAFE", null);
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BOOT_COMPLETED), "oppo.permission.OPPO_COMPONENT_SAFE", null);
        }
    }
}
