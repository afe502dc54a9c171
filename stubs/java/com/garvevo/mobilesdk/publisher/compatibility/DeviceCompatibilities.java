/*
 * Stand-in for the ad SDK's DeviceCompatibilities: what the device can play; the Flash player's version, or null.
 */
package com.garvevo.mobilesdk.publisher.compatibility;

import android.content.pm.PackageManager;

public class DeviceCompatibilities {

    public static String getFlashPlayerVersion(PackageManager packageManager) {
        try {
            return packageManager.getPackageInfo("com.adobe.flashplayer", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
