/*
 * Stand-in for the ad SDK's GarvevoVastModelProviderCallback: hears the fetched VAST response or the failure.
 */
package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;

public interface GarvevoVastModelProviderCallback {

    void onVastModelProvided(VastResponse vastResponse);

    void onError();
}
