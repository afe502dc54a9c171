package com.garvevo.mobilesdk.publisher.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.utils.ManifestInfo;
import com.garvevo.mobilesdk.publisher.vast.cache.IncompleteConfigurationException;
import com.garvevo.mobilesdk.publisher.vast.cache.VastCachingService;
import com.garvevo.mobilesdk.publisher.vast.cache.VideoAdsCache;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.renvolia.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VastTest {

    private static final String VAST = "<VAST version=\"2.0\"><Ad id=\"v1\"/></VAST>";

    private Application context;
    private LocalServer server;
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

    private final GarvevoVastModelProviderCallback callback = new GarvevoVastModelProviderCallback() {
        @Override
        public void onVastModelProvided(VastResponse vastResponse) {
            results.add(vastResponse);
        }

        @Override
        public void onError() {
            results.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer().put("/vast", VAST).put("/private.xml", VAST);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private GarvevoVideoConfiguration configuration() {
        return new GarvevoVideoConfiguration("127.0.0.1:" + server.url("").split(":")[2], "docs");
    }

    @Test
    public void providerDeliversAModelOrAnError() throws Exception {
        GarvevoVastModelProvider provider = new GarvevoVastModelProvider(context);

        // pre-roll wins over overlay; the request carries the ad type
        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_OVERLAY | VastModelBitMaskFlags.FLAG_PREROLL, callback);
        VastResponse response = (VastResponse) results.poll(10, TimeUnit.SECONDS);
        assertEquals(VAST, response.getDocument());
        assertTrue(server.hits.get(0).path.contains("type=pre_roll"));

        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_OVERLAY, callback);
        results.poll(10, TimeUnit.SECONDS);
        assertTrue(server.hits.get(1).path.contains("type=overlay"));

        // a private request URI overrides the flags
        GarvevoVideoConfiguration privateConfiguration = configuration();
        privateConfiguration.privateRequestURI = server.url("/private.xml");
        provider.fetchVastModel(privateConfiguration, 0, callback);
        assertEquals(VAST, ((VastResponse) results.poll(10, TimeUnit.SECONDS)).getDocument());

        // neither linear nor overlay: an error, at once
        provider.fetchVastModel(configuration(), VastModelBitMaskFlags.FLAG_COMPANION_TOP, callback);
        assertEquals("error", results.poll());
        // the ad server fails
        privateConfiguration.privateRequestURI = server.url("/missing.xml");
        provider.fetchVastModel(privateConfiguration, VastModelBitMaskFlags.FLAG_PREROLL, callback);
        assertEquals("error", results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void manifestInfoReadsTheManifest() {
        ManifestInfo info = new ManifestInfo(context);
        assertFalse(info.isMetadataKeyPresent());
        assertFalse(info.isCachingServicePresent());
        assertTrue(info.areCachingPermissionsPresent());

        declareCaching();
        info = new ManifestInfo(context);
        assertTrue(info.isMetadataKeyPresent());
        assertTrue(info.isCachingServicePresent());
    }

    private void declareCaching() {
        PackageInfo packageInfo = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putString("cachingUuid", "5164b968-e269-49d5-ba20-6ec37bd3aeb0");
        packageInfo.applicationInfo.metaData = metaData;
        ServiceInfo service = new ServiceInfo();
        service.name = VastCachingService.class.getName();
        service.packageName = context.getPackageName();
        service.applicationInfo = packageInfo.applicationInfo;
        packageInfo.services = new ServiceInfo[]{service};
    }

    @Test
    public void videoAdsCacheCachesResponsesForAConfiguration() throws Exception {
        try {
            VideoAdsCache.getInstance(context);
            fail("caching needs its manifest key");
        } catch (IncompleteConfigurationException e) {
            assertEquals(ErrorCause.INCOMPLETE_CONFIGURATION, e.getErrorCause());
        }
        declareCaching();
        VideoAdsCache cache = VideoAdsCache.getInstance(context);
        GarvevoVideoConfiguration configuration = configuration();
        assertEquals(0, cache.getAdLimitForConfiguration(configuration));

        cache.startCaching(configuration, 2);
        assertEquals(2, cache.getAdLimitForConfiguration(configuration));
        assertEquals(1, cache.getRegisteredConfigurations().size());
        runCachingService();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (cache.getNumberOfCachedAds(configuration) < 2 && System.nanoTime() < end) Thread.sleep(20);
        assertEquals(2, cache.getNumberOfCachedAds(configuration));

        // paused, or limited to Wi-Fi when not on Wi-Fi: a raised limit caches nothing more
        cache.pause();
        cache.updateCacheLimit(configuration, 3);
        runCachingService();
        cache.resume();
        cache.cacheOnlyOnWiFi(true);
        assertTrue(cache.isCachingOnlyOnWifi());
        runCachingService();
        Thread.sleep(300);
        assertEquals(2, cache.getNumberOfCachedAds(configuration));
        assertEquals(2, server.count("/vast"));

        cache.stopCache(configuration);
        assertFalse(cache.getRegisteredConfigurations().get(0).isCachingActive());
        cache.setFreeSpaceQuota(0.25);
        assertEquals(0.25, cache.getFreeSpaceQuota(), 0);
    }

    /** The host's part: run the services the cache started. */
    private void runCachingService() {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Robolectric.buildService(VastCachingService.class, intent).create().startCommand(0, 1);
        }
    }
}
