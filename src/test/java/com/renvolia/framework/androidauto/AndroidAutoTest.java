/*
 * Drives DocsOnOneAndroidAutoService as a car head unit would, through a MediaBrowserCompat bound
 * to it over the MediaBrowserServiceCompat intent. The app is prepared against a LocalServer, and
 * the service is created by Robolectric with its binder registered for that intent, so connect()
 * reaches it. Tests browse by subscribing to each parent, check which calling packages get a root,
 * play a media id and skip through the queue, and run a search that is spoken. tearDown resets the
 * static Feed.background, stops on-demand playback, disconnects and closes the server, in that
 * order.
 */
package com.renvolia.framework.androidauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.renvolia.docsonone.AppTest;
import com.renvolia.docsonone.DocsOnOneAndroidAutoService;
import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.DocsOnOneMainApplication.CurrentPodcast;
import com.renvolia.framework.model.Feed;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.testing.Host;
import com.renvolia.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The car's part: a media browser connecting to the app's service and browsing; its transport
 * controls (which Robolectric's media session doesn't carry) call the service as the session's
 * callback does.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {

    private DocsOnOneMainApplication app;
    private LocalServer server;
    private MediaBrowserCompat browser;
    /**
     * Typed with wildcards because the tests only call the framework's own service methods, such
     * as onGetRoot, playFromMediaId, skipToNext and search.
     */
    private AimAndroidAutoService<?, ?> service;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        app = AppTest.prepare(server);
        ComponentName component = new ComponentName(app, DocsOnOneAndroidAutoService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // The bind intent is passed so that onBind below is given the same intent the browser will
        // use.
        service = Robolectric.buildService(DocsOnOneAndroidAutoService.class, bind).create().get();
        // The shadow's binding table makes the browser's bindService receive the binder the
        // service itself returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, so setup holds on isConnected before any test browses.
        Host.await(browser::isConnected);
    }

    @After
    public void tearDown() {
        // Feed.background is static, so it is cleared here to keep the value set by one test from
        // reaching the next.
        Feed.background = false;
        app.stopOnDemand();
        browser.disconnect();
        Host.idle();
        server.close();
    }

    /**
     * Subscribes to a parent and collects each child as "mediaId=title", holds until the first
     * onChildrenLoaded arrives, then unsubscribes so a later call on the same parent starts a
     * fresh subscription.
     */
    private List<String> children(String parentId) throws Exception {
        List<String> titles = new ArrayList<>();
        List<Boolean> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) titles.add(child.getMediaId() + "=" + child.getDescription().getTitle());
                // This flag, not the titles, ends the wait, so an empty list of children still
                // returns.
                loaded.add(true);
            }
        });
        Host.await(() -> !loaded.isEmpty());
        browser.unsubscribe(parentId);
        return titles;
    }

    /**
     * Media ids are the episode URL on the local server, a bar, then the list name, e.g.
     * server.url("/tory.mp3") + "|library".
     */
    private String mediaId(String path, String list) {
        return server.url(path) + "|" + list;
    }

    @Test
    public void theRootAndEachListLoad() throws Exception {
        // the app's own screens are in the background while the car browses
        Feed.background = true;
        // The root offers three lists in this order, each as id=title.
        assertEquals("[library=Library, education=Education, playlist=My Playlist]", children(browser.getRoot()).toString());
        // the car's start takes the shared settings from where the app's setting points
        assertEquals(1, server.count("/shared_settings.enc"));
        // Library episodes keep their feed order; each id names the list it came from.
        assertEquals("[" + mediaId("/mine.mp3", "library") + "=Mine Story, " + mediaId("/tory.mp3", "library") + "=DocArchive: Islanders, "
                + mediaId("/lake.mp3", "library") + "=Lake Tale]", children("library").toString());
        assertEquals("[" + mediaId("/class.mp3", "education") + "=Classroom Voices]", children("education").toString());
        // Nothing has been added to the playlist, so it loads empty.
        assertEquals("[]", children("playlist").toString());
    }

    @Test
    public void onlyTheAppTheSystemAndAndroidAutoMayBrowse() {
        // A package whose uid has no packages registered gets no root.
        assertNull(service.onGetRoot("com.example.other", 54321, null));
        shadowOf(app.getPackageManager()).setPackagesForUid(54321, "com.example.other");
        // Claiming the Android Auto package name is not enough: uid 54321 now belongs to another
        // package, so the answer is still null.
        assertNull(service.onGetRoot(AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME, 54321, null));
        shadowOf(app.getPackageManager()).setPackagesForUid(54322, AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME);
        // Only when the uid really maps to the Android Auto package is a root returned.
        assertNotNull(service.onGetRoot(AimAndroidAutoService.ANDROID_AUTO_PACKAGE_NAME, 54322, null));
    }

    /**
     * What the service publishes to the session for the episode playing, as the car shows it: title
     * and subtitle (Robolectric's session doesn't hand metadata on to a controller).
     */
    private String nowPlaying() {
        // null when the service has published nothing; otherwise "title / subtitle".
        MediaMetadataCompat metadata = service.getCurrentMetadata();
        return metadata == null ? null : metadata.getDescription().getTitle() + " / " + metadata.getDescription().getSubtitle();
    }

    @Test
    public void aMediaIdPlaysItsEpisodeAndTheQueueSkipsBothWays() throws Exception {
        // Both lists are browsed before a media id from one of them is played.
        children("library");
        children("education");
        // Called on the service directly, as the session callback would call it.
        service.playFromMediaId(mediaId("/tory.mp3", "library"), null);
        Host.await(() -> app.getOnDemandState() == PlayerState.PLAYING);
        assertEquals("DocArchive: Islanders", app.currentOnDemand.title);
        assertEquals("DocArchive: Islanders", CurrentPodcast.podcast.title);
        // The subtitle published for the episode holds its description followed by place and year.
        Host.await(() -> "DocArchive: Islanders / Life on Tory, Islands, Donegal, 1989".equals(nowPlaying()));

        // Skipping follows the library's order from the played episode: Islanders, then Lake Tale
        // forward; backward twice from Lake Tale reaches Mine Story.
        service.skipToNext();
        Host.await(() -> "Lake Tale".equals(app.currentOnDemand.title) && app.getOnDemandState() == PlayerState.PLAYING);
        Host.await(() -> "Lake Tale / Fishing the lake in Kerry, 2019".equals(nowPlaying()));
        service.skipToPrevious();
        Host.await(() -> "DocArchive: Islanders".equals(app.currentOnDemand.title) && app.getOnDemandState() == PlayerState.PLAYING);
        service.skipToPrevious();
        Host.await(() -> "Mine Story".equals(app.currentOnDemand.title) && app.getOnDemandState() == PlayerState.PLAYING);
    }

    @Test
    public void aSearchWithNoMatchIsSpokenAndUnmutesAfterwards() throws Exception {
        List<PlayerState> heard = new CopyOnWriteArrayList<>();
        app.addAudioEventListener(event -> heard.add(event.state));
        // MUTE is already recorded when search returns, so the mute happens at once, before speech
        // starts.
        service.search("zebra", null);
        assertEquals("[MUTE]", heard.toString());
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("No results found for zebra", shadowOf(speech).getLastSpokenText());
        // the engine speaks it and is done
        Host.idle();
        assertEquals("[MUTE, UNMUTE]", heard.toString());
    }
}
