/*
 * Stand-in for the ad SDK's DeviceInformationProvider: facts about the device for ad requests.
 */
package com.garvevo.mobilesdk.publisher.deviceinfo;

import android.content.Context;

public class DeviceInformationProvider {

    private final Context context;

    public DeviceInformationProvider(Context context) {
        this.context = context;
    }

    public float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }
}
