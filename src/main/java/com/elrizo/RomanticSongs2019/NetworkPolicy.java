package com.elrizo.RomanticSongs2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the cache may use the network: any connected network for a requested download, an
 * unmetered one for automatic downloads. The callers pass no Context, so the process's
 * Application is taken from ActivityThread.currentApplication().
 */
final class NetworkPolicy {
    static boolean isAllowed() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isAutoDownloadAllowed() {
        return isAllowed() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
