/*
 * Stateless static helpers that turn mobile data on or off per SIM subscription, toggle Wi-Fi, and
 * report the type of the active connection. Each takes a Context and looks up the matching system
 * service on every call.
 */
package com.coloros.exsystemservice.powermonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

public final class NetworkSwitcher {
    /**
     * Sets data for subscription subId. When disableOthers is set, every other active
     * non-opportunistic subscription is also turned off, so with enabled false and disableOthers
     * true all of them end up off.
     * Opportunistic subscriptions are never touched.
     */
    public static void setMobileDataEnabled(Context context, int subId, boolean enabled, boolean disableOthers) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        if (telephonyManager != null) {
            // A manager scoped to subId applies the change to that subscription; the other
            // subscriptions are handled only after it.
            TelephonyManager createForSubscriptionId = telephonyManager.createForSubscriptionId(subId);
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            createForSubscriptionId.setDataEnabled(enabled);
            if (disableOthers && subscriptionManager != null) {
                List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (activeSubscriptionInfoList != null) {
                    // Disable mobile data on every other non-opportunistic subscription
                    for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                        if (subscriptionInfo.getSubscriptionId() != subId && !subscriptionInfo.isOpportunistic() && createForSubscriptionId != null) {
                            // Managers for the other subscriptions are derived from the scoped
                            // one, each bound to its own subscription id.
                            TelephonyManager otherManager = createForSubscriptionId.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
                            if (otherManager != null) {
                                otherManager.setDataEnabled(false);
                            }
                        }
                    }
                }
            }
        }
    }

    public static boolean setWifiEnabled(Context context, boolean enabled) {
        // The result is whatever the platform's setWifiEnabled returns for the request.
        return ((WifiManager) context.getSystemService("wifi")).setWifiEnabled(enabled);
    }

    public static int getActiveNetworkType(Context context) {
        NetworkInfo activeNetworkInfo;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        // Returns the ConnectivityManager type constant of the active network. -1 means no manager
        // or no active network, a negative value that onNetworkTypeChanged treats as disconnected.
        if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null) {
            return activeNetworkInfo.getType();
        }
        return -1;
    }
}
