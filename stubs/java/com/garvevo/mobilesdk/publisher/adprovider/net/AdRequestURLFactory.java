/*
 * Stand-in for the ad SDK's AdRequestURLFactory: builds the ad server URL of a linear or overlay video ad request.
 */
package com.garvevo.mobilesdk.publisher.adprovider.net;

import android.net.Uri;

import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.monitors.LocationMonitor;
import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.BaseVideoConfiguration;

public class AdRequestURLFactory {

    public String createLinearVideoAdURL(BaseVideoConfiguration configuration, DeviceInformationProvider device,
                                         AdType adType, String flashVersion, int optionFlags, LocationMonitor location) {
        return builder(configuration, device, flashVersion).appendQueryParameter("type", adType.name().toLowerCase())
                .appendQueryParameter("options", String.valueOf(optionFlags)).build().toString();
    }

    public String createNonLinearVideoAdURL(BaseVideoConfiguration configuration, DeviceInformationProvider device,
                                            String flashVersion, LocationMonitor location) {
        return builder(configuration, device, flashVersion).appendQueryParameter("type", "overlay").build().toString();
    }

    private Uri.Builder builder(BaseVideoConfiguration configuration, DeviceInformationProvider device, String flashVersion) {
        Uri.Builder builder = Uri.parse("http://" + configuration.getDomain() + "/vast").buildUpon()
                .appendQueryParameter("alias", configuration.getAlias())
                .appendQueryParameter("density", String.valueOf(device.getScreenDensity()));
        if (flashVersion != null) builder.appendQueryParameter("flash", flashVersion);
        return builder;
    }
}
