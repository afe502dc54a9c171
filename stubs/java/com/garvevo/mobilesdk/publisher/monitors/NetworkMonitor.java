/*
 * Stand-in for the ad SDK's NetworkMonitor: tells its listeners when connectivity comes and goes.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {

    public interface NetworkMonitorListener {
        void onNetworkStateChanged(boolean connectionIsAvailable);
    }

    private final Context context;
    private final CopyOnWriteArrayList<NetworkMonitorListener> listeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean available = info != null && info.isConnected();
            for (NetworkMonitorListener listener : listeners) {
                listener.onNetworkStateChanged(available);
            }
        }
    };

    NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void registerNetworkMonitorListener(NetworkMonitorListener listener) {
        listeners.add(listener);
    }

    void destroy() {
        listeners.clear();
        context.unregisterReceiver(receiver);
    }
}
