/*
 * Stand-in for the ad SDK's CacheableConfig: a video configuration registered for caching, with its limit and state.
 */
package com.garvevo.mobilesdk.publisher.vast.model.cacheable;

import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;

public class CacheableConfig {

    private final GarvevoVideoConfiguration configuration;
    private boolean cachingActive;
    private int maxNumberOfCachedAds;

    public CacheableConfig(GarvevoVideoConfiguration configuration) {
        this.configuration = configuration;
    }

    public GarvevoVideoConfiguration getConfiguration() {
        return configuration;
    }

    public String getSignature() {
        return configuration.getConfigurationSignature();
    }

    public boolean isCachingActive() {
        return cachingActive;
    }

    public void setIsCachingActive(boolean cachingActive) {
        this.cachingActive = cachingActive;
    }

    public int getMaxNumberOfCachedAds() {
        return maxNumberOfCachedAds;
    }

    public void setMaxNumberOfCachedAds(int maxNumberOfCachedAds) {
        this.maxNumberOfCachedAds = maxNumberOfCachedAds;
    }
}
