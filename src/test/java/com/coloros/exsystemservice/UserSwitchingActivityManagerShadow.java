package com.coloros.exsystemservice;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IUserSwitchObserver;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host behaviour: Android's activity manager keeps the registered user-switch observers and tells
 * them when a user switch completes; Robolectric's drops them. This one keeps and tells them.
 */
@Implements(ActivityManager.class)
public class UserSwitchingActivityManagerShadow extends ShadowActivityManager {
    /** Observers of the app started for the current test (a new test starts a new app). */
    private static final Map<Application, List<IUserSwitchObserver>> OBSERVERS = new WeakHashMap<>();

    private static List<IUserSwitchObserver> observers() {
        return OBSERVERS.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new ArrayList<>());
    }

    @Implementation
    protected static IActivityManager getService() {
        IActivityManager fallback = ReflectionHelpers.createNullProxy(IActivityManager.class);
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerUserSwitchObserver")) {
                        observers().add((IUserSwitchObserver) args[0]);
                    }
                    return method.invoke(fallback, args);
                });
    }

    @Implementation
    @Override
    protected boolean switchUser(int userId) {
        boolean switched = super.switchUser(userId);
        for (IUserSwitchObserver observer : new ArrayList<>(observers())) {
            try {
                observer.onUserSwitchComplete(userId);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
        return switched;
    }
}
