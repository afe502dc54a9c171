/*
 * Stand-in for ExoPlayer's player implementation: plays through android.media.MediaPlayer. A
 * progressive source is loaded ahead through the DataSource the app hands it (so a data source
 * that reads stream titles sees every byte) and fed to the MediaPlayer as a MediaDataSource; an
 * adaptive source (HLS, DASH) is fetched by the MediaPlayer itself. States, position, timeline and
 * errors are reported to the listeners on the looper the player was made on.
 */
package com.google.android.exoplayer2;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

final class MediaPlayerExoPlayer implements ExoPlayer, MediaCodecAudioRenderer.VolumeOutput {

    private final Handler handler;
    private final LoadControl loadControl;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    private volatile MediaPlayer mediaPlayer;
    private Loader loader;
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean prepared;
    private volatile Timeline timeline = Timeline.EMPTY;
    private volatile int bufferingPercent;
    private long pendingSeekMs = -1;
    private float volume = 1f;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;

    MediaPlayerExoPlayer(Renderer[] renderers, LoadControl loadControl) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.loadControl = loadControl;
        for (Renderer renderer : renderers) {
            if (renderer instanceof MediaCodecAudioRenderer) ((MediaCodecAudioRenderer) renderer).setVolumeOutput(this);
        }
    }

    private void onPlayerThread(Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) runnable.run();
        else handler.post(runnable);
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, newState);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mp == mediaPlayer) prepared();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp == mediaPlayer) setState(STATE_ENDED);
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (mp == mediaPlayer) fail(new IOException("MediaPlayer error " + what + "/" + extra));
                        return true;
                    }
                });
                player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        bufferingPercent = percent;
                    }
                });
                setState(STATE_BUFFERING);
                try {
                    // Without a factory the MediaPlayer fetches the URI itself, so no app
                    // DataSource sees those bytes; the library always reads media through a
                    // DataSource.
                    DataSource.Factory factory = mediaSource.getDataSourceFactory();
                    if (factory == null) {
                        player.setDataSource(mediaSource.getUri().toString());
                    } else {
                        loader = new Loader(factory.createDataSource(), new DataSpec(mediaSource.getUri()));
                        player.setDataSource(loader);
                        new Thread(loader, "ExoPlayer:Loader").start();
                    }
                    player.prepareAsync();
                } catch (IOException | RuntimeException e) {
                    fail(e);
                }
            }
        });
    }

    private void prepared() {
        prepared = true;
        long duration = mediaPlayer.getDuration();
        timeline = new Timeline.SingleWindow(duration > 0 ? duration : -1L);
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
            // Always reports an empty track group array, while the library reports the tracks the
            // source exposes.
            listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
        }
        mediaPlayer.setVolume(volume, volume);
        applyParameters();
        if (pendingSeekMs >= 0) mediaPlayer.seekTo((int) pendingSeekMs);
        pendingSeekMs = -1;
        if (playWhenReady) mediaPlayer.start();
        setState(STATE_READY);
    }

    private void fail(Exception cause) {
        releasePlayer();
        ExoPlaybackException error = new ExoPlaybackException(cause.getMessage(), cause);
        for (EventListener listener : listeners) listener.onPlayerError(error);
        setState(STATE_IDLE);
    }

    @Override
    public void setPlayWhenReady(final boolean play) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (playWhenReady == play) return;
                playWhenReady = play;
                if (prepared && state == STATE_READY) {
                    if (play) mediaPlayer.start();
                    else mediaPlayer.pause();
                }
                for (EventListener listener : listeners) listener.onPlayerStateChanged(play, state);
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(final long positionMs) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (prepared) {
                    mediaPlayer.seekTo((int) positionMs);
                    if (state == STATE_ENDED) setState(STATE_READY);
                } else {
                    pendingSeekMs = positionMs;
                }
                for (EventListener listener : listeners) listener.onPositionDiscontinuity();
            }
        });
    }

    @Override
    public void setPlaybackParameters(final PlaybackParameters playbackParameters) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                // Reported to listeners at once, exactly as given; the library reports the
                // parameters once its playback thread has applied them.
                parameters = playbackParameters;
                applyParameters();
                for (EventListener listener : listeners) listener.onPlaybackParametersChanged(playbackParameters);
            }
        });
    }

    private void applyParameters() {
        if (prepared && parameters != PlaybackParameters.DEFAULT) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(parameters.speed).setPitch(parameters.pitch));
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    @Override
    public void setVolume(final float newVolume) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                volume = newVolume;
                if (mediaPlayer != null) mediaPlayer.setVolume(newVolume, newVolume);
            }
        });
    }

    @Override
    public void stop() {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                if (state != STATE_IDLE) setState(STATE_IDLE);
            }
        });
    }

    @Override
    public void release() {
        listeners.clear();
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                state = STATE_IDLE;
            }
        });
    }

    private void releasePlayer() {
        if (loader != null) loader.cancel();
        loader = null;
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        pendingSeekMs = -1;
        bufferingPercent = 0;
        timeline = Timeline.EMPTY;
    }

    /**
     * The library queues these messages to its playback thread and returns at once; this stub runs
     * each handleMessage synchronously on the calling thread, and a thrown ExoPlaybackException
     * releases the player and reports an error before the next message is tried.
     */
    @Override
    public void sendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage message : messages) {
            try {
                message.target.handleMessage(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                fail(e);
            }
        }
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        MediaPlayer player = mediaPlayer;
        if (!prepared || player == null) return C.TIME_UNSET;
        int duration = player.getDuration();
        return duration > 0 ? duration : C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        MediaPlayer player = mediaPlayer;
        if (!prepared || player == null) return Math.max(pendingSeekMs, 0);
        return player.getCurrentPosition();
    }

    /**
     * Unlike the library, which gives buffered position over duration, this is the share of bytes
     * the Loader holds (loaded * 100 / length), or MediaPlayer's own buffering percent when no
     * Loader runs; for example 300 of 1200 bytes gives 25.
     */
    @Override
    public int getBufferedPercentage() {
        Loader current = loader;
        return current != null ? current.percentage() : bufferingPercent;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return timeline.getWindow(0, new Timeline.Window()).isDynamic;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return timeline.getWindow(0, new Timeline.Window()).isSeekable;
    }

    /**
     * Loads the media through its DataSource ahead of playback, as far as the load control allows,
     * and serves it to the MediaPlayer.
     */
    private final class Loader extends MediaDataSource implements Runnable {

        private final DataSource dataSource;
        private final DataSpec dataSpec;
        private byte[] data = new byte[64 * 1024];
        private int loaded;
        private long length = C.LENGTH_UNSET;
        private boolean ended;
        private volatile boolean canceled;

        Loader(DataSource dataSource, DataSpec dataSpec) {
            this.dataSource = dataSource;
            this.dataSpec = dataSpec;
        }

        @Override
        public void run() {
            try {
                long opened = dataSource.open(dataSpec);
                synchronized (this) {
                    length = opened;
                }
                byte[] chunk = new byte[16 * 1024];
                while (!canceled) {
                    if (!loadControl.shouldContinueLoading(bufferedDurationUs())) {
                        Thread.sleep(100);
                        continue;
                    }
                    int read = dataSource.read(chunk, 0, chunk.length);
                    if (read == C.RESULT_END_OF_INPUT) break;
                    append(chunk, read);
                }
            } catch (final IOException e) {
                if (!canceled) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loader == Loader.this) fail(e);
                        }
                    });
                }
            } catch (InterruptedException ignored) {
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
                synchronized (this) {
                    ended = true;
                    notifyAll();
                }
            }
        }

        private synchronized void append(byte[] chunk, int count) {
            if (loaded + count > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, loaded + count));
            System.arraycopy(chunk, 0, data, loaded, count);
            loaded += count;
            notifyAll();
        }

        /**
         * The library passes the media time actually buffered; this estimate assumes bytes map
         * evenly onto time: with a 60000 ms duration, 500 of 1000 bytes loaded and position 10000
         * ms it gives (30000 - 10000) * 1000 = 20000000 us, and 0 while the duration or length is
         * unknown.
         */
        private long bufferedDurationUs() {
            long duration = getDuration();
            long total;
            synchronized (this) {
                total = length;
            }
            if (duration == C.TIME_UNSET || total <= 0) return 0;
            return Math.max(0, duration * loaded / total - getCurrentPosition()) * 1000;
        }

        synchronized int percentage() {
            return length > 0 ? (int) (loaded * 100L / length) : (ended ? 100 : 0);
        }

        void cancel() {
            canceled = true;
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            while (position >= loaded && !ended && !canceled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (position >= loaded) return -1;
            int count = (int) Math.min(size, loaded - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public synchronized long getSize() {
            return ended ? loaded : length;
        }

        @Override
        public void close() {
            cancel();
        }
    }
}
