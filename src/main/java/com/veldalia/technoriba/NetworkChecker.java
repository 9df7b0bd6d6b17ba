/*
 * Reports whether ConnectivityManager has an active, connected network.
 */
package com.veldalia.technoriba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is up. AudioCacheService hands it the context in onCreate.
 */
public final class NetworkChecker {
    private static Context context;

    /**
     * Keeps the application context, so the static field does not hold the service. isAvailable
     * throws NullPointerException until this has run.
     */
    static void setContext(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
