/*
 * Stand-in for the ad SDK's DeviceMonitors: the network and location monitors of one ad request or cache.
 */
package com.garvevo.mobilesdk.publisher.monitors;

import android.content.Context;

public class DeviceMonitors {

    private final NetworkMonitor networkMonitor;
    private final LocationMonitor locationMonitor = new LocationMonitor();

    public DeviceMonitors(Context context) {
        networkMonitor = new NetworkMonitor(context);
    }

    public void reload(Context context) {
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }

    public void destroy() {
        networkMonitor.destroy();
    }
}
