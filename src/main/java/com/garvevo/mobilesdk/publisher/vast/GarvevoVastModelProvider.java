/*
 * Builds a VAST ad request URL from a video configuration and a bit mask of ad-type options, then
 * downloads the response on a new background thread and reports the result through the callback.
 * fetchVastModel uses the configuration's private request URI when it has one. Otherwise it builds
 * a linear-ad URL for the first of pre-, mid- or post-roll set in the mask, or else an overlay
 * URL. The device monitors supply location only while the URL is built and are destroyed before
 * the download runs. A failure during URL building calls onError on the caller's thread, while the
 * fetch result or its failure arrives on the worker thread.
 */
package com.garvevo.mobilesdk.publisher.vast;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.adprovider.net.AdRequestURLFactory;
import com.garvevo.mobilesdk.publisher.compatibility.DeviceCompatibilities;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

/**
 * Class that encapsulates fetching of a VastModel
 */
public class GarvevoVastModelProvider {
    private static final SDKLogger LOGGER = SDKLogger.getInstance(GarvevoVastModelProvider.class);

    private Context context;

    public GarvevoVastModelProvider(final Context context) {
        this.context = context;
    }

    public void fetchVastModel(
            final BaseVideoConfiguration videoConfiguration,
            final int optionFlags,
            final GarvevoVastModelProviderCallback callback
    ) {
        final DeviceMonitors deviceMonitors = new DeviceMonitors(context);
        try {
            // The monitors are reloaded first so that the location monitor read during URL
            // building reflects the current device state.
            deviceMonitors.reload(context);

            AdRequestURLFactory requestFactory = new AdRequestURLFactory();
            DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(context);
            String flashVersion = DeviceCompatibilities.getFlashPlayerVersion(context.getPackageManager());

            final VastModelBitMaskFlags maskFlags = new VastModelBitMaskFlags(optionFlags);

            String vastRequestURL;
            // This is computed even when a private URI is set, and in that case it goes unused, so
            // flags of 0 with a private URI still fetch without error.
            AdType linearAd = getFirstLinearAdTypeFromConfiguration(maskFlags);
            if (videoConfiguration.privateRequestURI != null) {
                vastRequestURL = videoConfiguration.privateRequestURI;
            } else {
                if (linearAd != null) {
                    vastRequestURL = requestFactory.createLinearVideoAdURL(
                            videoConfiguration,
                            deviceInformationProvider,
                            linearAd,
                            flashVersion,
                            optionFlags, deviceMonitors.getLocationMonitor()
                    );
                } else {
                    if (maskFlags.hasFlag(VastModelBitMaskFlags.FLAG_OVERLAY)) {
                        vastRequestURL = requestFactory.createNonLinearVideoAdURL(
                                videoConfiguration,
                                deviceInformationProvider,
                                flashVersion,
                                deviceMonitors.getLocationMonitor()
                        );
                    } else {
                        // Example: optionFlags 0 with no private URI lands here, and the catch
                        // below logs the message and calls onError instead of letting the
                        // exception escape.
                        throw new IllegalArgumentException(
                                "No linear or overlay ad found in provided option. Please check the method or SDK documentation."
                        );
                    }
                }
            }

            LOGGER.d("Will fetch VAST Model from URL: " + vastRequestURL);
            fetchModel(videoConfiguration, callback, vastRequestURL);
        } catch (final Exception e) {
            LOGGER.e(e.getMessage());
            callback.onError();
        } finally {
            // Destroying the monitors here does not affect the download, because the worker thread
            // receives only the finished URL string.
            deviceMonitors.destroy();
        }
    }

    private void fetchModel(
            final BaseVideoConfiguration videoConfiguration,
            final GarvevoVastModelProviderCallback callback,
            final String vastRequestURL
    ) {
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    VastRequester requester = new VastRequester();
                    // The redirect limit comes from the configuration and must be set before the
                    // request is made.
                    requester.setMaxRedirects(videoConfiguration.getMaxRedirects());
                    VastResponse vastResponse = requester.getVastResponse(vastRequestURL);
                    // This runs on the new thread, so the callback must not assume it is on the
                    // main thread.
                    callback.onVastModelProvided(vastResponse);
                } catch (Exception e) {
                    callback.onError();
                }
            }
        }).start();
    }

    /**
     * Priority is pre-roll, then mid-roll, then post-roll: flags 0x6 (mid and post) yield
     * MID_ROLL, and 0x8 (overlay only) yields null.
     */
    private AdType getFirstLinearAdTypeFromConfiguration(final VastModelBitMaskFlags maskFlags) {
        if (maskFlags.hasFlag(VastModelBitMaskFlags.FLAG_PREROLL)) {
            return AdType.PRE_ROLL;
        } else if (maskFlags.hasFlag(VastModelBitMaskFlags.FLAG_MIDROLL)) {
            return AdType.MID_ROLL;
        } else if (maskFlags.hasFlag(VastModelBitMaskFlags.FLAG_POSTROLL)) {
            return AdType.POST_ROLL;
        }
        return null;
    }
}
