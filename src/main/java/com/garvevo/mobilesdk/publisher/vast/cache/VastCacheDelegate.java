/*
 * Carries out the caching operations behind the public cache API. Per-configuration caching
 * records are kept through VastPersistenceClient DAOs and keyed by configuration signature, and a
 * persisted caching-enabled flag is kept through PersistenceClient. The actual downloading is left
 * to VastCachingService. Starting a configuration, updating the limit of an existing one,
 * resuming, and regaining network each send a start intent to that service, while pausing,
 * stopping and quota changes do not. The read methods catch DAO failures, log them and return a
 * fallback value.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.content.Context;
import android.content.Intent;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.monitors.NetworkMonitor;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VideoAdConfigurationDAO;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.ArrayList;
import java.util.List;

class VastCacheDelegate implements NetworkMonitor.NetworkMonitorListener {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastCacheDelegate.class);

    private Context context;
    private VastPersistenceClient vastDbClient;

    VastCacheDelegate(final Context context) {
        // Holding the application context keeps an Activity passed in from being retained by this
        // listener, which outlives it.
        this.context = context.getApplicationContext();
        vastDbClient = new VastPersistenceClient(context);

        DeviceMonitors deviceMonitors = new DeviceMonitors(context);
        // Registering as a listener makes onNetworkStateChanged start the service again whenever
        // connectivity returns.
        deviceMonitors.getNetworkMonitor().registerNetworkMonitorListener(this);

        // Connects PersistenceClient, whose static flag repository pause() and resume() write to.
        PersistenceClient.connect(context);
    }

    public void triggerStartCachingForConfig(
            final GarvevoVideoConfiguration configuration, int maxNumberOfCachedAds
    ) throws DAOException {
        VideoAdConfigurationDAO adConfigurationDAO = vastDbClient.getVideoAdConfigurationDAO();
        CacheableConfig cacheableConfig = new CacheableConfig(configuration);
        cacheableConfig.setIsCachingActive(true); /* we always want to add as active */
        cacheableConfig.setMaxNumberOfCachedAds(maxNumberOfCachedAds);
        adConfigurationDAO.addOrUpdateConfiguration(cacheableConfig);
        sendCachingServiceStartingIntent();
    }

    public void updateCacheLimit(
            final GarvevoVideoConfiguration configuration, int maxNumberOfCachedAds
    ) throws DAOException {
        VideoAdConfigurationDAO adConfigurationDAO = vastDbClient.getVideoAdConfigurationDAO();
        CacheableConfig retrieved = adConfigurationDAO
                .getConfigurationBySignature(configuration.getConfigurationSignature());
        // An unknown signature is ignored: no record is created and the service is not started.
        if (retrieved != null) {
            retrieved.setMaxNumberOfCachedAds(maxNumberOfCachedAds);
            adConfigurationDAO.updateConfiguration(retrieved);
            sendCachingServiceStartingIntent();
        }
    }

    /**
     * Persistently pauses the execution of the caching feature. <br>
     * To resume call {@link #resume()}
     */
    public void pause() {
        // Only the persisted flag changes, and no service intent is sent from here.
        PersistenceClient.getFlagRepository().saveCachingEnabledFlag(false);
    }

    /**
     * Re-enables execution of the caching feature
     */
    public void resume() {
        PersistenceClient.getFlagRepository().saveCachingEnabledFlag(true);
        sendCachingServiceStartingIntent(); /* trigger a run */
    }

    /**
     * An empty argument list passes an empty signature list to the DAO, and no start intent
     * follows in either case.
     */
    public void stop(GarvevoVideoConfiguration... configurations) throws DAOException {
        VideoAdConfigurationDAO adConfigurationDAO = vastDbClient.getVideoAdConfigurationDAO();
        List<String> signatures = new ArrayList<>();
        for (GarvevoVideoConfiguration oneConfig : configurations) {
            signatures.add(oneConfig.getConfigurationSignature());
        }
        adConfigurationDAO.stopConfigurations(signatures);
    }

    /**
     * Sets the caching allowed disk space quota.
     *
     * @param freeSpaceQuota - the share of disk space the cache is allowed to take up.
     */
    public void setFreeSpaceQuota(final double freeSpaceQuota) {
        // This delegates to a static MediaStorage method, so the value is not held by this
        // instance.
        MediaStorage.setFreeSpaceQuota(freeSpaceQuota);
    }

    /**
     * Returns the currently set caching allowed disk space quota.
     */
    public double getFreeSpaceQuota() {
        return MediaStorage.getFreeSpaceQuota();
    }

    public List<CacheableConfig> getRegisteredConfigs() {
        VideoAdConfigurationDAO adConfigurationDAO = vastDbClient.getVideoAdConfigurationDAO();
        // This stays null when the DAO throws, so callers get null on failure and otherwise
        // whatever list the DAO returns.
        List<CacheableConfig> registeredConfigs = null;
        try {
            registeredConfigs = adConfigurationDAO.getAllConfigurations();
        } catch (DAOException e) {
            LOGGER.e("Failed to retrieve registered configs.", e);
        }
        return registeredConfigs;
    }

    @Override
    public void onNetworkStateChanged(boolean connectionIsAvailable) {
        // A disconnect does nothing, and only a connection becoming available triggers a service
        // run.
        if (connectionIsAvailable) {
            sendCachingServiceStartingIntent();
        }
    }

    private void sendCachingServiceStartingIntent() {
        Intent cacheServiceIntent = new Intent(context, VastCachingService.class);
        // Calling startService on a service that is already running delivers another start command
        // instead of creating a second instance.
        context.startService(cacheServiceIntent);
    }

    public int getNumberOfCachedAdsForConfig(GarvevoVideoConfiguration configuration) {
        CachedAdDAO cachedAdDAO = vastDbClient.getCachedAdDAO();
        // Starting with an empty list makes a DAO failure report 0 cached ads.
        List<CachedVastResponse> found = new ArrayList<>();
        try {
            found = cachedAdDAO.getCachedAdsForSignature(configuration.getConfigurationSignature());
        } catch (DAOException e) {
            LOGGER.e("Failed to fetch number of cached ads for config.", e);
        }
        return found.size();
    }

    public int getAdLimitForConfig(GarvevoVideoConfiguration configuration) {
        VideoAdConfigurationDAO adConfigurationDAO = vastDbClient.getVideoAdConfigurationDAO();
        // 0 is returned both for an unregistered signature and for a DAO failure, so callers
        // cannot tell the two apart.
        int result = 0;
        try {
            CacheableConfig cacheableConfig = adConfigurationDAO
                    .getConfigurationBySignature(configuration.getConfigurationSignature());
            if (cacheableConfig != null) {
                result = cacheableConfig.getMaxNumberOfCachedAds();
            }
        } catch (DAOException e) {
            LOGGER.e("Failed to fetch ad limit for config.", e);
        }
        return result;
    }
}
