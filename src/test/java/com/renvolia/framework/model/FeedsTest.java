/*
 * Robolectric tests of the feed classes against a LocalServer. They cover loading from the server
 * with cache and raw-resource fallbacks, a started feed's error limit and restart, config parsing
 * into values and DynamicHostManager host choice, station filtering, PLS and M3U playlist parsing,
 * and playout and EPG parsing. Observers add each notification argument to the thread-safe `heard`
 * list. Started feeds notify from other threads, so those tests wait through `await`.
 * DynamicHostManager is a singleton shared by every test, and setUp calls initHosts on it before
 * each one.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.R;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.utils.DateFormatManager;
import com.renvolia.testing.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * A config document with app attributes, a menu of three repeated items, and a "configHost"
     * group with defaultTimeout 7 and two hosts. The config test asserts each of these values.
     */
    private static final String CONFIG = "<config>"
            + "<app forceUpdate=\"false\" chromecastEnabled=\"true\"/>"
            + "<menu><item>Library</item><item>Education</item><item>My playlist</item></menu>"
            + "<hosts>"
            + "<group name=\"configHost\" defaultTimeout=\"7\" exclusionTimeAfterFailure=\"600000\">"
            + "<host name=\"primary.example\"/><host name=\"backup.example\"/></group>"
            + "</hosts></config>";

    /**
     * One ad unit, "preroll", holding one advert, "a1".
     */
    private static final String ADVERTS = "{\"adUnits\":[{\"id\":\"preroll\",\"type\":\"audio\",\"adverts\":[{\"id\":\"a1\"}]}]}";

    private Application context;
    private LocalServer server;
    /**
     * A copy-on-write list, because feed threads may add to it while the test thread polls and
     * reads it.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DynamicHostManager.getInstance().initHosts(context);
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls every 20 ms for up to 20 seconds. It returns the first notification argument, or null
     * on timeout, which then makes a caller's getClass() throw and fail the test.
     */
    private Object await() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (heard.isEmpty() && System.nanoTime() < end) Thread.sleep(20);
        return heard.isEmpty() ? null : heard.get(0);
    }

    @Test
    public void aFeedLoadsFromTheServerThenItsCacheThenItsRawResource() {
        server.put("/adverts.json", ADVERTS);
        AimAdvertFeed feed = new AimAdvertFeed(context);
        feed.addObserver((o, arg) -> heard.add(arg));
        // The user agent is static and set before load; the first request recorded by the server
        // carries it.
        Feed.setDefaultUserAgent("DocsOnOne/1.0");

        assertTrue(feed.load(context, server.url("/adverts.json"), R.raw.aim_adverts));
        assertEquals("a1", feed.getAdUnits().get(0).getAdverts().get(0).getId());
        assertEquals("DocsOnOne/1.0", server.hits.get(0).header("User-agent"));
        // The successful server load wrote a cache file, whose path the feed reports.
        File cached = new File(feed.getPathFromCache());
        assertTrue(cached.exists());

        // the server fails: the cached copy is parsed
        server.fail("/adverts.json", 500);
        // The units are cleared first, so the next assertion can pass only if the cached copy is
        // parsed again.
        feed.getAdUnits().clear();
        feed.load(context, server.url("/adverts.json"), R.raw.aim_adverts);
        assertEquals("preroll", feed.getAdUnits().get(0).getId());

        // no cache either: the bundled document
        assertTrue(cached.delete());
        // Only this load's notifications are kept, so the last one belongs to the raw-resource
        // fallback.
        heard.clear();
        feed.load(context, server.url("/adverts.json"), R.raw.aim_adverts);
        assertTrue(feed.getAdUnits().isEmpty());
        // The bundled aim_adverts resource yields no units, and the feed notifies an empty
        // JSONArray.
        assertEquals(0, ((JSONArray) heard.get(heard.size() - 1)).length());
    }

    @Test
    public void aRunningFeedNotifiesAPlainExceptionAfterItsLoadErrors() throws Exception {
        server.fail("/config.xml", 500);
        ConfigFeed feed = new ConfigFeed();
        feed.setUpdateInterval(-1);
        // With maxLoadErrors 1, the server records two requests before the feed notifies its
        // failure.
        feed.setMaxLoadErrors(1);
        feed.setLoadTimeout(1000);
        feed.setUrl(server.url("/config.xml"));
        feed.addObserver((o, arg) -> heard.add(arg));
        feed.startFeed();

        Object result = await();
        // The notified object is exactly java.lang.Exception, not a subclass such as an
        // IOException from the HTTP layer.
        assertSame(Exception.class, result.getClass());
        // one retry before giving up
        assertEquals(2, server.count("/config.xml"));
        // Stopping the feed ends its background loading before the server is closed in tearDown.
        feed.stopFeed();
    }

    @Test
    public void aFeedThatLoadedOnceLoadsAgainWhenStartedAgain() throws Exception {
        server.put("/config.xml", CONFIG);
        ConfigFeed feed = new ConfigFeed();
        feed.setUpdateInterval(-1);
        feed.setUrl(server.url("/config.xml"));
        feed.addObserver((o, arg) -> heard.add(arg));
        feed.startFeed();
        await();
        heard.clear();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // startFeed is called again every 50 ms until a second notification arrives. A total of
        // two requests shows that these restarts together caused exactly one further load.
        while (heard.isEmpty() && System.nanoTime() < end) {
            feed.startFeed();
            Thread.sleep(50);
        }
        assertEquals(2, server.count("/config.xml"));
    }

    @Test
    public void configValuesArraysAndHostsReachTheirReaders() {
        server.put("/config.xml", CONFIG);
        ConfigFeed config = new ConfigFeed();
        // A server load returns true; the raw resource is the fallback document.
        assertTrue(config.load(context, server.url("/config.xml"), R.raw.dynamic_hosts, true));

        assertEquals("true", config.getValue("app", "chromecastEnabled"));
        assertTrue(config.hasValue("app", "forceUpdate"));
        assertFalse(config.hasValue("app", "missing"));
        // An unknown section gives null rather than throwing.
        assertNull(config.getValue("nothing", "forceUpdate"));
        assertArrayEquals(new String[]{"Library", "Education", "My playlist"}, config.getArray("menu", "item"));
        // An unknown section gives an empty array, not null.
        assertEquals(0, config.getArray("nothing", "item").length);
        // the hosts section is not a config value: it went to the DynamicHostManager
        assertFalse(config.hasValue("hosts", "name"));

        DynamicHostManager hosts = DynamicHostManager.getInstance();
        DynamicHost first = hosts.getHost("configHost");
        // The first pick is the group's first listed host, and its timeout comes from the group's
        // defaultTimeout of 7.
        assertEquals("primary.example", first.hostName);
        assertEquals(7, first.timeout);
        // each host is tried once before any is reused
        assertEquals("backup.example", hosts.getHost("configHost").hostName);

        hosts.setResponseTime("configHost", "http://primary.example/config.xml", 120);
        hosts.setResponseTime("configHost", "http://backup.example/config.xml", 80);
        // Backup has the lower response time, 80 against 120, but once setError marks it, getHost
        // passes it over.
        hosts.setError("configHost", "http://backup.example/config.xml");
        // the failed host is excluded
        assertEquals("primary.example", hosts.getHost("configHost").hostName);
        // An unknown host type gives null rather than a default host.
        assertNull(hosts.getHost("unknownHost"));

        // a feed of that host type is pointed at the chosen host, keeping port and path
        ConfigFeed next = new ConfigFeed();
        next.setHostType("configHost");
        next.setUrl("http://config.example:8080/app/config.xml");
        // With a host type set, setUrl swaps only the host name: config.example becomes the chosen
        // primary.example, while port 8080 and the path /app/config.xml are kept.
        assertEquals("http://primary.example:8080/app/config.xml", next.getUrl());
    }

    @Test
    public void stationsFeedKeepsNamedStations() {
        server.put("/stations.xml", "<stations>"
                + "<station id=\"1\" name=\"Radio One\" highQualityStreamUrl=\"http://s/1.pls\"/>"
                + "<station id=\"2\" name=\"\"/>"
                + "<station id=\"3\" name=\"Lyric\" mimeType=\"audio/aac\"/></stations>");
        StationsFeed stations = new StationsFeed();
        assertTrue(stations.load(context, server.url("/stations.xml"), R.raw.dynamic_hosts, true));

        // Station 2, whose name is empty, is dropped, which leaves two of the three.
        assertEquals(2, stations.getTotalStations());
        assertEquals("Lyric", stations.getStation("id", "3").getValue(Station.NAME));
        // "radio one" matches "Radio One", so the name lookup here ignores case.
        assertTrue(stations.hasStation("name", "radio one"));
        assertFalse(stations.hasStation("id", "2"));
        // Index 0 is the first kept station in document order, and its highQualityStreamUrl
        // attribute is read as HQ_STREAM_URL.
        assertEquals("http://s/1.pls", stations.getStation(0).getValue(Station.HQ_STREAM_URL));
        // An index past the end gives null rather than throwing.
        assertNull(stations.getStation(5));
    }

    @Test
    public void playListResolvesPlsAndM3u() {
        // Two entries: the first is treated as the advert and the second as the live stream.
        server.put("/live.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://ads.example/pre.mp3\nTitle1=Ad\n"
                + "File2=http://stream.example/live.mp3\nTitle2=Live\n");
        server.put("/live.m3u", "#EXTM3U\n\n#EXTINF:-1,Live\nhttp://stream.example/one.aac\n");

        PlayList pls = new PlayList();
        assertTrue(pls.parse(server.url("/live.pls")));
        assertEquals("http://ads.example/pre.mp3", pls.getAdvert().file);
        assertEquals("http://stream.example/live.mp3", pls.getStream().file);
        // Index 2 lies past the two entries and gives null.
        assertNull(pls.getStream(2));

        PlayList m3u = new PlayList();
        assertTrue(m3u.parse(server.url("/live.m3u")));
        // The #EXTM3U, blank and #EXTINF lines are skipped, leaving the single URL as the stream.
        assertEquals("http://stream.example/one.aac", m3u.getStream().file);
        assertNull(m3u.getAdvert());

        PlayList direct = new PlayList();
        // A URL that is not a playlist becomes stream 0 as it stands.
        direct.parse("http://stream.example/direct.mp3");
        assertEquals("http://stream.example/direct.mp3", direct.getStream(0).file);

        // A path the server does not have makes parsePLS return false.
        assertFalse(new PlayList().parsePLS(server.url("/missing.pls")));
        PlayList missing = new PlayList();
        assertFalse(missing.parseM3U(server.url("/missing.m3u")));
        // After a failed M3U parse the playlist holds no stream.
        assertNull(missing.getStream());
    }

    @Test
    public void playoutFeedGivesTheCurrentItem() {
        // Times are set relative to now, so the current item is certain. Now Song started 2
        // minutes ago and runs 5, so it is playing. Next Song starts 3 minutes from now, exactly
        // when Now Song ends. The 5-second Jingle follows at +7 minutes.
        long now = System.currentTimeMillis();
        String doc = "<radioTimes><playoutData>"
                + item("Old Song", now - 600_000, "00:05:00", "history")
                + item("Now Song", now - 120_000, "00:05:00", "playing")
                + item("Next Song", now + 180_000, "00:04:00", "queued")
                + item("Jingle", now + 420_000, "00:00:05", "queued")
                + "</playoutData><epgData>"
                + "<epgItem name=\"Morning Show\" time=\"" + iso(now - 3_600_000) + "\" duration=\"02:00:00\"/>"
                + "</epgData></radioTimes>";
        PlayoutFeed feed = new PlayoutFeed(new Handler(Looper.getMainLooper()), 1);
        feed.addObserver((o, arg) -> heard.add(arg));
        // The document is parsed directly from memory, with no network request.
        feed.parseData(new ByteArrayInputStream(doc.getBytes()));

        assertEquals("Now Song", feed.getCurrentPlayoutItem().name);
        assertEquals("Artist of Now Song", feed.getCurrentPlayoutItem().artist);
        // The "00:05:00" duration becomes 300000 milliseconds.
        assertEquals(300_000, feed.getCurrentPlayoutItem().duration);
        assertEquals("Next Song", feed.getPlayoutNextItem().name);
        assertEquals("Old Song", feed.getPlayoutLastItem().name);
        // the five-second jingle is below the minimum duration
        assertEquals(3, feed.getPlayoutItems().size());
        // Only Old Song carries the history status.
        assertEquals(1, feed.getPlayoutHistoryItems().size());
        // Morning Show started an hour ago and runs two hours, so it covers now.
        assertEquals("Morning Show", feed.getCurrentEPGItem().name);
        // Observers receive the current playout item object itself.
        assertTrue(heard.contains(feed.getCurrentPlayoutItem()));

        // past a hundred items the oldest go, not the song playing or the next one
        StringBuilder history = new StringBuilder("<radioTimes><playoutData>");
        // 99 more history items, each 5 minutes further back than the last, all older than Old
        // Song. Added to the three kept items they make 102, and the feed keeps 100.
        for (int i = 1; i <= 99; i++) history.append(item("Older " + i, now - 600_000 - i * 300_000L, "00:05:00", "history"));
        feed.parseData(new ByteArrayInputStream((history + "</playoutData></radioTimes>").getBytes()));
        assertEquals(100, feed.getPlayoutItems().size());
        assertEquals("Now Song", feed.getCurrentPlayoutItem().name);
        assertEquals("Next Song", feed.getPlayoutNextItem().name);
    }

    private static String iso(long time) {
        // Uses the app's own DateFormatManager pattern, so the feed parses exactly the format
        // written here.
        return DateFormatManager.timeFormat.format(new Date(time));
    }

    private static String item(String title, long time, String duration, String status) {
        // Values are inserted without XML escaping, so titles passed in must not contain quotes or
        // ampersands.
        return "<playoutItem title=\"" + title + "\" artist=\"Artist of " + title + "\" time=\"" + iso(time)
                + "\" duration=\"" + duration + "\" status=\"" + status + "\"/>";
    }
}
