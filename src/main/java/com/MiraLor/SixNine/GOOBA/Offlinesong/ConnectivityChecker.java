/*
 * Answers isConnected from the active NetworkInfo through a static application context. setContext
 * must run before the first isConnected call.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network. AudioCacheService hands it the
 * application context when it is created.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, as when the device is offline, the result is false.
        return network != null && network.isConnected();
    }
}
