/*
 * Watches the settings named in a service's persistentSettings and, on any change, recomputes the
 * target state with matchSettingsMap and stores it in the shared ColorServicesInfoManager. A
 * handler message is posted and the package list saved only when that update flips whether the
 * service may start. registerObservers must run for changes to arrive, and unregisterObservers
 * drops every registration of this observer at once.
 */
package com.coloros.appmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.Slog;

import com.coloros.appmanager.utils.ColorAppManagerSettingsUtils;

import java.util.Map;

public class ColorServicesObserver extends ContentObserver {
    private static final String TAG = "AppManager.ColorServicesObserver";
    private ServicesHandler handler;
    private Context context;
    private ServiceAppInfo config;

    public ColorServicesObserver(Context context, ServicesHandler handler, ServiceAppInfo info) {
        // Passing the handler to the superclass makes onChange run on the handler's thread.
        super(handler);
        this.handler = handler;
        this.context = context;
        this.config = info;
    }

    public void registerObservers() {
        ContentResolver resolver = context.getContentResolver();
        Map<String, Integer> settingMap = config.persistentSettings;
        if (settingMap == null){
            Slog.d(TAG,"settingMap is null!!!!");
            return;
        }

        // The hundreds digit of each value picks the settings table: 105 / 100 = 1 selects System,
        // 2xx selects Secure and 4xx selects Global. Anything else, such as 3xx or 99, is only
        // logged.
        for (Map.Entry<String, Integer> entry : settingMap.entrySet()) {
            int value = entry.getValue();
            value /= 100;

            if (value == 1) {
                registerObserver(resolver, Settings.System.getUriFor(entry.getKey()), false, this);

                Slog.i(TAG, "registerObserver:System:" + entry.getKey() + " for " + config.className);
            } else if (value == 2) {
                registerObserver(resolver, Settings.Secure.getUriFor(entry.getKey()), false, this);

                Slog.i(TAG, "registerObserver:Secure:" + entry.getKey() + " for " + config.className);
            } else if (value == 4) {
                registerObserver(resolver, Settings.Global.getUriFor(entry.getKey()), false, this);

                Slog.i(TAG, "registerObserver:Global:" + entry.getKey() + " for " + config.className);
            } else {
                Slog.i(TAG, "observe error!! value:" + entry.getValue() + " ,settings" + entry.getKey() + " for " + config.className);
            }
        }
    }

    public void unregisterObservers() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Null arguments are skipped and registration errors are logged, not rethrown, so the
     * remaining keys still get registered.
     */
    private void registerObserver(ContentResolver resolver, Uri settings, boolean notifyDescendants, ContentObserver observer) {
        if (resolver == null || settings == null || observer == null) {
            return;
        }
        try {
            resolver.registerContentObserver(settings, notifyDescendants, observer);

        } catch (Exception e) {
            Slog.d(TAG, "register observer get error: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        int messageId = config.messageId;
        boolean targetState = false;
        // Without a settings map the target state stays false.
        if (config.persistentSettings != null)
            targetState = ColorAppManagerSettingsUtils.matchSettingsMap(config.persistentSettings, context);

        // Read before setProviderSetting so the start permission from before and after the update
        // can be compared.
        boolean oldStartAllow = ColorServicesInfoManager.getInstance().isStartAllowed(messageId);
        boolean currentState = ColorServicesInfoManager.getInstance().getProviderSetting(messageId);
        Slog.d(TAG, "onChange:" + config.packageName + " current = " + currentState + ", target = " + targetState);
        if (targetState != currentState) {
            ColorServicesInfoManager.getInstance().setProviderSetting(messageId, targetState);

            boolean currentStartAllow = ColorServicesInfoManager.getInstance().isStartAllowed(messageId);
            Slog.d(TAG, "onChange:" + config.packageName + " currentShouldStart = " + oldStartAllow + ", targetShouldStart = " + currentStartAllow);

            if (oldStartAllow != currentStartAllow) {
                sendStateMessage(messageId, currentStartAllow, false);
                ColorServicesInfoManager.getInstance().savePersistentPackageList();
            }
        }
    }

    private void sendStateMessage(int messageId, boolean isActive, boolean isDelay) {
        // Dropping pending messages with the same id collapses rapid changes into the latest
        // state, which is delivered 500 ms later. arg1 is 1 for active, and arg2 carries the delay
        // flag, which onChange always passes as 0.
        handler.removeMessages(messageId);

        Message msg = new Message();
        msg.what = messageId;
        msg.arg1 = isActive ? 1 : 0;
        msg.arg2 = isDelay ? 1 : 0;
        handler.sendMessageDelayed(msg, 500);
    }
}
