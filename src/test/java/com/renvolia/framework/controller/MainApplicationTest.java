/*
 * Runs MainApplication's framework start-up against a LocalServer that serves its config, station
 * list, playlist, adverts and media, then plays live streams, on-demand episodes, pre-roll adverts
 * and cast sessions through it. setUp clears framework singletons, serves the fixtures and points
 * the app's shared-settings, config and station locations at the server. Each test first writes
 * /config.xml through config() and then calls init(), which sets the audio library, serves the
 * streaming, on-demand and cast services, and runs initFramework. Results are checked through the
 * status it reports, the app's player state, audio events and the server's recorded hits.
 */
package com.renvolia.framework.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.player.AudioLibrary;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.testing.Host;
import com.renvolia.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationTest {

    private MainApplication app;
    private LocalServer server;
    private StreamingService streamingService;
    private OnDemandService onDemandService;
    /**
     * Filled by the initFramework callback; init() takes the first status reported.
     */
    private final BlockingQueue<MainApplication.InitStatus> statuses = new ArrayBlockingQueue<>(5);

    @Before
    public void setUp() throws Exception {
        // Given each framework singleton class these tests touch, before the app is used.
        Host.forget(MediaSessionHandler.class, AimAdvertManager.class, OnDemandInfoManager.class, AimChromecast.class,
                VideoCastManager.class, CastContext.class, MediaRouter.class, SharedSettingsManager.class, DynamicHostManager.class);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The first bodies are placeholders, because the real ones need server.url, which exists
        // only once the server is built; both are rewritten below.
        server = new LocalServer()
                .put("/shared_settings.enc", "not decoded here")
                .put("/stations.xml", "<stations><station id=\"r1\" name=\"Radio One\" highQualityStreamUrl=\"" + "/live.pls" + "\"/></stations>")
                .put("/live.pls", "[playlist]\nFile1=" + "STREAM" + "\n")
                .put("/live.mp3", new byte[2048])
                .put("/preroll.mp3", new byte[1024])
                .put("/ep1.mp3", new byte[1024])
                .put("/ep2.mp3", new byte[1024]);
        // The playlist's File1 points at /live.mp3 on the same server.
        server.put("/live.pls", "[playlist]\nFile1=" + server.url("/live.mp3") + "\n");
        // The station's stream URL is the playlist, not the MP3, so starting it requires resolving
        // the PLS first; this version also adds a mime type.
        server.put("/stations.xml", "<stations><station id=\"r1\" name=\"Radio One\" highQualityStreamUrl=\""
                + server.url("/live.pls") + "\" mimeType=\"audio/mpeg\"/></stations>");
        // Each location pairs a server URL with a raw resource of the app's own.
        app.setSharedSettingsLocation(server.url("/shared_settings.enc"), R.raw.shared_settings_android_enc);
        app.setConfigLocation(server.url("/config.xml"), R.raw.dynamic_hosts);
        app.setStationsLocation(server.url("/stations.xml"), R.raw.dynamic_hosts);
        app.setIntroActivityClass(Activity.class);
    }

    @After
    public void tearDown() {
        // A cast session left connected by one test is ended, pending work is idled, and only then
        // is the server closed.
        AimChromecast.getInstance().disconnect();
        Host.idle();
        server.close();
    }

    /**
     * Builds the config document: the app element takes the given attributes, crash reports are
     * posted to /crash, analytics is enabled at /analytics, and extra is appended inside config,
     * e.g. an ads element. config("", "") yields a bare app element.
     */
    private void config(String app, String extra) {
        server.put("/config.xml", "<config><app " + app + "/>"
                + "<misc acraHttpPostUrl=\"" + server.url("/crash") + "\"/>"
                + "<analytics aimAnalyticsEnabled=\"true\" aimAnalyticsUrl=\"" + server.url("/analytics") + "\"/>"
                + extra + "</config>");
    }

    /**
     * Both services get the same audio library before they are served, so live and on-demand
     * playback use one player kind.
     */
    private MainApplication.InitStatus init(AudioLibrary library) throws Exception {
        StreamingService.setAudioLibrary(library);
        OnDemandService.setAudioLibrary(library);
        streamingService = Host.serve(app, StreamingService.class);
        onDemandService = Host.serve(app, OnDemandService.class);
        Host.serve(app, AimChromecastService.class);
        app.initFramework((status, data) -> statuses.add(status));
        // Returns null if no status arrives within 30 seconds, so the caller's assertEquals fails
        // instead of blocking forever.
        MainApplication.InitStatus status = statuses.poll(30, TimeUnit.SECONDS);
        Host.idle();
        return status;
    }

    private void awaitState(PlayerState state) throws Exception {
        // Compares the app's playerState field by identity against the enum constant.
        Host.await(() -> app.playerState == state);
    }

    @Test
    public void initialisesAgainstItsServer() throws Exception {
        config("forceUpdate=\"false\"", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        assertTrue(app.frameworkInitialised);
        // The station name is read back from the served stations.xml.
        assertEquals("Radio One", app.stations.getStation(0).getValue("name"));
        assertNotNull(app.streamingServiceBinder);
        assertNotNull(app.onDemandServiceBinder);
    }

    @Test
    public void aBuildBelowTheMinimumMustUpdateBeforeItIsDisabled() throws Exception {
        // This differs from the next test only in the minimum version: 1.0.1 gives
        // STATUS_FORCE_UPDATE and 1.0 gives STATUS_DISABLED, so the update check wins over
        // disableApp.
        config("forceUpdate=\"true\" forceUpdateMinSupportedAppVersion=\"1.0.1\" disableApp=\"true\"", "");
        assertEquals(MainApplication.InitStatus.STATUS_FORCE_UPDATE, init(AudioLibrary.NATIVE));
    }

    @Test
    public void aDisabledAppIsReported() throws Exception {
        config("forceUpdate=\"true\" forceUpdateMinSupportedAppVersion=\"1.0\" disableApp=\"true\"", "");
        assertEquals(MainApplication.InitStatus.STATUS_DISABLED, init(AudioLibrary.NATIVE));
    }

    @Test
    public void noNetworkIsReported() throws Exception {
        // With no active network, start-up reports STATUS_NO_NETWORK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(MainApplication.InitStatus.STATUS_NO_NETWORK, init(AudioLibrary.NATIVE));
    }

    @Test
    public void aStoredCrashReportIsPostedAndForegroundTrackingReachesAnalytics() throws Exception {
        // A crash report is stored in settings before start-up; after init it must be posted to
        // /crash and removed from settings.
        app.settings.set("CrashReportStackTrace", "java.lang.IllegalStateException: boom");
        app.settings.set("CrashReportTime", "1500000000");
        app.settings.save();
        config("", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        // get() throws if no hit on /crash was recorded.
        LocalServer.Hit crash = server.hits.stream().filter(h -> h.path.equals("/crash")).findFirst().get();
        assertTrue(crash.body.contains("STACK_TRACE=java.lang.IllegalStateException"));
        assertFalse(app.settings.contains("CrashReportStackTrace"));

        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).create();
        // The activity is registered before it starts, so its start and stop reach the app as
        // foreground and background.
        app.registerLifeCycleManagement(new WeakReference<>(activity.get()));
        activity.start();
        assertTrue(MainApplication.isForeground());
        activity.stop();
        assertTrue(MainApplication.isBackground());
        // The background event must reach the server before the analytics bodies are joined, or
        // sessionStop could still be missing.
        Host.await(() -> server.hits.stream().anyMatch(h -> h.body.contains("appEnterBackground")));
        String events = server.hits.stream().filter(h -> h.path.equals("/analytics")).map(h -> h.body)
                .reduce("", String::concat);
        assertTrue(events.contains("\"sessionStart\""));
        assertTrue(events.contains("\"appEnterForeground\""));
        assertTrue(events.contains("\"sessionStop\""));
    }

    /**
     * -1 when the session controller holds no playback state yet.
     */
    private int mediaSessionState() {
        PlaybackStateCompat state = MediaSessionHandler.getInstance(app).getController().getPlaybackState();
        return state == null ? -1 : state.getState();
    }

    @Test
    public void aLiveStationPlaysAndStopsThroughItsService() throws Exception {
        config("", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        Host.decodeMedia(600_000);
        app.initStream(app.stations.getStation(0), false, true);
        app.startStreaming();
        awaitState(PlayerState.PLAYING);
        // the PLS was resolved and the stream asked for through the metadata proxy
        assertEquals(1, server.count("/live.pls"));
        assertTrue(app.isPlaying());
        ShadowService service = shadowOf(streamingService);
        // The streaming service's foreground notification is titled with the station name.
        assertEquals("Radio One", service.getLastForegroundNotification().extras.getString("android.title"));
        Host.await(() -> mediaSessionState() == PlaybackStateCompat.STATE_PLAYING);

        app.stopStreaming();
        awaitState(PlayerState.STOPPED);
        assertFalse(app.isPlaying());
        Host.await(() -> service.isForegroundStopped());
        // no notification is left listening for its dismissal
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction("NOTIFICATION_DELETED")));
    }

    @Test
    public void anEpisodeThatCannotBeLoadedIsReportedAndLetGo() throws Exception {
        config("", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        // Robolectric's ShadowMediaPlayer throws this IOException when the player is given that
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/gone.mp3")), new IOException("unreachable"));
        List<PlayerState> heard = new CopyOnWriteArrayList<>();
        app.addAudioEventListener(event -> heard.add(event.state));
        app.initOnDemand(new ArrayList<>(Arrays.asList(new OnDemandItem("Gone", "Unreachable", server.url("/gone.mp3"), server.url("/gone.mp3"), "audio/mpeg"))), 0, false);
        app.startOnDemand();
        // The failure reaches listeners as ERROR, and the episode is not left playing.
        Host.await(() -> heard.contains(PlayerState.ERROR));
        assertFalse(app.isOnDemandPlaying());
    }

    /**
     * Shared by the native and Exo tests. Positions allow 1,500 ms either way: 30 s of play gives
     * about 30,000 ms; 10 s while paused leaves it there; after resuming, a seek to 90,000 plus 5
     * s gives about 95,000.
     */
    private void onDemandPlaysPausesSeeksAndMovesOn(AudioLibrary library) throws Exception {
        config("", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(library));
        Host.decodeMedia(120_000);
        OnDemandItem first = new OnDemandItem("Episode 1", "First", server.url("/ep1.mp3"), null, "audio/mpeg");
        first.id = "ep1";
        OnDemandItem second = new OnDemandItem("Episode 2", "Second", server.url("/ep2.mp3"), null, "audio/mpeg");
        second.id = "ep2";
        app.initOnDemand(new ArrayList<>(Arrays.asList(first, second)), 0, false);
        assertTrue(app.startOnDemand());
        Host.await(() -> app.getOnDemandDuration() == 120_000 && app.isOnDemandPlaying() && !app.isOnDemandPaused());

        Host.play(Duration.ofSeconds(30));
        assertEquals(30_000, app.getOnDemandPosition(), 1500);
        app.pauseResumeOnDemand();
        Host.await(() -> app.isOnDemandPaused());
        Host.play(Duration.ofSeconds(10));
        assertEquals(30_000, app.getOnDemandPosition(), 1500);
        app.pauseResumeOnDemand();
        app.seekOnDemand(90_000);
        Host.play(Duration.ofSeconds(5));
        assertEquals(95_000, app.getOnDemandPosition(), 1500);
        // the resume point is kept
        assertEquals(95_000, app.getOnDemandInfo("ep1").position, 1500);
        assertEquals(120_000, app.getOnDemandInfo("ep1").duration);

        // The position check below 90,000 tells the second episode's player from the first, which
        // stood near 95,000.
        app.nextOnDemand();
        // the first episode's player answers until the second one is prepared
        Host.await(() -> app.getOnDemandPlaylistIdx() == 1 && app.getOnDemandDuration() == 120_000 && app.isOnDemandPlaying()
                && app.getOnDemandPosition() < 90_000);
        Host.play(Duration.ofSeconds(3));
        // Three seconds into the second episode gives about 3,000 ms.
        assertEquals(3_000, app.getOnDemandPosition(), 1500);
        // the Exo player reads the media through its own data source
        if (library == AudioLibrary.EXO) Host.await(() -> server.count("/ep2.mp3") > 0);
        else assertEquals(0, server.count("/ep2.mp3"));
        // Playback is stopped and the test holds until the app no longer reports it playing.
        app.stopOnDemand();
        Host.await(() -> !app.isOnDemandPlaying());
    }

    @Test
    public void onDemandItemsPlayThroughTheNativePlayer() throws Exception {
        onDemandPlaysPausesSeeksAndMovesOn(AudioLibrary.NATIVE);
    }

    @Test
    public void onDemandItemsPlayThroughTheExoPlayer() throws Exception {
        onDemandPlaysPausesSeeksAndMovesOn(AudioLibrary.EXO);
    }

    /** The framework started with a pre-roll advert on the server, and the live station chosen. */
    private List<PlayerState> preRollReady() throws Exception {
        // One advert unit, "preroll", holds one advert whose audio is on the server and whose
        // impression, midpoint and complete events each have their own /track path.
        server.put("/adverts.json", "{\"adUnits\":[{\"id\":\"preroll\",\"type\":\"audio\",\"adverts\":[{\"id\":\"ad1\","
                + "\"audioUrl\":\"" + server.url("/preroll.mp3") + "\",\"trackingEvents\":["
                + "{\"type\":\"impression\",\"url\":\"" + server.url("/track/impression") + "\"},"
                + "{\"type\":\"impression.midpoint\",\"url\":\"" + server.url("/track/midpoint") + "\"},"
                + "{\"type\":\"impression.complete\",\"url\":\"" + server.url("/track/complete") + "\"}]}]}]}");
        // The ads element goes in through config's extra argument, with preloading on.
        config("", "<ads aimAdvertsUrl=\"" + server.url("/adverts.json") + "\" aimAdvertsPreLoad=\"true\"/>");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.EXO));
        Host.decodeMedia(600_000);
        List<PlayerState> heard = new CopyOnWriteArrayList<>();
        app.addAudioEventListener(event -> heard.add(event.state));
        // The station is chosen but not started; the advert manager starts it.
        app.initStream(app.stations.getStation(0), false, true);
        return heard;
    }

    @Test
    public void aPreRollAdvertPlaysBeforeTheStreamAndItsTrackingIsRequested() throws Exception {
        List<PlayerState> heard = preRollReady();
        // The advert is played from the cache directory as _preroll.mp3, described to Robolectric
        // as 20,000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getCacheDir() + "/_preroll.mp3"), new ShadowMediaPlayer.MediaInfo(20_000, 0));

        AimAdvertManager.getInstance().startStreamingWithPreRollId("preroll");
        Host.await(() -> heard.contains(PlayerState.PRE_ROLL_STARTED));
        Host.await(() -> server.count("/track/impression") == 1);
        assertEquals(0, server.count("/track/complete"));
        // Twenty-two one-second steps run past the 20-second advert, so the midpoint fires exactly
        // once and the complete event fires.
        for (int second = 0; second < 22; second++) Host.play(Duration.ofSeconds(1));
        Host.await(() -> server.count("/track/complete") == 1);
        assertEquals(1, server.count("/track/midpoint"));
        assertTrue(heard.indexOf(PlayerState.PRE_ROLL_STOPPED) > heard.indexOf(PlayerState.PRE_ROLL_STARTED));
        // the stream itself came after the advert's audio was fetched
        assertTrue(server.count("/live.mp3") > 0);
        Host.await(() -> app.isPlaying());
    }

    @Test
    public void aPreRollAdvertThatCannotBeReadGivesWayToTheStream() throws Exception {
        List<PlayerState> heard = preRollReady();
        // The cached advert throws when read, so the advert stops without playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getCacheDir() + "/_preroll.mp3"), new IOException("unreadable"));
        AimAdvertManager.getInstance().startStreamingWithPreRollId("preroll");
        Host.await(() -> heard.contains(PlayerState.PRE_ROLL_STOPPED));
        // the stream muted for it is heard again
        assertTrue(heard.lastIndexOf(PlayerState.UNMUTE) > heard.indexOf(PlayerState.MUTE));
        Host.await(() -> app.isPlaying());
    }

    @Test
    public void anOnDemandPreRollWithNothingToPlayStartsTheEpisode() throws Exception {
        // The advert has no audio URL, so there is nothing to play before the episode.
        server.put("/adverts.json", "{\"adUnits\":[{\"id\":\"preroll\",\"type\":\"audio\",\"adverts\":[{\"id\":\"silent\"}]}]}");
        config("", "<ads aimAdvertsUrl=\"" + server.url("/adverts.json") + "\" aimAdvertsPreLoad=\"true\"/>");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        Host.decodeMedia(120_000);
        app.initOnDemand(new ArrayList<>(Arrays.asList(new OnDemandItem("Episode 1", "First", server.url("/ep1.mp3"), null, "audio/mpeg"))), 0, false);
        // The unit id is set before startOnDemandWithPreRoll, which takes no id itself.
        AimAdvertManager.getInstance().setPreRollAdUnitId("preroll");
        AimAdvertManager.getInstance().startOnDemandWithPreRoll();
        Host.await(() -> app.isOnDemandPlaying());

        // and from the adverts already held, with no station chosen
        app.stopOnDemand();
        Host.await(() -> !app.isOnDemandPlaying());
        // This time the unit id is passed directly, using adverts already loaded.
        AimAdvertManager.getInstance().startOnDemandWithPreRollId("preroll");
        Host.await(() -> app.isOnDemandPlaying());
    }

    @Test
    public void connectingTheCastDeviceHandsThePlayingStreamOverToIt() throws Exception {
        // Casting is enabled through an attribute on the app element.
        config("chromecastEnabled=\"true\"", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        Host.decodeMedia(600_000);
        app.initStream(app.stations.getStation(0), false, true);
        app.startStreaming();
        awaitState(PlayerState.PLAYING);

        MediaRouter router = MediaRouter.getInstance(app);
        // Selecting the route at index 1 starts the cast session whose remote client is read next.
        router.selectRoute(router.getRoutes().get(1));
        RemoteMediaClient device = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        Host.await(() -> device.getMediaInfo() != null);
        Host.play(Duration.ofSeconds(1));
        assertTrue(device.isPlaying());
        // the device was given the stream the playlist lists, not the playlist
        assertEquals(server.url("/live.mp3"), device.getMediaInfo().getContentId());
        // The local streaming service has stopped while the app still reports playing, so playback
        // now runs on the device.
        assertFalse(app.streamingServiceBinder.isPlaying());
        assertTrue(app.isPlaying());

        app.stopStreaming();
        // Stopping the stream stops the device and clears its media.
        Host.await(() -> !device.isPlaying() && device.getMediaInfo() == null);
        AimChromecast.getInstance().disconnect();
        Host.await(() -> !AimChromecast.getInstance().isConnected());
    }

    @Test
    public void aPreRollOnTheCastDeviceGoesBeforeTheChosenEpisode() throws Exception {
        config("chromecastEnabled=\"true\"", "");
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(AudioLibrary.NATIVE));
        MediaRouter router = MediaRouter.getInstance(app);
        router.selectRoute(router.getRoutes().get(1));
        RemoteMediaClient device = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        Host.await(() -> AimChromecast.getInstance().isConnected());
        OnDemandItem first = new OnDemandItem("Episode 1", "First", server.url("/ep1.mp3"), null, "audio/mpeg");
        OnDemandItem second = new OnDemandItem("Episode 2", "Second", server.url("/ep2.mp3"), null, "audio/mpeg");
        // Starting at index 1 chooses the second episode.
        app.initOnDemand(new ArrayList<>(Arrays.asList(first, second)), 1, false);
        app.setPreRollOnDemandUrl(server.url("/preroll.mp3"));
        app.startOnDemand();
        // The device is given the advert first.
        Host.await(() -> device.getMediaInfo() != null && device.getMediaInfo().getContentId().equals(server.url("/preroll.mp3")));
        Host.idle(); // the app hears the device buffering the advert

        device.stop(); // the advert is over
        // Once the advert ends, the chosen episode follows as on-demand rather than live, keeping
        // playlist index 1.
        Host.await(() -> device.getMediaInfo() != null && device.getMediaInfo().getContentId().equals(server.url("/ep2.mp3")));
        assertFalse(AimChromecast.getInstance().isLive());
        assertEquals(1, AimChromecast.getInstance().getOnDemandPlaylistIdx());
    }
}
