/*
 * Each call asks the ConnectivityManager afresh, so nothing is cached. All three checks look only
 * at the active network, never at other networks.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Which network the device is on now, read from the application's ConnectivityManager: any
 * network at all, Wi-Fi, or mobile data.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = activeNetwork();
        // Null means there is no active network. A network that is still connecting counts as not
        // connected.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
