/*
 * Answers three yes/no questions about the active network: whether it is connected, whether it is
 * Wi-Fi, and whether it suits a background download. Each check reads one application Context held
 * in a static field. It fetches ConnectivityManager afresh through connectivity() and the active
 * NetworkInfo through activeNetwork(). Both helpers pass a null along rather than throwing, so
 * every check ends on the same null test.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks for the download cache. The checks are static and take no arguments, so they
 * read ConnectivityManager through an application Context that AudioCacheService hands over in
 * onCreate (any other caller may do the same). Until a Context is set nothing is known about the
 * network, and every check answers false: no download starts blind. The callers that ask (the
 * service and the stations' cache-sync tasks, which run only while the service is connected)
 * always come after the service has been created.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    public static void setContext(Context context) {
        // Keeps the application Context rather than the one passed in, so a short-lived Context
        // such as a service is not held by this static field.
        NetworkState.context = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        Context c = context;
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork(ConnectivityManager manager) {
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork(connectivity());
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork(connectivity());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Background downloads may run: a network is connected and it is either unmetered, or
     * metered without Data Saver restricting this app.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = activeNetwork(manager);
        if (info == null || !info.isConnected()) return false;
        // For example, a connected metered mobile network with background data restricted for this
        // app gives false. A connected unmetered network gives true without the restriction being
        // asked.
        return !ConnectivityManagerCompat.isActiveNetworkMetered(manager)
                || ConnectivityManagerCompat.getRestrictBackgroundStatus(manager)
                != ConnectivityManagerCompat.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
