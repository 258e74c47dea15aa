// Stand-in for the maker's lucky-money binder contract: the methods the service implements, with a
// Stub that in-process callers reach through asInterface.
package com.android.internal.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ILMServiceManager extends IInterface {
    void writeDCS(Bundle bundle);

    boolean enableMobileBoost();

    boolean enableBoost(int pid, int uid, int timeout, int code);

    String getLuckyMoneyInfo(int type);

    Bundle getSwitchInfo();

    Bundle getModeEnableInfo(int type, int versionCode);

    Bundle getModeData(int type, int versionCode, int defaultMode);

    boolean isInitialized();

    boolean inDebugMode();

    abstract class Stub extends Binder implements ILMServiceManager {
        public static final String DESCRIPTOR = "com.android.internal.app.ILMServiceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILMServiceManager asInterface(IBinder binder) {
            return binder == null ? null : (ILMServiceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
