/*
 * Serves an RSS document and a refines XML from a LocalServer and checks what PodcastFeed and
 * RefineFeed parse out of them. Each test sets up DynamicHostManager with the Robolectric
 * application, points the feed at server.url(path), and asserts that load() returned true inside
 * try-with-resources. The server is therefore closed before any parsed value is read, so every
 * later assertion works on data already held by the feed.
 */
package com.renvolia.docsonone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {

    /**
     * Two episodes: the first carries every tag the test reads (subtitle, duration, pubDate,
     * rte:id, downloadlink and an enclosure with a length), while the second has only a title,
     * description, duration and enclosure, so missing tags can be checked as null.
     */
    static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:rte=\"http://www.rte.ie/applications/ipad/schemas\">"
            + "<channel><title>Documentary on One</title><description>Irish documentaries</description>"
            + "<item><title>The Coal Mine</title><description>Miners of Arigna</description>"
            + "<itunes:subtitle>Arigna</itunes:subtitle><itunes:duration>0:45:10</itunes:duration>"
            + "<pubDate>Tue, 05 Mar 2019 10:00:00 +0000</pubDate><rte:id>10001</rte:id>"
            + "<downloadlink>http://docs.example/worksheets/coal.pdf</downloadlink>"
            + "<enclosure url=\"http://docs.example/audio/coal.mp3\" type=\"audio/mpeg\" length=\"1000\"/></item>"
            + "<item><title>DocArchive: The Islanders</title><description>Life on Tory</description>"
            + "<itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://docs.example/audio/tory.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void podcastFeedReadsItemsFromTheServer() throws Exception {
        DynamicHostManager.getInstance().initHosts(RuntimeEnvironment.getApplication());
        List<Object> heard = new ArrayList<>();
        PodcastFeed feed = new PodcastFeed();
        // The observer records the argument of each notification; the first one recorded must be
        // the feed itself.
        feed.addObserver((o, arg) -> heard.add(arg));
        try (LocalServer server = new LocalServer().put("/library.xml", RSS)) {
            feed.setUrl(server.url("/library.xml"));
            assertTrue(feed.load());
        }

        assertEquals("Documentary on One", feed.getTitle());
        assertSame(feed, heard.get(0));
        assertEquals(2, feed.getPodcasts().size());
        PodcastItem coal = feed.getPodcast(0);
        assertEquals("The Coal Mine", coal.title);
        assertEquals("Miners of Arigna", coal.description);
        assertEquals("0:45:10", coal.duration);
        // "0:45:10" is 45 × 60 + 10 = 2,710 seconds, which is 2,710,000 ms.
        assertEquals(2_710_000, coal.getDurationMs());
        // Only hours and minutes are shown and seconds are dropped: 0:45:10 gives "45m" and
        // 1:02:03 gives "1h 2m".
        assertEquals("45m", coal.appendDurationText(new StringBuilder()));
        assertEquals("http://docs.example/audio/coal.mp3", coal.hqUrl);
        // The episode id is the enclosure URL, the same value as hqUrl.
        assertEquals(coal.hqUrl, coal.id);
        assertEquals("audio/mpeg", coal.audioType);
        assertEquals("http://docs.example/worksheets/coal.pdf", coal.linkUrl);
        assertEquals("10001", coal.contentId);
        // The second item has no downloadlink, so its linkUrl stays null.
        assertNull(feed.getPodcast(1).linkUrl);
        assertEquals("1h 2m", feed.getPodcast(1).appendDurationText(new StringBuilder()));
        // An index past the two parsed items yields null rather than an exception.
        assertNull(feed.getPodcast(2));

        // The lower-case "tory" matches "Life on Tory" in the second description, so the search
        // ignores case and reads descriptions; the first item matches nothing.
        assertEquals(List.of("DocArchive: The Islanders"),
                feed.getPodcasts("tory").stream().map(p -> p.title).collect(Collectors.toList()));
    }

    @Test
    public void refineFeedReadsThemesAndCounties() throws Exception {
        DynamicHostManager.getInstance().initHosts(RuntimeEnvironment.getApplication());
        RefineFeed feed = new RefineFeed();
        try (LocalServer server = new LocalServer().put("/refines.xml",
                "<refines><themes><theme>History</theme><theme>Music</theme></themes>"
                        + "<counties><county>Clare</county><county>Kerry</county><county>Mayo</county></counties></refines>")) {
            feed.setUrl(server.url("/refines.xml"));
            assertTrue(feed.load());
        }
        // Themes come back in document order; counties are likewise ordered, so index 1 is the
        // second county, Kerry.
        assertEquals(List.of("History", "Music"), feed.getThemes().stream().map(RefineItem::getTitle).collect(Collectors.toList()));
        assertEquals(3, feed.getCounties().size());
        assertEquals("Kerry", feed.getCounties().get(1).getTitle());
    }
}
