package com.renvolia.framework.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.renvolia.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExoDataSourcesTest {

    @Test
    public void theExoPlayerPlaysALocalFileThroughInputStreamDataSource() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "episode.mp3");
        byte[] audio = new byte[100_000];
        new java.util.Random(1).nextBytes(audio);
        Files.write(file.toPath(), audio);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));

        final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        final Uri uri = Uri.fromFile(file);
        final List<InputStreamDataSource> opened = new ArrayList<>();
        ExoPlayer player = ExoPlayerFactory.newInstance(new Renderer[]{new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT)},
                new DefaultTrackSelector(), new ExoLoadControl());
        player.addListener(new ExoPlayer.EventListener() {
            public void onTimelineChanged(Timeline timeline, Object manifest) { }
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }
            public void onLoadingChanged(boolean isLoading) { }
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { states.add(playbackState); }
            public void onPlayerError(ExoPlaybackException error) { states.add(-1); }
            public void onPositionDiscontinuity() { }
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
        });
        player.setPlayWhenReady(true);
        player.prepare(new ExtractorMediaSource(uri, () -> {
            InputStreamDataSource source = new InputStreamDataSource(context, new DataSpec(uri));
            opened.add(source);
            return source;
        }, new AimExtractorsFactory(), 1000, null, null, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ExoPlayer.STATE_IDLE, ExoPlayer.STATE_BUFFERING, ExoPlayer.STATE_READY), states);
        assertEquals(60_000, player.getDuration());
        assertTrue(player.isCurrentWindowSeekable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(20_000, player.getCurrentPosition(), 100);

        // the whole file went through the data source
        long end = System.nanoTime() + 5_000_000_000L;
        while (player.getBufferedPercentage() < 100 && System.nanoTime() < end) Thread.sleep(10);
        assertEquals(100, player.getBufferedPercentage());
        assertEquals(uri, opened.get(0).getUri());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(ExoPlayer.STATE_ENDED, (int) states.get(states.size() - 1));
        player.release();
    }

    /** 8 audio bytes, a title block, 8 audio bytes, an empty block, 4 audio bytes; metaint 8. */
    private static byte[] icyStream() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] audio = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        stream.write(audio);
        byte[] title = "StreamTitle='The Coal Mine';".getBytes("UTF-8");
        stream.write((title.length + 15) / 16);
        stream.write(title);
        stream.write(new byte[((title.length + 15) / 16) * 16 - title.length]);
        stream.write(audio);
        stream.write(0);
        stream.write(audio, 0, 4);
        return stream.toByteArray();
    }

    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4};

    @Test
    public void icyOkHttpDataSourceStripsMetadataAndHandsOnTheTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        try (LocalServer server = new LocalServer().put("/live.mp3", icyStream()).header("/live.mp3", "icy-metaint", "8")) {
            DataSource source = new IcyOkHttpDataSource.Factory("DocsOnOne", null, true, titles::add,
                    Collections.singletonMap("X-App", "docs"), null).createDataSource();
            assertEquals(C.LENGTH_UNSET, source.open(new DataSpec(Uri.parse(server.url("/live.mp3")))));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[5];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) read.write(buffer, 0, n);
            source.close();

            assertEquals(List.of("StreamTitle='The Coal Mine';"), titles);
            assertArrayEquals(AUDIO, read.toByteArray());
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
            proxy.init();
            proxy.setUserAgent("DocsOnOne");
            proxy.addObserver((o, title) -> titles.add(title));
            proxy.start();
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + proxy.getPort() + "/" + server.url("/live.mp3")).openConnection();
            assertEquals(200, connection.getResponseCode());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            try (java.io.InputStream in = connection.getInputStream()) {
                in.transferTo(read);
            }
            proxy.stop();
            assertArrayEquals(AUDIO, read.toByteArray());
            assertEquals(List.of("StreamTitle='The Coal Mine';"), titles);
            assertEquals("DocsOnOne", server.hits.get(0).header("User-Agent"));
        }
    }
}
