package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.utils.ManifestInfo;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.List;

/**
 * Exposed API for the caching of video ads.
 * <p/>
 * <b>To use caching you must add a meta-data tag in your Android Manifest file in the {@code application} node
 * and set "cachingUuid" to "5164b968-e269-49d5-ba20-6ec37bd3aeb0".</b><br>
 * <p/>
 * Once you declare the above in you Manifest file, you can initiate caching by using the {@link #startCaching(GarvevoVideoConfiguration, int)}.<br>
 * To stop caching use {@link #pause()}.<br>
 * To resume caching use {@link #resume()}.<br>
 */
public class VideoAdsCache {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VideoAdsCache.class);

    private VastCacheDelegate cacheDelegate;

    private static VideoAdsCache instance;

    private VideoAdsCache(final Context context) {
        Context applicationContext = context.getApplicationContext();
        cacheDelegate = new VastCacheDelegate(applicationContext);
    }

    /**
     * Singleton pattern accessor.
     *
     * @return an instance of the caching controller.<br>
     * If the provided context is null a RuntimeException will be rendered.
     * @throws IncompleteConfigurationException If the caching meta-data tag, the caching service or the
     *                                          storage permissions are not found in the Manifest.
     */
    public synchronized static VideoAdsCache getInstance(
            final Context context
    ) throws IncompleteConfigurationException {
        // The manifest is checked again on every call, even once the instance already exists.
        ManifestInfo manifestInfo = new ManifestInfo(context);
        // The checks run in a fixed order: meta-data key, then service, then permissions. Only the
        // first missing item is reported.
        if (!manifestInfo.isMetadataKeyPresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION,
                    "Caching cannot be used without a given key in the manifest.");
        } else if (!manifestInfo.isCachingServicePresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION,
                    "Caching service not declared in Manifest. Please read the documentation.");
        } else if (!manifestInfo.areCachingPermissionsPresent()) {
            throw new IncompleteConfigurationException(ErrorCause.INCOMPLETE_CONFIGURATION,
                    "Storage permissions not found in Manifest. Please read the documentation.");
        }

        // Creation is lazy and guarded by the synchronized method, so only one delegate, and one
        // network listener, is registered.
        if (instance == null) {
            instance = new VideoAdsCache(context);
        }

        return instance;
    }

    /**
     * Starts caching of the video ads described in a configuration.<br>
     *
     * @param configuration the configuration corresponding to the ads that must be cached.
     * @param maxAdsToStore the maximum number of video ad content that should be cached for that configuration.
     */
    public void startCaching(GarvevoVideoConfiguration configuration, int maxAdsToStore) {
        try {
            cacheDelegate.triggerStartCachingForConfig(configuration, maxAdsToStore);
        } catch (DAOException e) {
            LOGGER.e("Could not save new configuration for caching", e);
        }
    }

    /**
     * Sets the number of ads that should be downloaded and cached per channel configuration.<br>
     * Has no effect if caching hasn't been started for a configuration.
     *
     * @param configuration the configuration corresponding to the ads that must be cached.
     * @param maxAdsToStore the number of ads that should be downloaded and cached for the configuration.
     */
    public void updateCacheLimit(GarvevoVideoConfiguration configuration, int maxAdsToStore) {
        try {
            cacheDelegate.updateCacheLimit(configuration, maxAdsToStore);
        } catch (DAOException e) {
            LOGGER.e("Could not save updated cache limit for configuration", e);
        }
    }

    /**
     * Pauses caching of ads.
     */
    public void pause() {
        cacheDelegate.pause();
    }

    /**
     * Resumes caching of ads after a {@link #pause()} call.
     */
    public void resume() {
        cacheDelegate.resume();
    }

    /**
     * Cancels caching for the provided configurations.
     *
     * @param configurations the configurations for which caching is to be stopped.
     */
    public void stopCache(GarvevoVideoConfiguration... configurations) {
        // A DAO failure is logged and swallowed, so some configs may still be caching.
        try {
            cacheDelegate.stop(configurations);
        } catch (DAOException e) {
            LOGGER.e("Could not stop caching for configs", e);
        }
    }

    /**
     * Sets the caching allowed disk space quota.
     *
     * @param freeQuotaPercentage - the share of disk space the cache is allowed to take up.
     */
    public void setFreeSpaceQuota(double freeQuotaPercentage) {
        cacheDelegate.setFreeSpaceQuota(freeQuotaPercentage);
    }

    /**
     * Returns the currently set caching allowed disk space quota.
     */
    public double getFreeSpaceQuota() {
        return cacheDelegate.getFreeSpaceQuota();
    }

    /**
     * Returns the number of ads cached for the {@code configuration} provided at the moment,
     * 0 if they could not be fetched.
     *
     * @param configuration the configuration for which we check the number of cached ads.
     */
    public int getNumberOfCachedAds(GarvevoVideoConfiguration configuration) {
        return cacheDelegate.getNumberOfCachedAdsForConfig(configuration);
    }

    /**
     * Returns the cache limit set for the provided configuration.<br>
     * If the configuration is not registered returns 0.
     *
     * @param configuration the configuration for which we check the cache limit.
     */
    public int getAdLimitForConfiguration(GarvevoVideoConfiguration configuration) {
        return cacheDelegate.getAdLimitForConfig(configuration);
    }

    /**
     * Returns a list of {@link CacheableConfig}. These embody the current cache state.
     *
     * @return a list containing the registered {@link CacheableConfig} configurations.
     * Could be {@code null} or {@code empty} if none have been registered previously.
     */
    public List<CacheableConfig> getRegisteredConfigurations() {
        return cacheDelegate.getRegisteredConfigs();
    }

    /**
     * Sets whether caching should be executed only when on Wi-Fi
     *
     * @param wifiOnly - set to {@code true} to download cached ad content only when on wi-fi
     */
    public void cacheOnlyOnWiFi(boolean wifiOnly) {
        // Saved to the flag repository, so the setting is kept across restarts.
        PersistenceClient.getFlagRepository().saveWifiOnlyFlag(wifiOnly);
    }

    /**
     * Returns {@code true} if caching is set to only be executed on devices connected to wi-fi
     *
     * @return true if set to only cache on wi-fi, false otherwise.
     */
    public boolean isCachingOnlyOnWifi() {
        return PersistenceClient.getFlagRepository().getCacheOnlyOnWifiFlag();
    }
}
