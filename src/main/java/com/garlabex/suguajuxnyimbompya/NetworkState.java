/*
 * Static answers about whether downloads may run. init must be called with a Context before
 * isAvailable, which asks ConnectivityManager for the active network on every call.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Switches the download cache consults. Whether the network is available is asked of the system
 * with the Context that {@link AudioCacheService} hands in when it is created. The app has no
 * setting for the cache or for downloads, so those answers are fixed: the cache is in use and
 * queued items may be downloaded.
 */
public final class NetworkState {

    /**
     * Holds the application context rather than the caller's, so this static field keeps no
     * activity or service alive.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives false.
        return network != null && network.isConnected();
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
