/*
 * A broadcast receiver keeps whether the active network is connected in one static volatile flag,
 * so any code can read the last reported state without a context. A null active network counts as
 * offline.
 */
package com.quaderio.slow_rock_songs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the connection state that the system's connectivity broadcast last reported; connected
 * until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * Starts true, so checks made before the first broadcast arrives treat the device as online.
     */
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }
}
