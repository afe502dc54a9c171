/*
 * Plays a playlist of on-demand audio items through ExoPlayer, and can keep a second player
 * buffering the next item so that a track change swaps players instead of buffering again.
 * startStreaming picks a URL and data source for the current item and prepares the main player on
 * a background thread. exoPlayerEventListener then turns player states into listener calls, audio
 * events, notifications, a deferred start seek, a once-a-second progress loop and the move to the
 * next item when a track ends. With gapless playback on, setupPendingStream prepares
 * exoPlayerPending without playing it, its own listener sets exoPlayerPendingReady, and the next
 * startStreaming swaps the two players, their renderers and their threads. Stream metadata comes
 * in through playerMetadata, and stopStreaming and clean take down threads, locks, audio focus and
 * players.
 */
package com.renvolia.framework.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * Besides driving playback, this object is the load-event listener given to HLS sources and the
 * metadata callback given to the Icy data sources, so both kinds of source report back into it.
 */
public class OnDemandServiceBinderExo extends OnDemandServiceBinder implements AdaptiveMediaSourceEventListener, IcyMetadataCallback {
    private static final String TAG = "OnDemandServiceBdrExo";
    /**
     * Passed unchanged to every OkHttp and Icy data source factory built here; this class never
     * assigns it.
     */
    protected Map<String, String> headers;
    /**
     * Static, so it applies to every instance: when true and metadata parsing is on, HTTP streams
     * that are not HLS are read through the OkHttp Icy source, otherwise through the plain Icy
     * source.
     */
    public static boolean useOkHttpIcyDataSource = true;
    /**
     * Static list shared by all instances and handed to every OkHttp-based factory;
     * addStreamInterceptor appends to it and nothing here removes entries, so an interceptor added
     * once applies to all later streams.
     */
    private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();
    /**
     * The player whose state this class reports and controls; a gapless swap replaces it with the
     * prefetching instance, so the reference changes across track changes.
     */
    private ExoPlayer exoPlayer;
    /**
     * Prefetches the next item without playing it; on a gapless start it trades places with
     * exoPlayer and then holds the old current player.
     */
    private ExoPlayer exoPlayerPending;
    /**
     * Kept so mute and unMute can send volume messages to the current player's renderer; swapped
     * together with its player.
     */
    private MediaCodecAudioRenderer audioRenderer;
    private MediaCodecAudioRenderer audioRendererPending;
    /**
     * Thread that builds the prefetch source; volatile so a write is seen by other threads at
     * once, and stopStreaming interrupts it.
     */
    protected volatile Thread streamerPending;
    /**
     * Set by stopStreaming and cleared by the next main-player state callback; while set,
     * isPlaying returns false and the progress loop stops rescheduling itself.
     */
    private boolean stopping = false;
    /**
     * Set when a normal start launches its build thread, so isPlaying returns true while the
     * player may still be idle; cleared by the next main-player state callback.
     */
    private boolean starting = false;
    /**
     * Null makes getUserAgent fall back to the system http.agent property.
     */
    protected String userAgent = null;
    private HLSOnDemandEventHandler hlsEventHandler;
    /**
     * True only once the pending player has reached STATE_READY; startStreaming swaps players only
     * when this and enableGaplessPlayback are both true.
     */
    private boolean exoPlayerPendingReady = false;
    private boolean enableGaplessPlayback = false;
    /**
     * Default used by the no-argument startStreaming; nothing in this class changes it.
     */
    private boolean parseShoutcastMetaData = true;

    /**
     * A null interceptor is ignored; duplicates are not checked, so the same interceptor can be
     * added more than once.
     */
    public static void addStreamInterceptor(Interceptor streamInterceptor) {
        if (streamInterceptor == null) return;
        OnDemandServiceBinderExo.streamInterceptors.add(streamInterceptor);
    }

    /**
     * Does nothing before a player exists. Builds new parameters from the factor and the current
     * pitch so only the speed changes; for example, a factor of 1.5 with pitch 1.0 plays half
     * again as fast at the same pitch. Only the current player is affected, not the pending one.
     */
    public void setPlaybackSpeed(float factor) {
        if (exoPlayer == null)
            return;

        PlaybackParameters playbackParams = exoPlayer.getPlaybackParameters();
        playbackParams = new PlaybackParameters(factor, playbackParams.pitch);
        exoPlayer.setPlaybackParameters(playbackParams);
    }

    public String getUserAgent() {
        if (userAgent == null)
            return System.getProperty("http.agent");

        return userAgent;
    }

    /**
     * Builds both players up front, each with a single MediaCodec audio renderer and an
     * ExoLoadControl, so neither has video or text output. The main player's track selector adapts
     * to the measured bandwidth, while the pending player uses a default selector. Neither player
     * has a listener yet: startStreaming and setupPendingStream attach them.
     */
    public OnDemandServiceBinderExo() {
        Log.d(TAG, "OnDemandServiceBinderExo ()");

        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeterA);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        exoPlayer  = ExoPlayerFactory.newInstance(new Renderer[]{audioRenderer}, trackSelector, new ExoLoadControl());

        DefaultTrackSelector trackSelectorB = new DefaultTrackSelector();

        audioRendererPending = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        exoPlayerPending  = ExoPlayerFactory.newInstance(new Renderer[]{audioRendererPending}, trackSelectorB, new ExoLoadControl());

        hlsEventHandler = new HLSOnDemandEventHandler();
    }

    @Override
    public void previous(){
        if(enableGaplessPlayback) {
            // As we execute prev command we don't need the pending playback any longer
            // as we will go to the original previous track, default case
            // and won't play pending
            // So we stop and prevent pending playback
            // from switching to currently playing instance
            exoPlayerPending.stop();
            // Clearing the flag keeps the next startStreaming from swapping in the prefetch that
            // was just stopped.
            exoPlayerPendingReady = false;
        }
        super.previous();
    }

    @Override
    public void setCurrentPlaylistIdx(int idx) {
        // Jumping to any index makes the prefetched next item the wrong one, so it is stopped and
        // marked not ready before the index changes, and the next start buffers normally.
        if(enableGaplessPlayback) {
            exoPlayerPending.stop();
            exoPlayerPendingReady = false;
        }
        super.setCurrentPlaylistIdx(idx);
    }

    /**
     * Only sets the flag. Prefetching begins on the next startStreaming, and turning the flag off
     * does not stop a pending player that is already prepared.
     */
    public void setGaplessAudioEnable(boolean isEnabled){
        enableGaplessPlayback = isEnabled;
    }

    /**
     * Prepares exoPlayerPending for the given item on a minimum-priority thread without starting
     * playback, so it buffers while the current track plays. The pending listener sets
     * exoPlayerPendingReady once the player reaches STATE_READY. Any exception while building the
     * source is logged, and the pending player is then left unprepared.
     */
    public void setupPendingStream(final OnDemandItem pendingMetaData) {
        Log.d(TAG, "EXO setupPendingStream()");
        final OnDemandItem itemPending = pendingMetaData;
        Runnable streamTask = new Runnable() {
            public void run() {
                try {
                    String mediaURL = null;
                    // The low-quality URL is chosen only when one exists and the device is on
                    // neither WiFi nor LAN; for example, lqUrl set on mobile data picks lqUrl,
                    // while a null lqUrl picks hqUrl on any network.
                    if(itemPending.lqUrl != null && (!Utils.isNetworkWiFiOrLan(appContext))) {
                        Log.d(TAG, "EXO Selected low quality stream (" + itemPending.lqUrl + ")");
                        mediaURL = itemPending.lqUrl;
                    }else {
                        Log.d(TAG, "EXO Selected high quality stream (" + itemPending.hqUrl + ")");
                        mediaURL = itemPending.hqUrl;
                    }
                    Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
                    DataSource.Factory dataSourceFactory = null;
                    String mimeType = itemPending.mimeType;

                    Log.d(TAG, "EXO mimeType: " + mimeType);

                    // The scheme prefix picks the data source; a URL matching none of http, file
                    // or content leaves the factory null.
                    if (mediaURL.startsWith("http")) {
                        dataSourceFactory = getOkHttpDataSourceFactory();
                    } else if (mediaURL.startsWith("file")) {
                        dataSourceFactory = getRawFileDataSourceFactory(mediaURL);
                    } else if (mediaURL.startsWith("content")) {
                        dataSourceFactory = getContentFileDataSourceFactory(mediaURL);
                    }

                    MediaSource audioSource = null;
                    if (Utils.isHLS(mimeType, mediaURL)) {
                        Log.d(TAG, "EXO HLS");
                        // In this ExoPlayer constructor, 1000 is the minimum loadable retry count;
                        // HLS load events are delivered to this object through hlsEventHandler.
                        audioSource = new HlsMediaSource(Uri.parse(mediaURL), dataSourceFactory, 1000, hlsEventHandler, OnDemandServiceBinderExo.this);
                    } else {
                        Log.d(TAG, "EXO Other (AAC+, MP3)");
                        AimExtractorsFactory extractorsFactory = new AimExtractorsFactory();
                        // Progressive formats use the extractor source with no event handler or
                        // listener, so only HLS loads reach the load callbacks below.
                        audioSource = new ExtractorMediaSource(Uri.parse(mediaURL), dataSourceFactory, extractorsFactory, 1000, null, null, null);
                    }

                    // Attached before prepare so the state changes caused by this preparation
                    // reach the pending listener.
                    OnDemandServiceBinderExo.this.exoPlayerPending.addListener(OnDemandServiceBinderExo.this.exoPlayerPendingEventListener);
                    OnDemandServiceBinderExo.this.exoPlayerPending.setPlayWhenReady(false);
                    OnDemandServiceBinderExo.this.exoPlayerPending.prepare(audioSource);
                    exoPlayerPendingReady = false;

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }

        };

        // Minimum priority so prefetching competes less with the main build thread, which runs at
        // maximum priority.
        streamerPending = new Thread(streamTask);
        streamerPending.setPriority(Thread.MIN_PRIORITY);
        streamerPending.start();
    }

    /**
     * Turns main-player states into public state; attached only to the current player and moved
     * between instances by the gapless swap.
     */
    private ExoPlayer.EventListener exoPlayerEventListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");

            // Every callback clears both transition flags, which ends the window in which
            // isPlaying is forced to false or true.
            stopping = false;
            starting = false;

            switch (playbackState) {
                // IDLE only updates currentState; it sends no listener call or audio event.
                case ExoPlayer.STATE_IDLE:
                    Log.d(TAG, "EXO STATE_IDLE");
                    currentState = PlayerState.STOPPED;
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    Log.d(TAG, "EXO STATE_BUFFERING");

                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                    }

                    currentState = PlayerState.BUFFERING;
                    fireAudioEvent(PlayerState.BUFFERING);
                    break;
                case ExoPlayer.STATE_READY:
                    Log.d(TAG, "EXO STATE_READY");

                    // prepared gates getDuration and getPosition; it is set here and cleared on
                    // ENDED, on an error and on a stop.
                    prepared = true;

                    // -1 means no start position is waiting. A stored position is applied once,
                    // when the player first becomes ready, and then reset; for example, 45000
                    // seeks to 45 s and the field goes back to -1.
                    if(seekAtStartPosition != -1) {
                        OnDemandServiceBinderExo.this.exoPlayer.seekTo(seekAtStartPosition);
                        seekAtStartPosition = -1;
                    }

                    // When paused is set, READY reports PAUSED and does not start the progress
                    // loop.
                    if (!paused) {
                        if (onDemandServiceListener != null) {
                            onDemandServiceListener.setState(PlayerState.PLAYING);
                        }
                        currentState = PlayerState.PLAYING;
                        fireAudioEvent(PlayerState.PLAYING);
                        primarySeekBarProgressUpdater();
                    } else {
                        if (onDemandServiceListener != null) {
                            onDemandServiceListener.setState(PlayerState.PAUSED);
                        }
                        fireAudioEvent(PlayerState.PAUSED);
                    }

                    // Update audio notification
                    if (notify != null && playlist != null
                            && playlistIdx < playlist.size()) {
                        OnDemandItem item = playlist.get(playlistIdx);
                        // With minimalNotifications the notification is built through
                        // createNotification, otherwise through updateNotification; both get the
                        // playing text with #STREAM# replaced by the item title.
                        if (minimalNotifications) {
                            notify.createNotification(
                                    12345678,
                                    notificationSmallImageId,
                                    notificationLargeImage,
                                    appContext
                                            .getString(
                                                    R.string.notification_playing)
                                                    .replace(
                                                            "#STREAM#",
                                                            item.title),
                                    item.title, item.description,
                                    isPlaying(),
                                    paused);
                        } else {
                            notify.updateNotification(
                                    12345678,
                                    notificationSmallImageId,
                                    notificationLargeImage,
                                    appContext
                                            .getString(
                                                    R.string.notification_playing)
                                                    .replace(
                                                            "#STREAM#",
                                                            item.title),
                                    item.title, item.description,
                                    isPlaying(),
                                    paused);
                        }
                    }

                    break;
                case ExoPlayer.STATE_ENDED:
                    Log.d(TAG, "EXO STATE_ENDED");

                    prepared = false;

                    // A value above -1 is the next index to play; anything else means the playlist
                    // is finished.
                    int nextPlaylistIdx = getOnDemandNextPlaylistIdx();

                    if (nextPlaylistIdx > -1) {
                        playlistIdx = nextPlaylistIdx;

                        fireAudioEvent(PlayerState.NEXT);

                        // Stopping and then starting reuses the normal start path, which swaps in
                        // the prefetched player when gapless playback is enabled and the prefetch
                        // is ready.
                        stopStreaming();
                        startStreaming();
                    } else {
                        // no more playlist items availabe
                        if (notify != null) {
                            notify.cancel(12345678);
                        }

                        if (onDemandServiceListener != null) {
                            onDemandServiceListener.setState(PlayerState.COMPLETE);
                            onDemandServiceListener.setState(PlayerState.STOPPED);
                        }

                        // COMPLETE and then STOPPED go, in that order, to both the listener and
                        // the audio events, so observers see the playlist finish before the stop.
                        currentState = PlayerState.COMPLETE;
                        fireAudioEvent(PlayerState.COMPLETE);
                        currentState = PlayerState.STOPPED; // there is no more items
                        fireAudioEvent(PlayerState.STOPPED);

                        // Audio focus is given up only at the end of the playlist; moving to the
                        // next item keeps it.
                        giveUpAudioFocus();
                    }
                    break;
                default:
                    break;
            }

            // Runs after every state, including IDLE and unknown states.
            refreshRemotControl();
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.w(TAG, "EXO onPositionDiscontinuity()");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "EXO onPlayerError ()");
            Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());
            error.printStackTrace();
            // Clears the stop flag and prepared, cancels the notification and releases locks, and
            // the listener gets an empty error string before STOPPED. currentState is updated only
            // when a listener is set, while the STOPPED audio event fires either way.
            stopping = false;

            prepared = false;

            if (notify != null) {
                notify.cancel(12345678);
            }

            lock(false);

            if (onDemandServiceListener != null) {
                onDemandServiceListener.setError("");
                onDemandServiceListener.setState(PlayerState.STOPPED);
                currentState = PlayerState.STOPPED;
            }

            fireAudioEvent(PlayerState.STOPPED);
        }
    };

    /**
     * Watches only the prefetching player and never touches public state; its only effect is to
     * set or clear exoPlayerPendingReady.
     */
    private ExoPlayer.EventListener exoPlayerPendingEventListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ") [PENDING]");
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    Log.d(TAG, "EXO STATE_IDLE [PENDING]");
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    Log.d(TAG, "EXO STATE_BUFFERING [PENDING]");
                    break;
                case ExoPlayer.STATE_READY:
                    Log.d(TAG, "EXO STATE_READY [PENDING]");
                    exoPlayerPendingReady = true;
                    break;
                case ExoPlayer.STATE_ENDED:
                    Log.d(TAG, "EXO STATE_ENDED [PENDING]");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.e(TAG, "EXO onPlayerError()");
            Log.e(TAG, "EXO Error: " + error.getMessage() + " [PENDING]");
            // A failed prefetch stays marked not ready, so the next start buffers normally.
            exoPlayerPendingReady = false;
        }
    };

    /**
     * Uses the parseShoutcastMetaData field, which starts true.
     */
    @Override
    public void startStreaming() {
        startStreaming(this.parseShoutcastMetaData);
    }

    /**
     * Starts the item at playlistIdx, and returns without doing anything when there is no
     * playlist, the index is past its end, or the item is null. After the shared start work it
     * either swaps in the prefetched player or builds a new source on a new thread. In both cases
     * it then begins prefetching the following item if gapless playback is on. The flag decides
     * whether HTTP progressive streams are read through an Icy data source that sends metadata to
     * playerMetadata.
     */
    public void startStreaming(boolean parseShoutcastMetaData) {
        Log.d(TAG, "EXO startStreaming()");

        if(playlist == null || playlistIdx >= playlist.size()){
            return;
        }

        final OnDemandItem item = playlist.get(playlistIdx);

        if (item == null) {
            return;
        }

        // The superclass start runs only after the item checks pass.
        super.startStreaming();

        updateRemoteControlClientCompat(
                item.title,
                item.description,
                mDummyAlbumArt
        );

        // start listening for plugging and pulling out headphones
        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);

        // request audio focus
        tryToGetAudioFocus();

        // Cleared before either branch, so a session that was paused starts again as playing.
        paused = false;

        // The swap path needs both the feature flag and a pending player that has reached READY;
        // otherwise the item is buffered from the start.
        if(enableGaplessPlayback && exoPlayerPendingReady) {
            Log.d(TAG, "EXO Use pending audio track");
            // Switch the players and buffers
            ExoPlayer exoPlayerCurrent = OnDemandServiceBinderExo.this.exoPlayer;
            Thread streamerCurrent = OnDemandServiceBinderExo.this.streamer;
            MediaCodecAudioRenderer audioRendererCurrent = OnDemandServiceBinderExo.this.audioRenderer;

            // The pending player becomes current: its pending listener is replaced by the main one
            // so its states now drive the UI, and playWhenReady starts the audio it has already
            // buffered.
            OnDemandServiceBinderExo.this.exoPlayer = exoPlayerPending;
            OnDemandServiceBinderExo.this.exoPlayer.removeListener(exoPlayerPendingEventListener);
            OnDemandServiceBinderExo.this.exoPlayer.addListener(exoPlayerEventListener);
            OnDemandServiceBinderExo.this.exoPlayer.setPlayWhenReady(true);

            OnDemandServiceBinderExo.this.streamer = streamerPending;
            OnDemandServiceBinderExo.this.audioRenderer = audioRendererPending;

            // The old current player takes the pending slot with the listener roles reversed and
            // playback held, so it can be used by the next prefetch.
            exoPlayerPending = exoPlayerCurrent;
            OnDemandServiceBinderExo.this.exoPlayerPending.removeListener(exoPlayerEventListener);
            OnDemandServiceBinderExo.this.exoPlayerPending.addListener(exoPlayerPendingEventListener);
            OnDemandServiceBinderExo.this.exoPlayerPending.setPlayWhenReady(false);

            // Threads and renderers are exchanged the same way, so mute, unMute and stopStreaming
            // act on the pair that belongs to the new current player.
            streamerPending = streamerCurrent;
            audioRendererPending = audioRendererCurrent;
            // The pending player is the stopped old one until the next prefetch is ready.
            exoPlayerPendingReady = false;

            try {
                // Setup pending stream for next track
                if(enableGaplessPlayback) {
                    // Prefetches the item after the new current one; any exception from the index
                    // lookup or the setup is logged and does not affect the track that has just
                    // started.
                    OnDemandItem pendingNextItem = playlist.get(getOnDemandNextPlaylistIdx());
                    if (pendingNextItem != null) {
                        setupPendingStream(pendingNextItem);
                    }
                }
            }catch(Exception e) {
                Log.e(TAG, "EXO Exception: " + e.getMessage());
                e.printStackTrace();
            }

        }else {
            Log.d(TAG, "EXO Buffer normally (enableGaplessPlayback == false || exoPlayerPendingReady == false)");

            // Interrupts any earlier build thread; because each build checks its interrupt flag
            // before preparing, an earlier build that has not yet reached prepare returns without
            // touching the player.
            if(streamer != null) {
                streamer.interrupt();
                streamer = null;
            }

            // Keeps isPlaying true from here until the main listener receives its first state
            // change.
            starting = true;
            // Builds the source away from the calling thread and then prepares exoPlayer with
            // playWhenReady true; an exception is logged and clears stopping.
            Runnable streamTask = new Runnable() {

                public void run() {
                    try {
                        if (!minimalNotifications && notify != null) {
                            notify.createNotification(
                                    12345678,
                                    notificationSmallImageId, notificationLargeImage,
                                    appContext
                                            .getString(R.string.notification_buffering),
                                    item.title, item.description, isPlaying(),
                                    paused);
                        }

                        String mediaURL = null;
                        if (item.lqUrl != null && (!Utils.isNetworkWiFiOrLan(appContext))) {
                            Log.d(TAG, "EXO Selected low quality stream (" + item.lqUrl + ")");
                            mediaURL = item.lqUrl;
                        } else {
                            Log.d(TAG, "EXO Selected high quality stream (" + item.hqUrl + ")");
                            mediaURL = item.hqUrl;
                        }

                        Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
                        Log.d(TAG, "EXO mimeType: " + item.mimeType);

                        DataSource.Factory dataSourceFactory = null;
                        MediaSource audioSource = null;

                        // For HLS the scheme alone picks the data source, so Icy metadata parsing
                        // never applies to HLS streams.
                        if (mediaURL != null && Utils.isHLS(item.mimeType, mediaURL)) {
                            Log.d(TAG, "EXO HLS");

                            if (mediaURL.startsWith("http")) {
                                dataSourceFactory = getOkHttpDataSourceFactory();
                            } else if (mediaURL.startsWith("file")) {
                                dataSourceFactory = getRawFileDataSourceFactory(mediaURL);
                            } else if (mediaURL.startsWith("content")) {
                                dataSourceFactory = getContentFileDataSourceFactory(mediaURL);
                            }

                            audioSource = new HlsMediaSource(Uri.parse(mediaURL), dataSourceFactory, 1000, hlsEventHandler, OnDemandServiceBinderExo.this);
                        } else if (mediaURL != null){
                            // This is the MediaSource representing the media to be played.
                            if (mediaURL.startsWith("http")) {
                                Log.d(TAG, "EXO Other (AAC+, MP3)");

                                // Only HTTP streams that are not HLS can parse shoutcast metadata;
                                // the Icy factories pass this object as the metadata callback.
                                if(parseShoutcastMetaData){
                                    if(useOkHttpIcyDataSource) {
                                        dataSourceFactory = getIcyOkHttpDataSourceFactory();
                                    }else {
                                        dataSourceFactory = getIcyDataSourceFactory();
                                    }
                                }else {
                                    dataSourceFactory = getOkHttpDataSourceFactory();
                                }
                            } else if (mediaURL.startsWith("file")) {
                                dataSourceFactory = getRawFileDataSourceFactory(mediaURL);
                            } else if (mediaURL.startsWith("content")) {
                                dataSourceFactory = getContentFileDataSourceFactory(mediaURL);
                            }
                            AimExtractorsFactory extractorsFactory = new AimExtractorsFactory();

                            audioSource = new ExtractorMediaSource(Uri.parse(mediaURL), dataSourceFactory, extractorsFactory, 1000, null, null, null);
                        }


                        // A configured pre-roll runs first; with stopStreamDuringPreRoll set, the
                        // thread ends here and this thread never prepares the main source.
                        if (preRollUrl != null) {
                            startPreRoll();

                            if (stopStreamDuringPreRoll) {
                                return;
                            }
                        }

                        // A stop while the source was being built leaves the player alone.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }

                        // Prepare the player with the source.
                        OnDemandServiceBinderExo.this.exoPlayer.addListener(OnDemandServiceBinderExo.this.exoPlayerEventListener);
                        OnDemandServiceBinderExo.this.exoPlayer.setPlayWhenReady(true);
                        OnDemandServiceBinderExo.this.exoPlayer.prepare(audioSource);
                    } catch (Exception e) {
                        Log.e(TAG, "EXO Exception: " + e.getMessage());
                        e.printStackTrace();
                        stopping = false;
                    }
                }

            };

            // Maximum priority so building the current item is favoured over the minimum-priority
            // prefetch.
            streamer = new Thread(streamTask);
            streamer.setPriority(Thread.MAX_PRIORITY);
            streamer.start();

            try {
                // Setup pending stream for next track
                if(enableGaplessPlayback) {
                    // Runs right after the build thread starts, so the prefetch and the main build
                    // can run at the same time.
                    OnDemandItem pendingNextItem = playlist.get(getOnDemandNextPlaylistIdx());
                    if (pendingNextItem != null) {
                        setupPendingStream(pendingNextItem);
                    }
                }
            }catch(Exception e) {
                Log.e(TAG, "EXO Exception: " + e.getMessage());
                e.printStackTrace();
            }

            // Shown on every normal start, using notificationLine1 and notificationLine2 rather
            // than the item title, with the paused argument fixed at false.
            if (notify != null) {
                notify.createNotification(
                        12345678,
                        notificationSmallImageId, notificationLargeImage,
                        appContext
                                .getString(R.string.notification_connecting),
                        notificationLine1, notificationLine2, isPlaying(), false);
            }

            // BUFFERING is reported at once, before the build thread has prepared the player.
            if (onDemandServiceListener != null) {
                onDemandServiceListener.setState(PlayerState.BUFFERING);
                onDemandServiceListener.setPlaylistIdx(playlistIdx);
            }

            fireAudioEvent(PlayerState.BUFFERING);
        }

    }

    /**
     * Passes this object as the metadata callback, together with the headers and the shared
     * interceptor list; no bandwidth meter is given.
     */
    private DataSource.Factory getIcyOkHttpDataSourceFactory() {
        return new IcyOkHttpDataSource.Factory(getUserAgent(), /*meter */null, true, this, headers, streamInterceptors);
    }

    /**
     * Same callback and headers as the OkHttp Icy factory, but without the interceptor list.
     */
    private DataSource.Factory getIcyDataSourceFactory() {
        return new IcyDataSource.Factory(getUserAgent(), /*meter */null, this, headers);
    }

    /**
     * Used for HLS, for the prefetch, and for HTTP streams when metadata parsing is off; it does
     * not report metadata.
     */
    private DataSource.Factory getOkHttpDataSourceFactory() {
        return new  OkHttpDataSource.Factory(getUserAgent(), /*meter */null, true, headers, streamInterceptors);
    }

    /**
     * Creates one InputStreamDataSource for the URI now and returns that same object on every
     * createDataSource call; a null URI gives a null factory.
     */
    private DataSource.Factory getContentFileDataSourceFactory(String uriString) {
        if (uriString == null)
            return null;

        final DataSpec dataSpec = new DataSpec(Uri.parse(uriString));
        final InputStreamDataSource ipsDataSource = new InputStreamDataSource(appContext, dataSpec);

        return new DataSource.Factory() {
            public DataSource createDataSource() {
                // Return by reference
                return ipsDataSource;
            }
        };
    }

    /**
     * Opens a FileDataSource on the URI immediately and returns that same instance on every
     * createDataSource call. If the open fails, the exception is only printed and the unopened
     * source is still returned; a null URI gives null.
     */
    private DataSource.Factory getRawFileDataSourceFactory(String uriString) {
        if (uriString == null)
            return null;

        final DataSpec dataSpec = new DataSpec(Uri.parse(uriString));
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        return new DataSource.Factory() {
            public DataSource createDataSource() {
                // Return by reference
                return fileDataSource;
            }
        };
    }

    /**
     * The superclass call runs first, then the branch reads paused: if not paused, it gives up
     * audio focus and holds playback; if paused, it asks for focus, resumes and restarts the
     * progress loop. paused is flipped at the end of each branch, after the events have been
     * fired.
     */
    public void pauseResumeStreaming() {
        super.pauseResumeStreaming();

        if (exoPlayer != null) {
            if (!paused) {
                // Give up audiofocus
                giveUpAudioFocus();
                // setPlayWhenReady(false) holds the player at its position and keeps its buffer,
                // so resuming needs no new prepare.
                exoPlayer.setPlayWhenReady(false);

                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setState(PlayerState.PAUSED);
                }

                currentState = PlayerState.PAUSED;

                fireAudioEvent(PlayerState.PAUSED);
                paused = true;

                if (remoteControlRefreshEnabled) {
                    updateRemoteControlPlayerState(PlayerState.PAUSED);
                }
            } else {
                // Request audio focus
                tryToGetAudioFocus();
                this.exoPlayer.setPlayWhenReady(true);
                currentState = PlayerState.PLAYING;
                primarySeekBarProgressUpdater();

                if (onDemandServiceListener != null) {
                    onDemandServiceListener.setState(PlayerState.PLAYING);
                }

                fireAudioEvent(PlayerState.PLAYING);
                paused = false;

                if (remoteControlRefreshEnabled) {
                    updateRemoteControlPlayerState(PlayerState.PLAYING);
                }
            }
        }

        // After both pause and resume, the notification is rebuilt with the buffering text and the
        // new paused value.
        if (!minimalNotifications && notify != null && playlist != null
                && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            notify.createNotification(
                    12345678,
                    notificationSmallImageId, notificationLargeImage,
                    appContext
                            .getString(R.string.notification_buffering),
                    item.title, item.description, isPlaying(),
                    paused);
        }
    }

    /**
     * Does nothing unless playing or paused. Otherwise it takes things down in order: noisy-audio
     * receiver, audio focus, remote-control state, locks and flags, both worker threads, and then
     * the current player. Only the current player is stopped, so a prepared pending player keeps
     * its buffer. stopping is set after the stop so that isPlaying returns false until the next
     * main state callback.
     */
    public void stopStreaming() {
        // Streaming is not active so noting to do
        if (!isPlaying() && !isPaused())
            return;

        // Unregistering a receiver that is not registered throws, so any failure here is ignored.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }

        // Give up audiofocus
        giveUpAudioFocus();

        if (remoteControlRefreshEnabled) {
            updateRemoteControlPlayerState(PlayerState.STOPPED);
        }

        // Release wifi and cpu lock
        lock(false);
        paused = false;
        prepared = false;

        // Stop streaming and set streamer reference to null
        if (streamer != null) {
            streamer.interrupt();
            streamer = null;
        }

        // Interrupting the prefetch thread does not undo a prepare it has already made.
        if (streamerPending != null) {
            streamerPending.interrupt();
            streamerPending = null;
        }

        if (exoPlayer != null) {
            exoPlayer.stop();
        }

        stopping = true;

        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.STOPPED);
        }

        fireAudioEvent(PlayerState.STOPPED);
        restartOnGainedAudioFocus = false;

        // Hide notification
        hideNotification();

        lock(false);
    }

    /**
     * stopping overrides everything else; otherwise BUFFERING, READY or the starting flag all
     * count as playing, so an idle player just after startStreaming still reports true.
     */
    public boolean isPlaying() {
        if (stopping)
            return false;

        if (exoPlayer != null) {
            return (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY || starting);
        }

        return false;
    }

    /**
     * Milliseconds, or 0 until the player is prepared; the player's long value is narrowed to int.
     */
    public int getDuration() {
        int duration = 0;
        if (prepared && exoPlayer != null) {
            duration = (int) exoPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Same rule as getDuration: 0 until prepared, otherwise the current position in milliseconds
     * narrowed to int.
     */
    public int getPosition() {
        int position = 0;
        if (prepared && exoPlayer != null) {
            position = (int) exoPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * Position in milliseconds on the current player; unlike the start seek it is not deferred
     * until READY.
     */
    public void seekTo(int pos) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(pos);
        }
    }

    /**
     * Stops playback, then releases both players so this object cannot play again; stopping the
     * service and the superclass cleanup come last.
     */
    public void clean() {
        Log.d(TAG, "clean ()");

        stopStreaming();

        if (exoPlayer != null) {
            exoPlayer.release();
        }

        if (exoPlayerPending != null) {
            exoPlayerPending.release();
        }

        lock(false);

        if (notify != null) {
            notify.cancel(12345678);
        }

        if (onDemandService != null) {
            onDemandService.stopSelf();
        }

        super.clean();
    }

    /**
     * With lock false each held lock is released; with lock true a lock already held is kept.
     */
    protected void lock(boolean lock) {
        Log.d(TAG, "lock(" + lock + ")");
        if (lock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!lock && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The Wi-Fi lock follows the same rule as the wake lock, checked separately from it.
        if (lock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!lock && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Sends one progress update and then schedules itself again 1000 ms later on handler, so it
     * repeats once a second while the state is PLAYING, stopping is clear and the playlist is not
     * empty. If any of these fails, or an exception is thrown before the reschedule, the loop
     * ends.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            if (exoPlayer != null && currentState == PlayerState.PLAYING
                    && !stopping) {
                /*
                 * Be aware that we might run into ConcurrentModificationException
                 * if client perform playlist modification when the player is active
                 */
                if (playlist != null && playlist.size() > 0) {
                    int duration = (int) exoPlayer.getDuration();
                    // Percentage of position over duration; for example, 30000 of 120000 ms gives
                    // 0.25 × 100 = 25. With a zero duration the float division gives NaN or
                    // infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                    int progress = (int) (((float) exoPlayer.getCurrentPosition() / (float) duration) * 100F);
                    int bufferPercent = exoPlayer.getBufferedPercentage();

                    Bundle bundle = new Bundle();
                    bundle.putInt("bufferedPercent", bufferPercent);
                    bundle.putInt("progressPercent", progress);
                    bundle.putInt("progressMs", (int) exoPlayer.getCurrentPosition());
                    bundle.putInt("durationMs", duration);

                    fireAudioEvent(PlayerState.PROGRESS, bundle);

                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setProgressPercent(progress);
                        onDemandServiceListener.setBufferPercent(bufferPercent);
                    }

                    Runnable notification = new Runnable() {
                        public void run() {
                            primarySeekBarProgressUpdater();
                        }
                    };
                    // Rescheduled before the info update, so an exception thrown there still
                    // leaves the next tick queued.
                    handler.postDelayed(notification, 1000);

                    if (infoManager != null && playlistIdx < playlist.size()) {
                        OnDemandItem item = playlist.get(playlistIdx);
                        // The item id is the info key, falling back to hqUrl when the id is null.
                        infoManager.updateOnDemandInfo(item.id != null ? item.id : item.hqUrl, (int) exoPlayer.getCurrentPosition() , (int) exoPlayer.getDuration());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Sends a volume of 1f to audioRenderer; after a gapless swap this reaches only the newly
     * current player.
     */
    public void unMute() {
        if (exoPlayer != null)
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(OnDemandServiceBinderExo.this.audioRenderer, C.MSG_SET_VOLUME, 1f));
    }

    /**
     * Sends a volume of 0f, silencing the current renderer only; the pending player keeps its own
     * volume.
     */
    public void mute() {
        if (exoPlayer != null)
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(OnDemandServiceBinderExo.this.audioRenderer, C.MSG_SET_VOLUME, 0f));
    }

    /**
     * These load callbacks only log; they fire only for HLS sources, which are the only sources
     * given this object as listener.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.e(TAG, "EXO HLS onLoadCanceled()");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.e(TAG, "EXO HLS onLoadError()");
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.e(TAG, "EXO HLS onUpstreamDiscarded()");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "EXO HLS onDownstreamFormatChanged()");
    }

    /**
     * Called by the Icy data sources with each metadata string. Without a listener the text is
     * dropped entirely; otherwise it is stored with the current time in milliseconds and posted to
     * handler through sendMetaDataTask only while isPlaying is true.
     */
    @Override
    public void playerMetadata(String metadataText) {
        Log.d(TAG, "EXO playerMetadata (" + metadataText + ")");

        if (onDemandServiceListener == null) {
            return;
        }

        metaDataList.add(new MetaData(metadataText, new Date().getTime()));

        if(isPlayingOnly()) {
            Log.d(TAG, "EXO metadataText: " + metadataText);
            handler.post(sendMetaDataTask);
        }
    }

    private boolean isPlayingOnly(){
      return isPlaying();
    }

    /**
     * Event handler given to the HLS sources; the load callbacks above are delivered through it,
     * and any message it receives directly is only logged.
     */
    private class HLSOnDemandEventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, msg.toString());
        }
    }
}
