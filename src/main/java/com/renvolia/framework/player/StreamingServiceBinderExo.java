/*
 * Plays a live audio stream through ExoPlayer on top of StreamingServiceBinder, choosing an HLS,
 * DASH or extractor-based source from the URL and MIME type, and turning player callbacks into
 * PlayerState events, notification updates and remote-control refreshes. The constructor builds
 * one player with an audio renderer and an ID3 metadata renderer. startStreaming resolves the URL
 * and prepares the player on a background thread, and stopStreaming interrupts that thread and
 * stops the player. Shoutcast, ID3 and FLV cue-point metadata is queued and released after the
 * current buffer time, so the text matches the audio being heard. The stopping and starting flags
 * cover the gap between a start or stop call and the player's next state callback, and isPlaying
 * checks them before the player state.
 */
package com.renvolia.framework.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Interceptor;

/**
 * The class is registered as its own player listener, adaptive-source listener, metadata output
 * and ICY callback, so every player, source and metadata callback lands in the methods of this
 * class.
 */
@SuppressWarnings("unused")
public class StreamingServiceBinderExo extends StreamingServiceBinder implements IcyMetadataCallback, ExoPlayer.EventListener, AdaptiveMediaSourceEventListener, MetadataRenderer.Output {

    /**
     * Static, so it applies to every instance, and it is read only when Shoutcast parsing is on.
     * true selects IcyOkHttpDataSource, which gets the stream interceptors. false selects
     * IcyDataSource, which is built without them.
     */
    public static boolean useOkHttpIcyDataSource = true;

    private static final String TAG = "StreamingServiceBdrExo";
    /**
     * Set to null by clean(), which is why the accessors below check it and return -1 or false
     * when there is no player.
     */
    private ExoPlayer exoPlayer;
    /**
     * Kept as a field so mute() and unMute() can address volume messages to this renderer.
     */
    private MediaCodecAudioRenderer audioRenderer;
    /**
     * Supplies the buffer sizes set through initBuffer and the current buffer length that delays
     * metadata delivery.
     */
    private ExoLoadControl exoLoadControl;
    /**
     * Static and shared by all instances. Only the OkHttp-based data source factories receive this
     * list, and an interceptor only reaches sources built after it was added.
     */
    private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();
    private HLSEventHandler hlsEventHandler;
    /**
     * Set once a stop has been requested, and cleared by the next player state change or error.
     * While it is set, isPlaying returns false whatever state the player is in.
     */
    private boolean stopping = false;
    /**
     * Set when a start thread is launched, and cleared by the next player state change. It makes
     * isPlaying report true before the player has left IDLE.
     */
    private boolean starting = false;

    public StreamingServiceBinderExo() {
        super();

        Log.d(TAG, "StreamingServiceBinderExo ()");

        // The bandwidth meter feeds adaptive track selection, so HLS and DASH variants can be
        // switched by measured throughput.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(adaptiveTrackSelectionFactory);

        audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        exoLoadControl = new ExoLoadControl();
        // Renderer order is audio first, metadata second. The metadata output is bound to the main
        // looper, so onMetadata runs on the main thread.
        exoPlayer = ExoPlayerFactory.newInstance(new Renderer[]{audioRenderer, new MetadataRenderer(this, Looper.getMainLooper())}, trackSelector, exoLoadControl);

        // Handler's no-argument constructor binds to the calling thread's Looper, so this binder
        // must be constructed on a thread that has one. HLS source events are delivered through
        // this handler.
        hlsEventHandler = new HLSEventHandler();
    }

    public static void addStreamInterceptor(Interceptor streamInterceptor){
        // A null interceptor is ignored. Duplicates are not filtered and would run twice.
        if(streamInterceptor == null){ return; }
        streamInterceptors.add(streamInterceptor);
    }

    @SuppressWarnings("all")
    public void initBuffer(final int minBufferMs, final int maxBufferMs, final long bufferForPlaybackMs, final long bufferForPlaybackAfterRebufferMs) {
        if (null != exoLoadControl) {
            // Forwards the four buffer thresholds in milliseconds to the load control. Values set
            // after prepare only affect later buffering decisions of that control.
            exoLoadControl.initBuffer(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }

    @Override
    public void setSelectedStream(final String mediaUrlHighQuality, final String mediaUrlLowQuality, final String mimeTypeHighQuality, final String mimeTypeLowQuality, final boolean selectHighQuality) {
        Log.d(TAG, "EXO setSelectedStream (" + mediaUrlHighQuality + ", " + mediaUrlLowQuality + ")");
        super.setSelectedStream(mediaUrlHighQuality, mediaUrlLowQuality, mimeTypeHighQuality, mimeTypeLowQuality, selectHighQuality);
    }

    @Override
    public synchronized void startStreaming() {
        // Uses the parseShoutcastMetaData field inherited from the base class as the default.
        startStreaming(parseShoutcastMetaData);
    }
    
    @Override
    public synchronized void startStreaming(final boolean parseShoutcastMetaData) {
        // The base class runs first. The streamer == null guard then stops a second start while a
        // start thread exists, and the appContext check blocks starting after clean() has cleared
        // the context.
        super.startStreaming(parseShoutcastMetaData);
        Log.d(TAG, "EXO startStreaming (" + parseShoutcastMetaData + ")");
        if (streamer == null && appContext != null) {
            starting = true;

            // stream as a Runnable
            Runnable streamTask = new Runnable() {
                public void run() {
                    try {
                        String url;
                        // The low-quality URL is used only when it exists and highQuality is
                        // false. For example, a null low URL with highQuality false still falls
                        // through to the high-quality branch.
                        if (mediaUrlLowQuality != null && !highQuality) {
                            Log.d(TAG, "EXO Selected low quality stream (" + mediaUrlLowQuality + ")");
                            mimeType = mimeTypeLowQuality;
                            // HLS URLs are played as given. Any other URL is first passed through
                            // getStreamingUrl with playlistIdx, and its result is what gets
                            // played.
                            if(Utils.isHLS(mimeType, mediaUrlLowQuality)){
                                url = mediaUrlLowQuality;
                            }else {
                                url = getStreamingUrl(mediaUrlLowQuality, playlistIdx, true);
                            }
                        }else {
                            Log.d(TAG, "EXO Selected high quality stream (" + mediaUrlHighQuality + ")");
                            mimeType = mimeTypeHighQuality;
                            if(Utils.isHLS(mimeType, mediaUrlHighQuality)){
                                url = mediaUrlHighQuality;
                            }else {
                                url = getStreamingUrl(mediaUrlHighQuality, playlistIdx, true);
                            }
                        }

                        Log.d(TAG, "EXO mediaURL (" + url + ")");
                        Log.d(TAG, "EXO mimeType: " + mimeType);

                        MediaSource mediaSource = null;

                        // HLS is checked again against the resolved URL, so a URL returned by
                        // getStreamingUrl can still take the HLS branch. Order matters: HLS is
                        // tested first, DASH only by MIME type, and everything else goes to the
                        // extractor source.
                        if (Utils.isHLS(mimeType, url)) {

                            Log.d(TAG, "EXO HLS");

                            OkHttpDataSource.Factory ex = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);

                            Log.d(TAG, "EXO HLS");

                            // In this ExoPlayer constructor, 1000 is the minimum loadable retry
                            // count. Load events are posted on hlsEventHandler to this object's
                            // AdaptiveMediaSourceEventListener methods.
                            mediaSource = new HlsMediaSource(Uri.parse(url), ex, 1000, hlsEventHandler, StreamingServiceBinderExo.this);

                        } else if (Utils.isDASHMimeType(mimeType)) {

                            OkHttpDataSource.Factory ex = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);

                            // The same OkHttp factory loads both the manifest and the chunks. The
                            // null handler and listener mean no load events are reported for DASH.
                            mediaSource = new DashMediaSource(Uri.parse(url),
                                    ex,
                                    new DefaultDashChunkSource.Factory(ex),
                                    null,
                                    null);

                        } else {
                            Log.d(TAG, "EXO Other (AAC+, MP3)");

                            // Three cases. With metadata parsing and the OkHttp flag on, it uses
                            // IcyOkHttpDataSource. With parsing on and the flag off, it uses
                            // IcyDataSource. With parsing off, it uses plain OkHttp. Both ICY
                            // factories get this object as callback, so stream titles arrive in
                            // playerMetadata.
                            DataSource.Factory ex = (parseShoutcastMetaData
                                    ? useOkHttpIcyDataSource
                                    ? new IcyOkHttpDataSource.Factory(getUserAgent(), null, true, StreamingServiceBinderExo.this, headers, streamInterceptors)
                                    : new IcyDataSource.Factory(getUserAgent(), null, StreamingServiceBinderExo.this, headers)
                                    : new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors));

                            AimExtractorsFactory extractorsFactory = (new AimExtractorsFactory());

                            // This is the MediaSource representing the media to be played.
                            mediaSource = new ExtractorMediaSource(Uri.parse(url),
                                    ex,
                                    extractorsFactory, 1000, null, null, null);
                        }

                        // The pre-roll starts before the player is prepared. If
                        // stopStreamDuringPreRoll is set, the thread ends here and the built
                        // mediaSource is discarded without being played.
                        if (null != preRollUrl) {
                            startPreRoll();
                            if(stopStreamDuringPreRoll){
                                return;
                            }
                        }

                        // A stop while the stream was being resolved leaves the player alone.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }

                        // Set up the listener
                        exoPlayer.addListener(StreamingServiceBinderExo.this);

                        // Prepare the player with the source.
                        exoPlayer.setPlayWhenReady(true);
                        exoPlayer.prepare(mediaSource);

                    } catch (Exception e) {
                        // Any failure while resolving or building the source ends up in
                        // retryOnError, the same path that player errors take. Clearing stopping
                        // lets isPlaying follow the player state again.
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                        retryOnError();
                        stopping = false;
                    }
                }
            };

            // perform the stream
            streamer = new Thread(streamTask);
            // The thread only resolves the URL and prepares the player. It ends once prepare
            // returns, and stays referenced in streamer until stopStreaming clears it.
            streamer.setPriority(Thread.MAX_PRIORITY);
            streamer.start();

            // set the service notification
            if (null != notify) { notify.createNotification(12345678, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_connecting), notificationLine1, notificationLine2, isPlaying(), false); }
            // BUFFERING is reported at once, before the player sends its own first state.
            if (null != streamingServiceListener) { streamingServiceListener.setState(PlayerState.BUFFERING); }
            fireAudioEvent(PlayerState.BUFFERING);

            // The FLV cue-point receiver is registered on every start and unregistered in
            // stopStreaming, so cue points are only taken while a stream is active.
            IntentFilter flvFilter = new IntentFilter("com.renvolia.framework.player.extractor.flv");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(flvCuePointReceiver, flvFilter);
            // lock(true) pairs with the lock(false) calls in stopStreaming and clean().
            lock(true);
        }
    }

    @Override
    public  void stopStreaming() {
        Log.d(TAG, "EXO stopStreaming ()");
        // The base class is stopped first, and the player-side teardown follows.
        super.stopStreaming();

        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(flvCuePointReceiver);
        }

        // Queued metadata is dropped and the pending delayed send is removed, so titles from the
        // stopped stream are not shown later.
        metaDataList.clear();
        handler.removeCallbacks(sendMetaDataTask);

        if (streamer != null) {
            // The interrupt lets a start thread that is still resolving the URL see
            // isInterrupted() and skip preparing the player. Clearing streamer lets the next
            // startStreaming pass its guard.
            streamer.interrupt();
            streamer = null;
        }

        if (exoPlayer != null) {
            exoPlayer.stop();
        }

        // Set after stop(), and it stays in force until the player's next state callback resets
        // it.
        stopping = true;

        if (null != streamingServiceListener) {
            streamingServiceListener.setState(PlayerState.STOPPED);
            remoteControlUpdated = true;
            // With the old notification behaviour, the controls are refreshed with false and the
            // notification is hidden. With the new behaviour, only a plain refresh happens and the
            // notification stays.
            if (!useNewNotificationBehaviour) {
                refreshRemoteControls(false);
                hideNotification();
            } else {
                refreshRemoteControls();
            }

        }

        fireAudioEvent(PlayerState.STOPPED);
        // Clearing this stops a later audio-focus gain from restarting the stream the user
        // stopped.
        restartOnGainedAudioFocus = false;
        lock(false);
    }

    @Override
    public boolean isPlaying() {
        if (stopping) {
            return false;
        } else {
            // True while the player is READY or BUFFERING, or while a start is pending. Example:
            // just after startStreaming the player is still IDLE, but starting is true, so the
            // result is true. IDLE and ENDED give false once starting is cleared.
            return (exoPlayer != null && (exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY || exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || starting));
        }
    }

    @Override
    public boolean isPlayingOnly() {
        return (isPlaying());
    }

    @Override
    public long getBufferTime() {
        // Current buffered audio in milliseconds. It is used as the delay that aligns metadata
        // with playback.
        return exoLoadControl.getCurrentBufferMs();
    }

    @Override
    public void clean() {
        Log.d(TAG, "clean ()");

        if (null != notify) {
            // Cancels the same notification id that startStreaming creates.
            notify.cancel(12345678);
        }

        notify = null;

        if (streamingService != null) {
	        streamingService.stopSelf();
        }

        notificationLargeImage = null;
        audioManager = null;
        // With appContext null, a later startStreaming passes none of its work, so the binder
        // cannot be restarted after clean().
        appContext = null;

        if (null != exoPlayer) {
            // The player is stopped only if it is playing, and always released. After release it
            // is set to null, so the accessors fall back to -1 or false.
            if (isPlaying()) {
                exoPlayer.stop();
            }

            exoPlayer.release();
            exoPlayer = null;
        }

        cancelBufferingTimer();

        lock(false);

        // Audio event listeners are cleared last, so the events fired by the calls above can still
        // reach them.
        clearAudioEventListeners();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

        Log.d(TAG, "EXO onTimelineChanged ()");

        Log.d(TAG, "EXO onTimelineChanged ()");

        // An empty timeline has no window to read, so it is ignored.
        if(null == exoPlayer || timeline.isEmpty()){
            return;
        }

        Log.d("MSP", "Num Of windows : " + timeline.getWindowCount() );
        Log.d("MSP", "Num Of periods : " + timeline.getPeriodCount() );
        Log.d("MSP", "Current window idx : " + exoPlayer.getCurrentWindowIndex() );

        Timeline.Window window = new Timeline.Window();
        // getWindow fills the passed Window in place with the current window's start, default
        // position and duration.
        timeline.getWindow(exoPlayer.getCurrentWindowIndex(), window);

        Log.d("MSP", "Current window start time ms : " + window.windowStartTimeMs);
        Log.d("MSP", "Current window default pos ms : " + window.getDefaultPositionMs());
        Log.d("MSP", "Current window duration : " + window.getDurationMs());
        Log.d("MSP", "Current window position : " + exoPlayer.getCurrentPosition());

        // Each timeline change pushes one progress event, built from the window and the player
        // position.
        primarySeekBarProgressUpdater(window);
    }

    // ID3 metadata from the metadata renderer, passed on without delay
    @Override
    public void onMetadata(Metadata metadata) {
        // One try block covers the whole batch, so an exception on one entry skips the entries
        // after it.
        try {
            Log.d("MET", "onMetadata()");
            if (null != metadata) {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (null == entry) {
                        continue;
                    }
                    if (entry instanceof TextInformationFrame) {
                        TextInformationFrame textFrame = (TextInformationFrame) metadata.get(i);
                        if (null != textFrame) {
                            // Frames are flattened into an "id:<frame id>,value:<text>" string, so
                            // a text frame with id T and value V becomes "id:T,value:V". Comment
                            // frames use the same form with their text.
                            String metadataText = "id:" + textFrame.id + ",value:" + textFrame.value;
                            Log.d("MET", "playerMetadata(" + metadataText + ")");
                            // ID3 frames already arrive in step with playback, so they skip the
                            // buffer-time delay that Shoutcast metadata needs.
                            playerMetadataNoDelay(metadataText);
                        }
                    } else if (entry instanceof CommentFrame) {
                        CommentFrame commentFrame = (CommentFrame) metadata.get(i);
                        if (null != commentFrame) {
                            String metadataText = "id:" + commentFrame.id + ",value:" + commentFrame.text;
                            Log.d("MET", "playerMetadata(" + metadataText + ")");
                            playerMetadataNoDelay(metadataText);
                        }
                    } else {
                        Log.d("MSP", "Can't parse " + entry.getClass().getSimpleName() + " metadata object");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MSP", "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "EXO onLoadingChanged (" + isLoading + ")");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "EXO onPlaybackParametersChanged (" + playbackParameters.toString() + ")");
    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");

        // Any state callback ends the pending start or stop window, and from then on isPlaying
        // follows the player.
        stopping = false;
        starting = false;

        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                Log.d(TAG, "EXO STATE_BUFFERING");
                // The time buffering began is recorded on every entry into BUFFERING, including
                // rebuffers during playback.
                bufferStartTime = System.currentTimeMillis();

                if (null != streamingServiceListener) { streamingServiceListener.setState(PlayerState.BUFFERING); }

                fireAudioEvent(PlayerState.BUFFERING);
                remoteControlUpdated = true;
                refreshRemoteControls();

                break;

            case ExoPlayer.STATE_READY:
                Log.d(TAG, "EXO STATE_READY");
                // Reaching READY clears the error flag and resets retryCount, so the retry count
                // restarts after each successful start.
                onError = false;

                // Send off any metadata that has arrived whilst buffering
                sendAllMetaData();

                retryCount = 0;

                if (null != streamingServiceListener) {
                    streamingServiceListener.setState(PlayerState.PLAYING);
                }

                fireAudioEvent(PlayerState.PLAYING);

                try {
                    remoteControlUpdated = true;
                    refreshRemoteControls();
                } catch (Exception e) {}

                break;

            case ExoPlayer.STATE_IDLE:
                Log.d(TAG, "EXO STATE_IDLE");
                break;

            // A finished stream is reported as STOPPED and then goes through retryOnError, the
            // same path as a player error.
            case ExoPlayer.STATE_ENDED:
                Log.d(TAG, "EXO STATE_ENDED");
                if (null != streamingServiceListener) { streamingServiceListener.setState(PlayerState.STOPPED); }

                fireAudioEvent(PlayerState.STOPPED);

                remoteControlUpdated = true;
                refreshRemoteControls();
                retryOnError();
                break;

            default:
                break;
        }

        // The buffering timer runs only while the state is BUFFERING. Any other state cancels it.
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            startBufferingTimer();
        } else {
            cancelBufferingTimer();
        }

        // Controls are refreshed once more after the switch, so BUFFERING, READY and ENDED refresh
        // twice. IDLE takes refreshRemoteControls(false) when the old notification behaviour is
        // used.
        if (playbackState == ExoPlayer.STATE_IDLE) {
            if (!useNewNotificationBehaviour) {
                refreshRemoteControls(false);
            } else {
                refreshRemoteControls();
            }
        } else {
            refreshRemoteControls();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "EXO onPlayerError ()");
        Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());

        error.printStackTrace();

        // Player errors share retryOnError with start failures and stream end. Clearing stopping
        // lets isPlaying follow the player state again.
        retryOnError();

        stopping = false;
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.w(TAG, "EXO onPositionDiscontinuity()");
    }

    /**
     * The adaptive-source callbacks below only log. They come from the HLS source through
     * hlsEventHandler.
     */
    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "EXO HLS onLoadStarted()");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "EXO HLS onLoadCompleted()");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "EXO HLS onLoadCanceled()");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.d(TAG, "EXO HLS onLoadError()");
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, "EXO HLS onUpstreamDiscarded()");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "EXO HLS onDownstreamFormatChanged()");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    // Shoutcast and Flv metadata (see IcyMetadataCallback and IcyDataSource)
    @Override
    public void playerMetadata(String metadataText) {
        Log.d(TAG, "EXO playerMetadata (" + metadataText + ")");
        if (null != streamingServiceListener) {
            metaDataList.add(new MetaData(metadataText, (new Date()).getTime()));
            if (isPlayingOnly()) {
                Log.d(TAG, "EXO metadataText: " + metadataText + " (sending in " + getBufferTime() / 1000 + "secs)");
				// delay sending till audio matches metadata
                handler.postDelayed(sendMetaDataTask, getBufferTime());
            }
        }
    }

    /**
     * Same queueing as playerMetadata, but the send task is posted with no delay. Without a
     * listener, the text is dropped.
     */
    public void playerMetadataNoDelay(String metadataText) {
        Log.d(TAG, "EXO playerMetadataNoDelay (" + metadataText + ")");
        if (null != streamingServiceListener) {
            metaDataList.add(new MetaData(metadataText, (new Date()).getTime()));
            if (isPlayingOnly()) {
                Log.d(TAG, "EXO metadataText: " + metadataText + " (sending now)");
                handler.post(sendMetaDataTask);
            }
        }
    }

    // Allows us to send flv metadata with the correct timings
    protected ArrayList<Bundle> flvMetaDataList = new ArrayList<>();

    /**
     * Each run removes and fires the oldest bundle, so bundles leave in arrival order, one per
     * post, whichever delayed post fires first. A null bundle is removed without firing.
     */
    protected Runnable sendFlvMetaDataTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "sendFlvMetaDataTask()");
            if (flvMetaDataList != null) {
                if (flvMetaDataList.size() > 0) {
                    Bundle metaData = flvMetaDataList.remove(0);
                    if (metaData != null) {
                        fireMetadataAudioEvent(metaData);
                    }
                }
            }
        }
    };

    public BroadcastReceiver flvCuePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "flvCuePointReceiver()");
            // getExtras() can be null. It is still queued, and the send task discards it.
            flvMetaDataList.add(intent.getExtras());

            long bufferTime = getBufferTime();

            Log.d(TAG, "EXO FLV Metadata: currentBufferTime: " + bufferTime);
            Log.d(TAG, "EXO FLV Metadata: Sending in " + bufferTime / 1000 + "secs");

            // delay sending till audio matches metadata
            handler.postDelayed(sendFlvMetaDataTask, bufferTime);
        }
    };

    /**
     * Used only as the event handler of the HLS source. Messages sent to it are logged and
     * otherwise ignored.
     */
    public class HLSEventHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, msg.toString());
        }
    }

    @Override
    public void unMute() {
        super.unMute();
        if (null != exoPlayer) {
            // The volume is set through a renderer message rather than by pausing, so the stream
            // keeps loading while muted. 1f restores full volume.
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 1f));
        }
    }

    @Override
    public void mute() {
        super.mute();
        if (null != exoPlayer) {
            // 0f silences the audio renderer, and the connection and buffer stay active.
            exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 0f));
        }
    }

    @Override
    public void rewind() {
        // A seek happens only when the current window is both dynamic and seekable. seekTo(0) goes
        // to the start of that window, and otherwise the call does nothing.
        if (null != exoPlayer && isDynamic() && isSeekable()) {
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public long getPosition() {
        if (null == exoPlayer) {
            return -1;
        }
        // The position is in milliseconds, measured from the start of the current window.
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (null == exoPlayer) {
            return -1;
        }
        // For a live stream with unknown length this can be C.TIME_UNSET rather than -1.
        return exoPlayer.getDuration();
    }

    private void primarySeekBarProgressUpdater(Timeline.Window window) {
        try {
            // Send the current playback progress
            if (isPlaying()) {

                // The duration is cast to int, and the percentage is derived from it. Example: a
                // 30000 ms position in a 120000 ms window gives 25. A live stream has no duration:
                // 0 is sent, with no percentage.
                long exoDuration = exoPlayer.getDuration();
                int duration = exoDuration == C.TIME_UNSET ? 0 : (int) exoDuration;
                long currentTime = exoPlayer.getCurrentPosition();
                int percentage = duration > 0 ? (int) ((currentTime / (float) duration) * 100) : 0;
                // The player supplies the buffered percentage directly. startTimeUTC is -1 when no
                // window was given.
                int bufferPercentage = exoPlayer.getBufferedPercentage();

                Bundle progressData = new Bundle();
                progressData.putInt("bufferedPercent", bufferPercentage);
                progressData.putInt("progressPercent", percentage);
                progressData.putLong("startTimeUTC", (window != null ? window.presentationStartTimeMs : -1));
                progressData.putInt("progressMs", (int) exoPlayer.getCurrentPosition());
                progressData.putInt("durationMs", duration);
                fireAudioEvent(PlayerState.PROGRESS, progressData);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Reading the current window can throw IndexOutOfBoundsException when the timeline does not
     * yet hold the current window index. That case is treated as not dynamic.
     */
    private boolean isDynamic() {
        if (null == exoPlayer) {
            return false;
        }
        try {
            return exoPlayer.isCurrentWindowDynamic();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Same guard as isDynamic. Without a player or a window, seeking is reported as unavailable.
     */
    private boolean isSeekable() {
        if (null == exoPlayer) {
            return false;
        }
        try {
            return exoPlayer.isCurrentWindowSeekable();
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public long getStartTime() {
        if (null == exoPlayer) {
            return -1;
        }
        // With no player or an empty timeline there is no window to read, so -1 is returned.
        // Otherwise it returns the current window's start time, which ExoPlayer may leave as
        // C.TIME_UNSET.
        Timeline tmln = exoPlayer.getCurrentTimeline();
        if (tmln.isEmpty()) {
            return -1;
        }
        Timeline.Window window = new Timeline.Window();
        tmln.getWindow(exoPlayer.getCurrentWindowIndex(), window);
        return window.windowStartTimeMs;
    }

    @Override
    public void seekTo(final int position) {
        // Same dynamic-and-seekable guard as rewind(). An IllegalArgumentException from the player
        // is printed and the seek is dropped.
        if (null != exoPlayer && isDynamic() && isSeekable()) {
            try {
                exoPlayer.seekTo(position);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected AudioEvent.AudioType getCurrentAudioType() {
        // LIVE_SEEKABLE only when the window is both dynamic and seekable. Every other case,
        // including no player, reports LIVE.
        return isDynamic() && isSeekable() ? AudioEvent.AudioType.LIVE_SEEKABLE : AudioEvent.AudioType.LIVE;
    }
}
