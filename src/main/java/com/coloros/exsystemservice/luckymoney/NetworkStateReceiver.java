/*
 * Turns system events into controller calls. Nothing happens until start(), which registers, in
 * order, a Wi-Fi network callback, a receiver for screen on/off broadcasts and a receiver for
 * Wi-Fi state-change broadcasts. Network events reach the controller as the strings "onAvailable",
 * "onLost" or "onUnavailable", and screen events arrive as a boolean through onScreenStateChanged.
 */
package com.coloros.exsystemservice.luckymoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Slog;

public class NetworkStateReceiver {
    private Context context = null;
    private ConnectivityManager connectivityManager = null;
    private LocalNetworkCallback networkCallback = null;
    private LuckyMoneyController controller = null;

    public NetworkStateReceiver(Context context, LuckyMoneyController controller) {
        this.context = context;
        this.controller = controller;
    }

    public void start() {
        registerNetworkCallback(this.context);
        registerScreenReceiver(this.context);
        registerWifiReceiver(this.context);
    }

    private void registerNetworkCallback(Context context) {
        // If the connectivity service is missing, only an error is logged and no network callback
        // is registered, while the screen and Wi-Fi receivers in start() still register.
        this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        this.networkCallback = new LocalNetworkCallback();
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(buildNetworkRequest(), this.networkCallback);
        } else {
            Slog.e("StatusReceiver", "initNetworkCallback failed to get CONNECTIVITY_SERVICE");
        }
    }

    private void registerScreenReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        // Registered without a handler, so onReceive runs on the main thread of the context's
        // process.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkStateReceiver.this.dispatchScreenAction(intent.getAction());
            }
        }, intentFilter);
    }

    /**
     * The filter admits only the two screen actions, and any other action is ignored rather than
     * forwarded.
     */
    private void dispatchScreenAction(String action) {
        if (action.equals("android.intent.action.SCREEN_ON")) {
            this.controller.onScreenStateChanged(true);
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            this.controller.onScreenStateChanged(false);
        }
    }

    private void registerWifiReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        // Same pattern as the screen receiver, filtering on the single Wi-Fi state-change action.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkStateReceiver.this.handleWifiStateChange(intent.getAction());
            }
        }, intentFilter);
    }

    private void handleWifiStateChange(String action) {
        action.equals("android.net.wifi.STATE_CHANGE");
    }

    // Wi-Fi transport only
    private NetworkRequest buildNetworkRequest() {
        // Callbacks fire only for networks with Wi-Fi transport, so a device that keeps mobile
        // data while Wi-Fi drops still reports onLost.
        return new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
    }

    /**
     * A non-static inner class, so each callback can reach the outer instance's controller.
     */
    private class LocalNetworkCallback extends ConnectivityManager.NetworkCallback {
        private LocalNetworkCallback() {
        }

        @Override
        public void onAvailable(Network network) {
            // Each callback logs, then passes a fixed event name, not the Network, to the
            // controller.
            Slog.d("StatusReceiver", "LocalNetworkCallback.onAvailable" + network);
            NetworkStateReceiver.this.controller.onNetworkStateChanged("onAvailable");
        }

        @Override
        public void onLost(Network network) {
            Slog.d("StatusReceiver", "LocalNetworkCallback.onLost" + network);
            NetworkStateReceiver.this.controller.onNetworkStateChanged("onLost");
        }

        @Override
        public void onUnavailable() {
            Slog.d("StatusReceiver", "LocalNetworkCallback.onUnavailable");
            NetworkStateReceiver.this.controller.onNetworkStateChanged("onUnavailable");
        }
    }
}
