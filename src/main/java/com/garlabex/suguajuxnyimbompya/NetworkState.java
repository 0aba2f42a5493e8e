package com.garlabex.suguajuxnyimbompya;

/**
 * Switches the download cache consults. The callers have no Context at hand, so the answers are
 * fixed: the network is assumed reachable (a failed request ends in the downloader's ERROR), the
 * cache is in use and queued items may be downloaded.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
