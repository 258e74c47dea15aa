package com.coloros.exsystemservice;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Base of the services this app hosts, shaped like the platform's SystemService: the app
 * creates each one, calls {@link #onStart()}, then delivers the boot phases.
 */
public abstract class ColorSystemService {
    public static final int PHASE_SYSTEM_SERVICES_READY = 500;
    public static final int PHASE_BOOT_COMPLETED = 1000;

    private final Context mContext;

    public ColorSystemService(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    public abstract void onStart();

    public void onBootPhase(int phase) {
    }

    public void onStop() {
    }

    protected final void publishBinderService(String name, IBinder service) {
        ServiceManager.addService(name, service);
    }
}
