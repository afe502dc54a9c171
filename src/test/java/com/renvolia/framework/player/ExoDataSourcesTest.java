/*
 * Tests the data sources behind playback, each read to the end. A local file source is read from
 * an offset. An ICY-aware OkHttp source and the StreamProxy both read a LocalServer stream with
 * icy-metaint 8. The two ICY tests check that metadata blocks are removed and only the 20 bytes in
 * AUDIO arrive. They also check that the one title block is reported while the empty block adds
 * nothing, and that request headers reach the server.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.renvolia.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExoDataSourcesTest {

    @Test
    public void inputStreamDataSourceReadsALocalFileFromItsPosition() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "episode.mp3");
        Files.write(file.toPath(), AUDIO);
        Uri uri = Uri.fromFile(file);
        // The source is built with one DataSpec and opened with another that starts at byte 8.
        InputStreamDataSource source = new InputStreamDataSource(context, new DataSpec(uri));
        // open reports the length as unset rather than the 12 bytes left.
        assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(uri, 8, C.LENGTH_UNSET)));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[5];
        // Reads 5 bytes at a time until end of input; the 12 remaining bytes arrive as 5, 5 and 2.
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) read.write(buffer, 0, n);
        source.close();
        // Bytes 8 to 19 of AUDIO, the part after the opening position.
        assertArrayEquals(java.util.Arrays.copyOfRange(AUDIO, 8, AUDIO.length), read.toByteArray());
        assertEquals(uri, source.getUri());
    }

    /** 8 audio bytes, a title block, 8 audio bytes, an empty block, 4 audio bytes; metaint 8. */
    private static byte[] icyStream() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] audio = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        stream.write(audio);
        byte[] title = "StreamTitle='The Coal Mine';".getBytes("UTF-8");
        // The ICY length byte counts 16-byte blocks. The title is 28 bytes, so (28 + 15) / 16
        // gives 2 blocks, or 32 bytes, and the next write pads with 4 zero bytes.
        stream.write((title.length + 15) / 16);
        stream.write(title);
        stream.write(new byte[((title.length + 15) / 16) * 16 - title.length]);
        stream.write(audio);
        // A zero length byte is an empty metadata block, which carries no title.
        stream.write(0);
        // Only 4 audio bytes, fewer than metaint, so the stream ends before another length byte is
        // due.
        stream.write(audio, 0, 4);
        return stream.toByteArray();
    }

    /**
     * What a reader should get once metadata is removed: 8, 8 and then 4 audio bytes.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4};

    @Test
    public void icyOkHttpDataSourceStripsMetadataAndHandsOnTheTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        try (LocalServer server = new LocalServer().put("/live.mp3", icyStream()).header("/live.mp3", "icy-metaint", "8")) {
            // Each title string found in the stream is passed to titles::add; the map adds X-App
            // to every request.
            DataSource source = new IcyOkHttpDataSource.Factory("DocsOnOne", null, true, titles::add,
                    Collections.singletonMap("X-App", "docs"), null).createDataSource();
            assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(Uri.parse(server.url("/live.mp3")))));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[5];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) read.write(buffer, 0, n);
            source.close();

            // The raw metadata text is passed on whole, StreamTitle= and trailing semicolon
            // included, and the empty block adds no entry.
            assertEquals(List.of("StreamTitle='The Coal Mine';"), titles);
            assertArrayEquals(AUDIO, read.toByteArray());
            // The source sends Icy-MetaData: 1, the request header that asks a server to
            // interleave metadata.
            assertEquals("1", server.hits.get(0).header("Icy-MetaData"));
            assertEquals("docs", server.hits.get(0).header("X-App"));
            assertEquals("DocsOnOne", server.hits.get(0).header("User-Agent"));
        }
    }

    @Test
    public void streamProxyServesTheAudioAloneAndNotifiesTheTitles() throws Exception {
        List<Object> titles = new ArrayList<>();
        try (LocalServer server = new LocalServer().put("/live.mp3", icyStream()).header("/live.mp3", "icy-metaint", "8")) {
            StreamProxy proxy = new StreamProxy();
            // init is called before the user agent, observer and start, and getPort later gives
            // the port the proxy listens on.
            proxy.init();
            proxy.setUserAgent("DocsOnOne");
            proxy.addObserver((o, title) -> titles.add(title));
            proxy.start();
            // The proxy is addressed by its own host and port, followed by the full upstream URL
            // as the path.
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + proxy.getPort() + "/" + server.url("/live.mp3")).openConnection();
            assertEquals(200, connection.getResponseCode());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            try (java.io.InputStream in = connection.getInputStream()) {
                in.transferTo(read);
            }
            proxy.stop();
            assertArrayEquals(AUDIO, read.toByteArray());
            // Proxy observers receive the same raw title string, while the client receives audio
            // bytes only.
            assertEquals(List.of("StreamTitle='The Coal Mine';"), titles);
            assertEquals("DocsOnOne", server.hits.get(0).header("User-Agent"));
        }
    }
}
