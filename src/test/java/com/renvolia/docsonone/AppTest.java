/*
 * Runs the app end to end under Robolectric against a LocalServer that serves the config, the two
 * feeds and the refine lists, with Host running the player services, decoding media and advancing
 * the clock. prepare resets singletons and the CurrentPodcast statics, saves the config URLs into
 * the app's settings and registers the services. Most tests then call launch, which follows
 * IntroActivity into MainActivity, and open, which taps a Library row into PodcastActivityV2.
 * Loading and playback are asynchronous, so assertions wait with Host.await, and simulated time
 * moves forward with Host.play or seconds. tearDown stops playback and the sleep timer and idles
 * before closing the server.
 */
package com.renvolia.docsonone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.renvolia.docsonone.DocsOnOneMainApplication.CurrentPodcast;
import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.fragment.EducationFragment;
import com.renvolia.docsonone.fragment.LibraryFragment;
import com.renvolia.docsonone.fragment.MyPlaylistFragment;
import com.renvolia.docsonone.fragment.PodcastFragment;
import com.renvolia.docsonone.fragment.RefineFragment;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.player.AudioLibrary;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.testing.Host;
import com.renvolia.testing.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app as its user drives it, against documents served on 127.0.0.1; the test does the host's
 * part (services, media, download progress).
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private DocsOnOneMainApplication app;
    private LocalServer server;
    /**
     * Set by launch and used by tests to pause, stop or resume the main screen; it stays null in
     * tests that never call launch.
     */
    private ActivityController<MainActivity> main;

    /**
     * Every item gets the same ten-minute duration and publication date and an audio enclosure; a
     * downloadlink appears only when worksheet is non-null. Paths become absolute URLs through
     * server.url, so "/mine.pdf" is served by this same server.
     */
    private static String item(LocalServer server, String title, String description, String audio, String worksheet) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<itunes:duration>0:10:00</itunes:duration><pubDate>Tue, 5 Mar 2019 10:00:00 GMT</pubDate>"
                + (worksheet == null ? "" : "<downloadlink>" + server.url(worksheet) + "</downloadlink>")
                + "<enclosure url=\"" + server.url(audio) + "\" type=\"audio/mpeg\"/></item>";
    }

    /**
     * The itunes namespace is declared on the root because every item carries an itunes:duration
     * element.
     */
    private static String rss(String... items) {
        return "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Docs</title>"
                + String.join("", items) + "</channel></rss>";
    }

    /**
     * A process's fresh start: the backend's documents on the server, the app's config setting
     * pointing at it, its player services run by the host.
     */
    public static DocsOnOneMainApplication prepare(LocalServer server) throws Exception {
        // Singletons from an earlier test in the same process are forgotten and the current
        // podcast and its info are nulled, so each test starts as a fresh process would.
        Host.forget(MediaSessionHandler.class, AimAdvertManager.class, OnDemandInfoManager.class, AimChromecast.class, VideoCastManager.class,
                CastContext.class, MediaRouter.class, SharedSettingsManager.class, DynamicHostManager.class, ATInternetManager.class);
        CurrentPodcast.podcast = null;
        CurrentPodcast.info = null;
        DocsOnOneMainApplication app = (DocsOnOneMainApplication) RuntimeEnvironment.getApplication();
        // The shared settings body is served as is. The config points each feed and the page URL
        // at the server, and its share template is what the sharing test checks: "Hear #DOC_NAME#
        // at #LINK_URL#" becomes "Hear Mine Story at <server>/docs". downloadPollTimeSecs is 5,
        // which the download test matches with a five-second Host.play. The podcast feed holds
        // three items whose descriptions carry the themes, counties and years searched for: Mine
        // Story (Mining, Kerry, 2019, with worksheet), DocArchive: Islanders (Islands, Donegal,
        // 1989) and Lake Tale (Kerry, 2019).
        server.put("/shared_settings.enc", "not decoded here")
                .put("/config.xml", "<config><urls podcastFeedUrl=\"" + server.url("/podcasts.xml") + "\" educationFeedUrl=\"" + server.url("/education.xml")
                        + "\" refineFeedUrl=\"" + server.url("/refines.xml") + "\" pageUrl=\"" + server.url("/docs") + "\"/>"
                        + "<text shareSubject=\"Listen\" shareMessage=\"Hear #DOC_NAME# at #LINK_URL#\" shareWorksheetSubject=\"Worksheet\" shareWorksheetMessage=\"#DOC_NAME#: #LINK_URL#\"/>"
                        + "<analytics aimAnalyticsEnabled=\"true\" aimAnalyticsUrl=\"" + server.url("/analytics") + "\"/>"
                        + "<misc downloadPollTimeSecs=\"5\"/><ads adAliasBottom=\"bottom\" adHostName=\"ads\" adNetworkId=\"1\" adSubNetworkId=\"2\"/></config>")
                .put("/podcasts.xml", rss(item(server, "Mine Story", "Coal miners of Kerry, Mining, 2019", "/mine.mp3", "/mine.pdf"),
                        item(server, "DocArchive: Islanders", "Life on Tory, Islands, Donegal, 1989", "/tory.mp3", null),
                        item(server, "Lake Tale", "Fishing the lake in Kerry, 2019", "/lake.mp3", null)))
                .put("/education.xml", rss(item(server, "Classroom Voices", "Teachers remember", "/class.mp3", null)))
                .put("/refines.xml", "<refines><themes><theme>Islands</theme><theme>Mining</theme></themes>"
                        + "<counties><county>Donegal</county><county>Kerry</county></counties></refines>");
        // The URLs are saved, not only set, before any activity starts, so IntroActivity finds
        // them when it initialises.
        app.settings.set(IntroActivity.SHARED_SETTINGS_URL_KEY, server.url("/shared_settings.enc"));
        app.settings.set(IntroActivity.CONFIG_URL_KEY, server.url("/config.xml"));
        app.settings.save();
        // Both player services are set to the NATIVE library before Host is asked to serve them.
        StreamingService.setAudioLibrary(AudioLibrary.NATIVE);
        OnDemandService.setAudioLibrary(AudioLibrary.NATIVE);
        Host.serve(app, StreamingService.class);
        Host.serve(app, OnDemandService.class);
        Host.serve(app, AimChromecastService.class);
        // Decoded media lasts 600000 ms, ten minutes, the same as each item's 0:10:00; the sleep
        // timer test changes this to 3600000 and later 60000.
        Host.decodeMedia(600_000);
        return app;
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        app = prepare(server);
    }

    @After
    public void tearDown() {
        // Playback and the sleep timer are stopped and pending work is idled while the server is
        // still open, so no leftover request reaches a closed server.
        app.stopOnDemand();
        app.cancelSleepTimer();
        Host.idle();
        server.close();
    }

    /**
     * Fragments without a view are skipped, so a fragment that is registered but not yet created
     * or already destroyed never matches; when none matches the test fails with the type's name.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.lstItems);
    }

    /**
     * A list with no adapter yields an empty list instead of failing; each item is cast to
     * PodcastItem, so only lists of episodes can be read this way.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((PodcastItem) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call consumes one start. The
     * activity is built from that same intent so its extras reach it, and setup takes it through
     * create, start and resume.
     */
    private static <T extends FragmentActivity> ActivityController<T> next(FragmentActivity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The launcher, up to the main screen with the Library listed. */
    private MainActivity launch() throws Exception {
        // Launching must make the intro start MainActivity and finish itself; the Library counts
        // as ready once it lists all three feed items.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.await(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertTrue(intro.isFinishing());
        main = next(intro, MainActivity.class);
        Host.await(() -> list(fragment(main.get(), LibraryFragment.class)).getCount() == 3);
        return main.get();
    }

    /** Opens the Library's episode at the position, and waits until its page shows. */
    private PodcastActivityV2 open(MainActivity activity, int position) throws Exception {
        // With a null view the click goes straight to the list's item click listener for that
        // position.
        list(fragment(activity, LibraryFragment.class)).performItemClick(null, position, 0);
        PodcastActivityV2 page = next(activity, PodcastActivityV2.class).get();
        // The page is ready once its pager has an adapter and the current fragment has a view.
        Host.await(() -> page(page) != null);
        return page;
    }

    private static View page(PodcastActivityV2 activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        if (pager.getAdapter() == null) return null;
        // instantiateItem is called for the current position to get at its PodcastFragment; page
        // returns null while the pager has no adapter, which is what open waits on.
        PodcastFragment fragment = (PodcastFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return fragment.getView();
    }

    private void playFirst(PodcastActivityV2 page) throws Exception {
        // One click on the episode's play button must bring the on-demand player to PLAYING.
        page(page).findViewById(R.id.btnOnDemandPlayStopPodcast).performClick();
        Host.await(() -> app.getOnDemandState() == PlayerState.PLAYING);
    }

    @Test
    public void theLauncherInitialisesAndOpensTheLibraryOfThreeTabs() throws Exception {
        MainActivity activity = launch();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabType);
        assertEquals(3, tabs.getTabCount());
        // On launch the middle tab of three is selected and the pager shows its page 1.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pgrMain)).getCurrentItem());
        assertEquals("[Mine Story, DocArchive: Islanders, Lake Tale]", titles(list(fragment(activity, LibraryFragment.class))).toString());
        // a swipe to another page selects its tab
        ((ViewPager) activity.findViewById(R.id.pgrMain)).setCurrentItem(2);
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    /** The AIM analytics events posted so far, as "type page". */
    private List<String> analyticsEvents() throws Exception {
        // Every request posted to /analytics is parsed and each event in its events array is
        // flattened to "type page"; optString gives an empty string when page is absent, so such
        // an event reads "type " with a trailing space.
        List<String> events = new ArrayList<>();
        for (LocalServer.Hit hit : server.hits) {
            if (!hit.path.equals("/analytics")) continue;
            JSONArray posted = new JSONObject(hit.body).getJSONArray("events");
            for (int i = 0; i < posted.length(); i++) events.add(posted.getJSONObject(i).getString("type") + " " + posted.getJSONObject(i).optString("page"));
        }
        return events;
    }

    @Test
    public void eachScreenTellsTheAnalyticsItAppearedAndDisappears() throws Exception {
        open(launch(), 0);
        // Stopping the main screen, left behind the episode page, must post its disappear event,
        // which the test waits for before reading the whole list.
        main.pause().stop();
        Host.await(() -> analyticsEvents().contains("pageWillDisappear MainActivity"));
        List<String> events = analyticsEvents();
        assertTrue(events.contains("pageDidAppear MainActivity"));
        // Events are collected in posting order across hits, so the main screen's appearance must
        // be sent before the episode page's.
        assertTrue(events.indexOf("pageDidAppear MainActivity") < events.indexOf("pageDidAppear PodcastActivityV2"));
    }

    @Test
    public void aNewMainScreenClosesTheScreensOpenBeforeIt() throws Exception {
        PodcastActivityV2 page = open(launch(), 0);
        // A second MainActivity built directly while the episode page is open must, after idling,
        // leave the earlier main screen and the page finishing and itself still running.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        assertTrue(page.isFinishing());
        assertTrue(main.get().isFinishing());
        assertFalse(reopened.isFinishing());
    }

    @Test
    public void aStatusOtherThanInitialisedIsToldToTheUser() throws Exception {
        // Serving a config with disableApp makes initialisation end in another status: the intro
        // shows its status dialog fragment, starts no activity, and finishes once the positive
        // button is clicked.
        server.put("/config.xml", "<config><app disableApp=\"true\"/></config>");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.await(() -> intro.getSupportFragmentManager().findFragmentByTag("InitStatusDialogFragment") != null);
        assertNull(shadowOf(intro).peekNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("The app is not available at the moment", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void theLibraryFiltersNarrowItAndEducationListsItsFeed() throws Exception {
        MainActivity activity = launch();
        LibraryFragment library = fragment(activity, LibraryFragment.class);
        // The DocArchive filter leaves only the DocArchive: item, and New leaves the other two in
        // feed order.
        library.getView().findViewById(R.id.filterDocArchive).performClick();
        Host.await(() -> titles(list(library)).toString().equals("[DocArchive: Islanders]"));
        library.getView().findViewById(R.id.filterNew).performClick();
        Host.await(() -> titles(list(library)).toString().equals("[Mine Story, Lake Tale]"));
        // a row's links don't take the tap meant for the row
        ListView rows = list(library);
        // getView with a null convertView builds a fresh row, whose descendants must be blocked
        // from focus so row taps reach the list.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getDescendantFocusability());
        library.getView().findViewById(R.id.filterAll).performClick();
        Host.await(() -> list(library).getCount() == 3);

        // The Education tab lists its own feed, independent of the Library filters.
        Host.await(() -> titles(list(fragment(activity, EducationFragment.class))).toString().equals("[Classroom Voices]"));
    }

    @Test
    public void theLibraryTabsWithNoFeedYetLeaveTheListEmpty() throws Exception {
        // The podcast feed fails with 404, so launch is not used, since it waits for three rows;
        // the intro is followed by hand instead.
        server.fail("/podcasts.xml", 404);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.await(() -> shadowOf(intro).peekNextStartedActivity() != null);
        LibraryFragment library = fragment(next(intro, MainActivity.class).get(), LibraryFragment.class);
        library.getView().findViewById(R.id.filterNew).performClick();
        // The count is read right after the click without waiting, since no feed is there to load.
        assertEquals(0, list(library).getCount());
    }

    @Test
    public void anEpisodePlaysAndPausesAndTheNowPlayingBarFollowsAndMovesOn() throws Exception {
        MainActivity activity = launch();
        PodcastActivityV2 page = open(activity, 0);
        playFirst(page);
        ImageButton pagePlay = (ImageButton) page(page).findViewById(R.id.btnOnDemandPlayStopPodcast);
        Host.await(() -> "Pause".equals(pagePlay.getContentDescription()));
        // The playing podcast's id is its enclosure URL, here the first item's audio.
        assertEquals(server.url("/mine.mp3"), CurrentPodcast.podcast.id);

        pagePlay.performClick();
        // A second click on the same button pauses, and its description switches back to Play.
        Host.await(() -> app.isOnDemandPaused() && "Play".equals(pagePlay.getContentDescription()));

        // The main screen is paused and resumed before its now-playing bar is read, and the bar
        // must show the paused episode and control it.
        main.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lytControls).getVisibility());
        assertEquals("Mine Story", ((TextView) activity.findViewById(R.id.txtInfo1)).getText().toString());
        ImageButton barPlay = (ImageButton) activity.findViewById(R.id.btnOnDemandPlayStop);
        Host.await(() -> "Play".equals(barPlay.getContentDescription()));
        barPlay.performClick();
        Host.await(() -> !app.isOnDemandPaused() && "Pause".equals(barPlay.getContentDescription()));

        // at the end of the episode the player moves on through the Library, and the bar with it
        Host.play(Duration.ofSeconds(601));
        Host.await(() -> "DocArchive: Islanders".equals(((TextView) activity.findViewById(R.id.txtInfo1)).getText().toString()));
        assertEquals(1, CurrentPodcast.info.position);
    }

    @Test
    public void anEpisodeAddedToThePlaylistDownloadsWithProgressAndRemovingItDeletesTheRow() throws Exception {
        // An active, connected Wi-Fi network is set before launch, ahead of the playlist download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity activity = launch();
        PodcastActivityV2 page = open(activity, 0);
        TextView playlistButton = (TextView) page(page).findViewById(R.id.btnPlaylist);
        playlistButton.performClick();
        // Adding to the playlist registers the episode as a download and queues exactly one
        // DownloadManager request for its audio URL.
        Host.await(() -> app.infoManager.containsDownloadPodcast(server.url("/mine.mp3")));
        assertEquals("Remove from playlist", playlistButton.getText().toString());
        DownloadManager downloads = app.podcastDownloadManager;
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(server.url("/mine.mp3"), shadowOf(request).getUri().toString());

        main.pause().resume();
        MyPlaylistFragment playlist = fragment(activity, MyPlaylistFragment.class);
        assertEquals("[Mine Story]", titles(list(playlist)).toString());
        // The request reports 250 of 1000 bytes while running; after the five-second poll interval
        // the stored percent is 250 * 100 / 1000 = 25, and the playlist row's bar shows it.
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setBytesSoFar(250);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        Host.play(Duration.ofSeconds(5));
        Host.await(() -> app.infoManager.getDownloadPodcastPercent(server.url("/mine.mp3")) == 25);
        ListView rows = list(playlist);
        // The row is rebuilt from the adapter's current data rather than read from the screen.
        ProgressBar progress = (ProgressBar) rows.getAdapter().getView(0, null, rows).findViewById(R.id.prgPodcastDownload);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(25, progress.getProgress());

        // Clicking the same button again removes the episode, cancels its request, and after a
        // resume the playlist is empty.
        playlistButton.performClick();
        Host.await(() -> !app.infoManager.containsDownloadPodcast(server.url("/mine.mp3")));
        assertEquals(0, shadowOf(downloads).getRequestCount());
        main.pause().resume();
        assertEquals(0, list(playlist).getCount());
    }

    @Test
    public void theSearchComposerOpensResultsForKeywordThemeCountyAndYear() throws Exception {
        MainActivity activity = launch();
        // The composer's pages take their items from the refine feed, so its two themes must be
        // loaded before the menu opens it.
        Host.await(() -> app.refineFeed.getThemes().size() == 2);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        SearchComposerActivity composer = next(activity, SearchComposerActivity.class).get();
        ((TextView) composer.findViewById(R.id.keywordEdit)).setText("kerry");
        List<RefineFragment> refines = new ArrayList<>();
        // Every fragment is cast to RefineFragment; going by the picks, page 0 lists themes
        // [Islands, Mining], page 1 counties [Donegal, Kerry], and page 2 years counting down from
        // the current year.
        for (Fragment fragment : composer.getSupportFragmentManager().getFragments()) refines.add((RefineFragment) fragment);
        assertEquals(3, refines.size());
        pick(refines.get(0), 1); // Mining
        pick(refines.get(1), 1); // Kerry
        // The year page's position is years back from now, so the current year minus 2019 lands on
        // 2019; in 2025 that is position 6.
        pick(refines.get(2), Calendar.getInstance().get(Calendar.YEAR) - 2019);
        composer.findViewById(R.id.searchBut).performClick();

        SearchActivity results = next(composer, SearchActivity.class).get();
        // The title upper-cases the keyword and each choice, in order, with AND before the year.
        // Only Mine Story matches kerry, Mining, Kerry and 2019; Lake Tale lacks Mining.
        assertEquals("Results for KERRY , MINING , KERRY AND 2019", ((TextView) results.findViewById(R.id.txtTitle)).getText().toString());
        ListView list = (ListView) results.findViewById(R.id.lstItems);
        Host.await(() -> titles(list).toString().equals("[Mine Story]"));
    }

    @Test
    public void theSearchComposerRecreatedKeepsItsPagesAndTheirChoices() throws Exception {
        MainActivity activity = launch();
        Host.await(() -> app.refineFeed.getThemes().size() == 2);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        ActivityController<SearchComposerActivity> composer = next(activity, SearchComposerActivity.class);
        // The composer is recreated before any pick; its pages must come back and still take
        // picks, and only the county pick appears in the title.
        composer.recreate();
        Host.idle();
        List<RefineFragment> refines = new ArrayList<>();
        for (Fragment fragment : composer.get().getSupportFragmentManager().getFragments()) refines.add((RefineFragment) fragment);
        pick(refines.get(1), 1); // Kerry
        composer.get().findViewById(R.id.searchBut).performClick();
        SearchActivity results = next(composer.get(), SearchActivity.class).get();
        assertEquals("Results for KERRY", ((TextView) results.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void aSearchByAFilterAloneListsItsMatches() throws Exception {
        launch();
        // A SearchActivity started with only a theme extra must list that theme's one match and
        // show the theme upper-cased in its title.
        Intent intent = new Intent(app, SearchActivity.class).putExtra(SearchActivity.THEME_KEY, "Islands");
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        Host.await(() -> titles((ListView) results.findViewById(R.id.lstItems)).toString().equals("[DocArchive: Islanders]"));
        assertEquals("Results for ISLANDS", ((TextView) results.findViewById(R.id.txtTitle)).getText().toString());
    }

    /**
     * The position is passed as both the row position and its id.
     */
    private static void pick(RefineFragment refine, int position) {
        ListView list = (ListView) refine.getView().findViewById(R.id.lstRefineItems);
        list.performItemClick(null, position, position);
    }

    @Test
    public void theSettingsSwitchIsSaved() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        ((Switch) next(activity, SettingsActivity.class).get().findViewById(R.id.swDownloadOn3G4G)).performClick();
        Settings saved = new Settings();
        saved.load(app, app.getString(R.string.app_name));
        assertTrue(saved.getBoolean("downloadOn3G4G"));
        // shown as saved when the screen opens again
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertTrue(((Switch) next(activity, SettingsActivity.class).get().findViewById(R.id.swDownloadOn3G4G)).isChecked());
    }

    /** Lets time pass a second at a time, as the timers tick. */
    private static void seconds(int count) {
        // Time moves in one-second steps so a timer ticking each second runs every tick instead of
        // one jump.
        for (int i = 0; i < count; i++) Host.play(Duration.ofSeconds(1));
    }

    @Test
    public void theSleepTimerCountsDownAndStopsAndEndOfEpisodeStopsAtCompletion() throws Exception {
        // An hour of media keeps the episode from ending before the 15-minute timer does.
        Host.decodeMedia(3_600_000);
        MainActivity activity = launch();
        PodcastActivityV2 page = open(activity, 0);
        playFirst(page);
        shadowOf(page).clickMenuItem(R.id.menuSleepTimer);
        ActivityController<SleepTimerActivity> timerScreen = next(page, SleepTimerActivity.class);
        SleepTimerActivity timer = timerScreen.get();
        timer.findViewById(R.id.rad15Mins).performClick();
        // Choosing 15 minutes sets the total to 15 * 60 = 900 seconds at once.
        assertEquals(900, app.sleepTimerSecondsTotal);
        // left before the confirmation goes away
        timerScreen.pause().saveInstanceState(new Bundle()).stop();
        seconds(2);
        timerScreen.restart().resume();
        assertEquals("14:59", ((TextView) timer.findViewById(R.id.txtSleepTime)).getText().toString());
        // 2 + 896 = 898 seconds have passed, still under 900, so playback goes on; three more make
        // 901, past the total, after which playback stops and the total is reset to 0.
        seconds(896);
        assertTrue(app.isOnDemandPlaying());
        seconds(3);
        Host.await(() -> !app.isOnDemandPlaying());
        assertEquals(0, app.sleepTimerSecondsTotal);

        // The media is shortened to one minute. Choosing end of episode sets sleepOnDocEnd; 61
        // seconds pass the end, the player must stop rather than move on, stay stopped five
        // seconds later, and clear the flag.
        Host.decodeMedia(60_000);
        playFirst(page);
        timer.findViewById(R.id.radDocEnd).performClick();
        assertTrue(app.sleepOnDocEnd);
        Host.play(Duration.ofSeconds(61));
        Host.await(() -> app.getOnDemandState() == PlayerState.STOPPED);
        Host.play(Duration.ofSeconds(5));
        assertFalse(app.isOnDemandPlaying());
        assertFalse(app.sleepOnDocEnd);
    }

    @Test
    public void aMediaButtonPausesPlayback() throws Exception {
        PodcastActivityV2 page = open(launch(), 0);
        playFirst(page);
        // The broadcast carries only an ACTION_DOWN event for the pause key, sent to the app as a
        // whole.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        Host.await(() -> app.isOnDemandPaused());
    }

    @Test
    public void backOnTheMainScreenOffersTheExitDialog() throws Exception {
        MainActivity activity = launch();
        // Back on the main screen shows the exit dialog fragment instead of finishing the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ExitDialogFragment"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWorksheetDownloadsAndSharingOpensTheChooser() throws Exception {
        PodcastActivityV2 page = open(launch(), 0);
        View worksheet = page(page).findViewById(R.id.btnDownloadWorksheet);
        // The worksheet button shows because the first item has a downloadlink; confirming the
        // dialog must queue a download of that PDF with the PDF MIME type.
        assertEquals(View.VISIBLE, worksheet.getVisibility());
        worksheet.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        DownloadManager.Request request = shadowOf(app.podcastDownloadManager).getRequest(0);
        assertEquals(server.url("/mine.pdf"), shadowOf(request).getUri().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());

        // A text/plain ACTION_SEND handler is registered so the share has a target to resolve.
        // Sharing starts a chooser whose inner intent is bound to that package and whose text
        // fills the config's template with the title and page URL.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        page(page).findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", send.getPackage());
        assertEquals("Hear Mine Story at " + server.url("/docs"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTutorialOverlayIsDismissedOnce() throws Exception {
        MainActivity activity = launch();
        PodcastActivityV2 first = open(activity, 0);
        View overlay = first.findViewById(R.id.instructionalOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((ViewGroup) overlay).getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, open(activity, 1).findViewById(R.id.instructionalOverlay).getVisibility());
    }
}
