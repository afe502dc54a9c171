/*
 * Stand-in for the ad SDK's CachedVastResponse: a VAST response kept for a configuration's signature.
 */
package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;

public class CachedVastResponse {

    private final String signature;
    private final VastResponse response;

    public CachedVastResponse(String signature, VastResponse response) {
        this.signature = signature;
        this.response = response;
    }

    public String getSignature() {
        return signature;
    }

    public VastResponse getResponse() {
        return response;
    }
}
