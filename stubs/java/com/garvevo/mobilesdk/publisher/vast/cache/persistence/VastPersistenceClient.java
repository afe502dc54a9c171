/*
 * Stand-in for the ad SDK's VastPersistenceClient: the video cache's stores, held in memory for the life of the process.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import android.content.Context;

public class VastPersistenceClient {

    private static final VideoAdConfigurationDAO configurations = new VideoAdConfigurationDAO();
    private static final CachedAdDAO cachedAds = new CachedAdDAO();

    public VastPersistenceClient(Context context) {
    }

    public VideoAdConfigurationDAO getVideoAdConfigurationDAO() {
        return configurations;
    }

    public CachedAdDAO getCachedAdDAO() {
        return cachedAds;
    }
}
