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
     * Sets data for subscription i. When z2 is set, every other active non-opportunistic
     * subscription is also turned off, so with z false and z2 true all of them end up off.
     * Opportunistic subscriptions are never touched.
     */
    public static void setMobileDataEnabled(Context context, int i, boolean z, boolean z2) {
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        if (telephonyManager != null) {
            TelephonyManager createForSubscriptionId = telephonyManager.createForSubscriptionId(i);
            SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            createForSubscriptionId.setDataEnabled(z);
            if (z2 && subscriptionManager != null) {
                List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (activeSubscriptionInfoList != null) {
                    // Disable mobile data on every other non-opportunistic subscription
                    for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                        if (subscriptionInfo.getSubscriptionId() != i && !subscriptionInfo.isOpportunistic() && createForSubscriptionId != null) {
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

    public static boolean setWifiEnabled2(Context context, boolean z) {
        return ((WifiManager) context.getSystemService("wifi")).setWifiEnabled(z);
    }

    /**
     * Returns -1 when there is no ConnectivityManager or no active network. NetworkDiagnostics
     * reads any negative value as disconnected.
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo activeNetworkInfo;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null) {
            return activeNetworkInfo.getType();
        }
        return -1;
    }
}
