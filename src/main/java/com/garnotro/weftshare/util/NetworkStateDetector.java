package com.garnotro.weftshare.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/** A passive snapshot of the phone's Wi-Fi, mobile data and hotspot state. */
public class NetworkStateDetector {

    private boolean wifiConnected;
    private boolean mobileInternet;

    public boolean hotspotOn;
    /** True when the hidden hotspot-state call could not be made, so hotspotOn is unknown. */
    public boolean hotspotOnReflectionFailed;
    public boolean staApConcurrentSupported;

    public static NetworkStateDetector snapshot(Context context) {
        NetworkStateDetector state = new NetworkStateDetector();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    state.wifiConnected = true;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    state.mobileInternet = true;
                }
            }
        }

        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            state.hotspotOn = (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm);
        } catch (Exception e) {
            state.hotspotOnReflectionFailed = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wm != null) {
            state.staApConcurrentSupported = wm.isStaApConcurrencySupported();
        }
        return state;
    }

    /** Whether the user's mobile data switch is on. */
    public static boolean isMobileDataSettingOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public boolean hasMobileInternet() {
        return mobileInternet;
    }
}
