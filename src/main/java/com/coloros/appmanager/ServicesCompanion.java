/*
 * Keeps one target service, described by ServiceAppInfo, bound, and retries through the shared
 * ServicesHandler. Each bind attempt posts a delayed message under the service's messageId: a
 * 5-second check with forcebind after a successful request, or a 2-second retry after a failed
 * one. This repeats at most five times, until onServiceConnected cancels the message and clears
 * the count. A disconnect unbinds and schedules a rebind whose delay grows while the service keeps
 * dying soon after connecting. bound and repeatCount change under lock.
 */
package com.coloros.appmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Slog;

public class ServicesCompanion {

    private final Object lock = new Object();
    private Context context;
    private ServiceConnection serviceConnection = new ServiceConnectionImpl();
    private ServiceAppInfo serviceInfo = null;
    private Intent intent;
    private ServicesHandler handler;
    private boolean bound = false;
    private ColorServicesObserver watcher = null;
    private int repeatCount = 0;
    private int dieCount = 0;
    /**
     * The reconnect delay starts at the base restart duration and grows on repeated early deaths.
     */
    private long delayTime = AppConfig.serviceRestartDuration;
    private long lastConnectTime = 0;

    public ServicesCompanion(Context context, ServiceAppInfo serviceInfo, ServicesHandler handler) {
        this.context = context;
        this.serviceInfo = serviceInfo;
        this.intent = new Intent(serviceInfo.bindAction);
        this.intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.className));
        this.handler = handler;
    }

    public void startWatcher(Context context) {
        watcher = new ColorServicesObserver(context, handler, serviceInfo);
        // The observer is always created but is registered only when persistentSettings is set.
        if (serviceInfo.persistentSettings != null) {
            watcher.registerObservers();
        }
    }

    public void stopWatcher() {
        if (watcher != null) {
            watcher.unregisterObservers();
        }
    }

    public void bind(boolean forcebind) {
        bindService(forcebind);
    }

    private void bindService(boolean forcebind) {
        synchronized (lock) {
            // If already bound and not forced, there is nothing to do. A forced call tears down
            // the old binding first.
            if (bound && !forcebind) return;

            unbindService();
            if (serviceInfo.packageName.equals("com.coloros.lockassistant")) {
                // For this one package the count restarts on each attempt, so its retries are
                // never capped at five.
                repeatCount = 0;
            }
            if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                bound = true;
                Slog.i("AppManager.ColorServicesCompanion", "bindService mServiceName = " + serviceInfo.className + ",repeatCount ==" + repeatCount);
                if (repeatCount < 5) {
                    // If shouldStart held and no connection arrives within 5 s, the handler calls
                    // bind(true), which unbinds and binds again. Attempts 1 to 5 post this check;
                    // the sixth only logs.
                    scheduleMessage(serviceInfo, 5000L, true);
                    repeatCount++;
                } else {
                    Slog.d("AppManager.ColorServicesCompanion", "bindService not connect error  reconnect mRepeatCount == " + repeatCount);
                }
            } else {
                // The system keeps the connection even when the bind fails, so it is released here.
                context.unbindService(serviceConnection);
                Slog.d("AppManager.ColorServicesCompanion", "bindService error  reconnect serviceName == " + serviceInfo.className + " ,mShouldStart == " + serviceInfo.shouldStart() + " ,repeatCount == " + repeatCount);
                if (repeatCount < 5) {
                    // bound is still false here, so the unforced retry proceeds.
                    scheduleMessage(serviceInfo, 2000L, false);
                    repeatCount++;
                } else {
                    Slog.d("AppManager.ColorServicesCompanion", "bindService error  reconnect mRepeatCount == " + repeatCount);
                }
            }
        }
    }

    public void stop() {
        unbindService();
    }

    private void unbindService() {
        synchronized (lock) {
            if (bound) {
                // Only a registered connection is unbound, since unbinding an unknown one throws
                // IllegalArgumentException.
                context.unbindService(serviceConnection);
                bound = false;
            }
        }
    }

    private void scheduleMessage(ServiceAppInfo info, long timeout, boolean forcebind) {
        if (info == null) {
            return;
        }
        // Drops any pending message with this service's id, so the new one replaces it.
        handler.removeMessages(info.messageId);
        Message msg = new Message();
        msg.what = info.messageId;
        // shouldStart is read now, not when the message runs. ServicesHandler binds on 1 and stops
        // otherwise.
        msg.arg1 = info.shouldStart() ? 1 : 0;
        msg.arg2 = forcebind ? 1 : 0;
        handler.sendMessageDelayed(msg, timeout);
    }

    public ServiceAppInfo getServiceInfo() {
        return this.serviceInfo;
    }

    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            synchronized (lock) {
                Slog.i("AppManager.ColorServicesCompanion", "onServiceConnected name ==" + name);
                handler.removeMessages(serviceInfo.messageId);
                // Once connected, the pending check is cancelled and the retry count is reset.
                repeatCount = 0;

                lastConnectTime = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears bound so that the unforced rebind scheduled below is not skipped.
            unbindService();
            String packageName = name.getPackageName();
            if (packageName != null && ColorServicesInfoManager.getInstance().isPersistentApp(packageName)) {
                delayTime = AppConfig.serviceRestartDuration;
            } else {
                // back off the reconnect delay while the service keeps dying shortly after connecting
                if (SystemClock.uptimeMillis() > lastConnectTime + AppConfig.serviceResetRunDuration) {
                    // The service ran longer than the reset window, so this counts as a first
                    // death and uses the base delay.
                    dieCount = 1;
                    delayTime = AppConfig.serviceRestartDuration;
                } else if (dieCount == 0) {
                    dieCount++;
                    delayTime = AppConfig.serviceRestartDuration;
                } else {
                    dieCount++;
                    // Each further quick death multiplies the delay. With a base of 1 s, factor 2
                    // and cap 8 s, successive deaths give 1, 2, 4, 8, 8 s.
                    delayTime = delayTime * AppConfig.serviceRestartDurationFactor;
                }
                if (delayTime > AppConfig.maxServiceRestartDuration)
                    delayTime = AppConfig.maxServiceRestartDuration;
            }
            Slog.i("AppManager.ColorServicesCompanion", "onServiceDisconnected name == " + name + " serviceInfo.mShouldStart = " + serviceInfo.shouldStart() + " dieCount = " + dieCount + " delayTime = " + delayTime);
            scheduleMessage(serviceInfo, delayTime, false);
        }
    }
}
