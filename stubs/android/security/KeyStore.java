// Stand-in for the platform's KeyStore, which SDK 35 no longer has: only its application context.
package android.security;

import android.app.ActivityThread;
import android.content.Context;

public class KeyStore {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
