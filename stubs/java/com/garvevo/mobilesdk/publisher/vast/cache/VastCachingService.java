/*
 * Stand-in for the ad SDK's VastCachingService: on each start, fetches VAST responses for every active configuration until its limit is cached, unless caching is paused or limited to Wi-Fi when not on Wi-Fi.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.persistence.PersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVastModelProvider;
import com.garvevo.mobilesdk.publisher.vast.GarvevoVastModelProviderCallback;
import com.garvevo.mobilesdk.publisher.vast.VastModelBitMaskFlags;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.CachedAdDAO;
import com.garvevo.mobilesdk.publisher.vast.cache.persistence.VastPersistenceClient;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

public class VastCachingService extends Service {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastCachingService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PersistenceClient.connect(this);
        PersistenceClient.FlagRepository flags1 = PersistenceClient.getFlagRepository();
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean onWifi = network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
        if (flags1.getCachingEnabledFlag() && (onWifi || !flags1.getCacheOnlyOnWifiFlag())) {
            VastPersistenceClient client = new VastPersistenceClient(this);
            final CachedAdDAO cachedAds = client.getCachedAdDAO();
            GarvevoVastModelProvider provider = new GarvevoVastModelProvider(this);
            try {
                for (final CacheableConfig config : client.getVideoAdConfigurationDAO().getAllConfigurations()) {
                    if (!config.isCachingActive()) continue;
                    int missing = config.getMaxNumberOfCachedAds() - cachedAds.getCachedAdsForSignature(config.getSignature()).size();
                    for (int i = 0; i < missing; i++) {
                        provider.fetchVastModel(config.getConfiguration(), VastModelBitMaskFlags.FLAG_PREROLL, new GarvevoVastModelProviderCallback() {
                            @Override
                            public void onVastModelProvided(VastResponse vastResponse) {
                                try {
                                    cachedAds.addCachedAd(new CachedVastResponse(config.getSignature(), vastResponse));
                                } catch (DAOException e) {
                                    LOGGER.e("Could not cache the ad", e);
                                }
                            }

                            @Override
                            public void onError() {
                                LOGGER.e("Could not fetch an ad for " + config.getSignature());
                            }
                        });
                    }
                }
            } catch (DAOException e) {
                LOGGER.e("Could not read the configurations", e);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
