/*
 * Keeps one process-wide flag saying whether the device has a connected active network, readable
 * from any thread. initNetworkConnectivity has to run first: it stores the application context,
 * seeds the flag from ConnectivityManager and registers a receiver instance. After that,
 * connectivity broadcasts (onReceive) and request outcomes (setReceivingData) overwrite the flag,
 * and isConnected only reads it.
 */
package com.lorderel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide connection state, read before every request. Registered at runtime by
 * initNetworkConnectivity, because manifest receivers no longer get connectivity changes. A
 * request that reads its reply proves the connection; a failed one makes the state be checked
 * again.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * volatile because setReceivingData writes from request worker threads while other threads
     * read isConnected; stays false until initNetworkConnectivity runs.
     */
    private static volatile boolean connected = false;
    /**
     * Null until initNetworkConnectivity; while it is null, setReceivingData(false) leaves the
     * flag unchanged.
     */
    private static Context appContext;

    /**
     * Seeds the state from the system and registers for later changes; called once from
     * ABNApplication.onCreate.
     */
    public static void initNetworkConnectivity(Context context) {
        // Keeps the application context, so the static field does not hold on to the Activity or
        // Service that was passed in.
        appContext = context.getApplicationContext();
        connected = checkConnected(appContext);
        appContext.registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = checkConnected(context);
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * True when a reply was read completely, false when reading or connecting failed. Runs on
     * the request's worker thread.
     */
    public static void setReceivingData(boolean receivingData) {
        if (receivingData)
            connected = true;
        else if (appContext != null)
            connected = checkConnected(appContext);
    }

    private static boolean checkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing connectivity service or no active network both count as disconnected.
        return netInfo != null && netInfo.isConnected();
    }
}
