package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the application context.
 */
public final class NetworkUtils {

    /**
     * Whether the device has a connected network.
     */
    public static boolean isAvailable() {
        // This goes through the application context, so callers need no Context of their own.
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return info != null && info.isConnected();
    }

    /**
     * Downloads need nothing beyond a connected network.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
