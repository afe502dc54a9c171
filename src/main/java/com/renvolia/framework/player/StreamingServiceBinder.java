/*
 * Drives a live audio stream service: it holds the selected stream, the retry policy, the
 * notification and lock-screen/media-session state, and a separate MediaPlayer for a pre-roll clip
 * played before the stream. onCreate must run first, because it stores the service and context and
 * creates the static wake and WiFi locks and the audio-focus helper that most other methods use.
 * State changes go to two audiences: the single StreamingServiceListener given to setListener, and
 * the AudioEventListener list, which fireAudioEvent notifies while dropping a repeat of the last
 * state unless it is PROGRESS. Failures go through retryOnError, which picks a URL, advances the
 * playlist index, and then either posts startOnRestartTask on the handler or reports STOPPED and
 * ERROR. Focus loss, headphone unplugging and the sleep timer stop the stream, calls and ducking
 * mute it, and focus gain, the alarm and the restart task start it again.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamingServiceBinder extends Binder implements MusicFocusable {

    protected static final int READ_BUFFER_SIZE = 32768;

    /**
     * Starting value of bufferSize; setBufferSize replaces it.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 180000;

    protected static final int DEFAULT_READ_TIMEOUT = 0;

    /**
     * With -1 the count limit is off as long as retryTimeout is above -1; retryOnError then
     * decides by elapsed time instead.
     */
    protected static final int DEFAULT_MAX_RETRY = -1;

    /**
     * Delay in ms between giving up on one attempt and the startOnRestartTask posted by
     * setRestartTimer.
     */
    protected static final int DEFAULT_RETRY_INTERVAL = 2000;

    /**
     * Length in ms of the retry window, measured from the time of the first retry in a run.
     */
    protected static final int DEFAULT_RETRY_TIMEOUT = 90000;

    protected static final int MINIMUM_BUFFERING_TIMEOUT_MS = 5000;

    /**
     * Starting value of rewindSeekDuration.
     */
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;

    /**
     * Delay of each buffering timer; bufferTimeoutTask restores bufferingTimeoutMs to this value,
     * and parseMetaData delays metadata by this minus 1000, which is 14000 ms.
     */
    protected static final int DEFAULT_BUFFERING_TIMEOUT_MS = 15000;

    /**
     * One id is passed to every notify call, so each update replaces the same notification and
     * each cancel removes it.
     */
    protected static final int NOTIFICATION_ID = 12345678;

    /**
     * Edge length in pixels that updateNotificationFromUrl asks FetchBitmapTask for, giving 192 by
     * 192.
     */
    protected static final int NOTIFICATION_IMAGE_SIZE = 192;

    /**
     * Edge length in pixels for lock-screen artwork fetched by updateRemoteControl(String), giving
     * 640 by 640.
     */
    protected static final int REMOTE_CONTROL_IMAGE_SIZE = 640;

    public static final String WAKE_LOCK_NAME = "AimWakeLock";

    public static final String WIFI_LOCK_NAME = "AimWifiLock";

    /**
     * Static, so the lock created by the latest onCreate is the one lock() acquires and releases;
     * lock() before onCreate finds it null.
     */
    protected static PowerManager.WakeLock wakeLock;

    protected static WifiManager.WifiLock wifiLock;

    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;

    protected Context appContext;

    protected Service streamingService;

    protected volatile Thread streamer;

    protected Map<String, String> headers;

    protected boolean stopStreamDuringPreRoll = false;

    protected FileOutputStream recordingFileStream;

    /**
     * When false, both the media-session path and the RemoteControlClient path leave the artwork
     * out of the metadata.
     */
    private boolean applyImageToRemoteControl = true;

    public void setApplyImageToRemoteControl(boolean applyImageToRemoteControl) {
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    protected ComponentName mMediaButtonReceiverComponent;

    protected AudioManager audioManager = null;

    /**
     * Shared by the phone-call listener, onLostAudioFocus and onGainedAudioFocus; while set, focus
     * loss neither stops nor mutes again, and a ringing call does not mute again.
     */
    protected boolean muted = false;

    /**
     * Starts as an empty string, while the low-quality URL starts as null; retryOnError uses the
     * low-quality URL only when it is non-null.
     */
    protected String mediaUrlHighQuality = "";

    protected String mediaUrlLowQuality = null;

    /**
     * Chooses which URL and MIME type getMediaUrl and getMimeType return, and feeds the choice in
     * retryOnError.
     */
    protected boolean highQuality = true;

    protected boolean highQualityOnMobileData = false;

    protected String currentStationName = "";

    protected String userAgent = null;

    protected String mimeTypeHighQuality = null;

    protected String mimeTypeLowQuality = null;

    /**
     * The MIME type of the URL that retryOnError last chose, copied from the matching high- or
     * low-quality field.
     */
    protected String mimeType = null;

    protected int bitRateHighQuality = 128000;

    protected int bitRateLowQuality = 32000;

    protected int bufferSize = DEFAULT_BUFFER_SIZE;

    protected long totalBytesDownloaded = 0;

    protected int totalBytesRead = 0;

    protected long bufferStartTime = 0;

    /**
     * Added to the metadata delay in parseMetaData, so a larger value holds titles back longer.
     */
    protected long bufferTime = 0;

    protected int icyMetaInt = 8192;

    protected long fileLength = 0;

    protected boolean restart = false;

    protected boolean onError = false;

    /**
     * isPlaying treats every mode other than IDLE as playing, BUFFERING and ERROR included.
     */
    protected PlayMode playMode = PlayMode.IDLE;

    protected boolean minimalNotifications = false;

    protected MediaPlayer mediaPlayer;

    protected TelephonyManager telephonyManager;

    protected PhoneStateListener phoneStateListener;

    protected StreamingServiceListener streamingServiceListener = null;

    /**
     * Cached by getStreamingUrl; both setSelectedStream overloads clear it along with playlistIdx,
     * so the next lookup parses the new URL.
     */
    protected PlayList playlist = null;

    protected int playlistIdx = 0;

    /**
     * Appended as-is to each playlist entry's file by getStreamingUrl.
     */
    protected String streamParams = null;

    protected RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the binder; the sleep, alarm, restart, metadata and progress tasks all run there.
     */
    protected Handler handler = new Handler();

    public boolean parseShoutcastMetaData = true;

    protected int maxRetryCount = DEFAULT_MAX_RETRY;

    /**
     * Counts retries in the current run; retryOnError resets it to 0 only when it gives up.
     */
    protected int retryCount = 0;

    /**
     * Stamped when retryCount is 0, so a time-based run measures from its first retry.
     */
    protected long retryStartTimeMs;

    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;

    /**
     * A java.util.Timer, whose task runs on the timer's own thread rather than on the handler.
     */
    protected Timer bufferingTimer = null;

    protected int bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;

    protected boolean streaming = false;

    public boolean enableRecording = true;

    protected boolean recording = false;

    protected int aacDecoderMetadataDelay = 0;

    protected int ffmpegDecoderMetadataDelay = 0;

    protected String preRollUrl = null;

    protected boolean preRollPlaying = false;

    protected int notificationSmallImageId = R.drawable.status;

    protected Bitmap notificationLargeImage = null;

    protected String notificationLine1 = null;

    protected String notificationLine2 = null;

    protected String notificationLine3 = null;

    protected String notificationLargeImageUrl = null;

    /**
     * Artwork for the lock screen and media session, set by initRemoteControl and each
     * updateRemoteControl overload and read by refreshRemoteControls.
     */
    protected Bitmap mDummyAlbumArt;

    AudioFocusHelper mAudioFocusHelper = null;

    /**
     * Set by onLostAudioFocus on a non-duck loss; onGainedAudioFocus then restarts the stream and
     * clears it.
     */
    public boolean restartOnGainedAudioFocus = false;

    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    }

    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    enum PlayMode {
        IDLE, BUFFERING, PLAYING, ERROR
    }


    /**
     * Global switch: when false, refreshRemoteControls skips its rebuild and
     * updateMediaSessionMetadata returns at once.
     */
    public static boolean remoteControlRefreshEnabled = true;

    /**
     * Global switch read by both focus request methods and both focus callbacks.
     */
    public static boolean focusHandlingEnabled = true;

    /**
     * Dirty flag: refreshRemoteControls rebuilds remote-control metadata only while it is set and
     * clears it, and every notification or artwork change sets it again.
     */
    protected boolean remoteControlUpdated = true;

    PauseReason mPauseReason = PauseReason.UserRequest;

    /**
     * Without the focus feature onCreate sets Focused for good; otherwise the request, abandon and
     * callback methods keep it current.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    AimPlayerNotificationProtocol notify;

    private AimPlayerNotification.Builder notificationBuilder;

    protected MediaButtonConfig mediaButtonConfig;

    public static boolean useNewNotificationBehaviour = false;

    /**
     * Matches the broadcast sent when audio output is about to become noisy, such as headphones
     * being unplugged.
     */
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    private BitmapCacheManager bitmapCacheManager;

    private FetchBitmapTask fetchNotificationBitmapTask;

    private FetchBitmapTask fetchRemoteControlBitmapTask;

    /**
     * Each run removes the oldest queued entry, so N posted runs deliver N entries in arrival
     * order whichever post triggers which; parseMetaData queues entries only while a listener is
     * set.
     */
    protected Runnable sendMetaDataTask = new Runnable() {

        @Override
        public void run() {

            if (metaDataList != null && metaDataList.size() > 0) {

                MetaData metaData = metaDataList.remove(0);

                if (metaData != null) {

                    // The listener gets the raw title string and audio listeners get the same
                    // string under the "metadata" key.
                    streamingServiceListener.setMetadata(metaData.metadata);

                    Bundle params = new Bundle();
                    params.putString("metadata", metaData.metadata);

                    fireMetadataAudioEvent(params);
                }

            }

        }

    };

    /**
     * Runs on the timer thread when buffering lasts longer than bufferingTimeoutMs.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected class bufferTimeoutTask extends TimerTask {

        public void run() {

            // During a pre-roll the timeout does not count, so the timer is restarted for a fresh
            // full period instead of failing the stream.
            if (preRollPlaying) {

                cancelBufferingTimer();
                startBufferingTimer();

            } else {

                bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;

                // retryOnError calls stopStreaming again itself, so the stream is stopped before
                // the URL is chosen either way.
                stopStreaming();
                retryOnError();

            }

        }
    }

    /**
     * Registered by refreshRemoteControls and unregistered by stopStreaming; on the noisy
     * broadcast it stops the stream.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

                stopStreaming();

            }

        }
    }


    /**
     * Only notifies audio listeners; the muted flag and the AudioManager stream mute are left
     * unchanged.
     */
    public void unMute() {

        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(new AudioEvent(this, PlayerState.UNMUTE, AudioEvent.AudioType.LIVE));
        }

    }

    public void mute() {

        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(new AudioEvent(this, PlayerState.MUTE, AudioEvent.AudioType.LIVE));
        }

    }

    public Service getStreamingService() {
        return streamingService;
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    private PlayerState lastState;

    /**
     * Copy-on-write, so a listener that adds or removes listeners while being notified does not
     * disturb the loop, which walks a snapshot.
     */
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();

    public void addAudioEventListener(AudioEventListener listener) {

        // contains uses equals, so a listener equal to one already added is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener);

    }

    public void removeAudioEventListener(AudioEventListener listener) {

        listeners.remove(listener);

    }

    public void clearAudioEventListeners() {

        // Removes from the last index down, so every remaining index stays valid during the loop.
        int i = listeners.size();

        while (--i >= 0) listeners.remove(i);

    }

    protected void fireAudioEvent(PlayerState state) {

        fireAudioEvent(state, null);

    }

    protected void fireAudioEvent(PlayerState state, Bundle params) {

        // Drops a state equal to the last one fired, except PROGRESS. Example: BUFFERING,
        // BUFFERING, PLAYING reaches listeners as BUFFERING once, then PLAYING. lastState is
        // shared by live and pre-roll events.
        if (lastState != state || state == PlayerState.PROGRESS) {

            lastState = state;

            AudioEvent event = new AudioEvent(this, state, getCurrentAudioType(), params);

            for (AudioEventListener listener : listeners) listener.audioEventReceived(event);

        }

    }

    /**
     * The type attached to every event from fireAudioEvent and fireMetadataAudioEvent.
     */
    protected AudioEvent.AudioType getCurrentAudioType() {

        return AudioEvent.AudioType.LIVE;

    }

    /**
     * Metadata events skip the repeat check and leave lastState unchanged, so equal titles are all
     * delivered.
     */
    protected void fireMetadataAudioEvent(Bundle b) {

        AudioEvent event = new AudioEvent(this, PlayerState.METADATA, getCurrentAudioType(), b);

        for (AudioEventListener listener : listeners) listener.audioEventReceived(event);

    }


    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
        this.notificationBuilder = builder;
    }

    /**
     * Must run before any stream, lock, notification or remote-control call, since they rely on
     * the service, context, locks, builder and focus helper set here.
     */
    void onCreate(Service service) {

        streamingService = service;

        appContext = service.getApplicationContext();

        initPhoneStateListener();

        notificationBuilder = new AimPlayerNotification.Builder();

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);

        // Not reference-counted, so the single release in lock(false) frees it however many times
        // it was acquired.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        // Create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(appContext, this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }

        // Shared bitmap cache used by both URL-based image loaders.
        bitmapCacheManager = BitmapCacheManager.getInstance();

    }


    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Mutes the music stream through AudioManager while a call rings or is active, and unmutes it
     * when the call ends.
     */
    private void initPhoneStateListener() {

        Log.e("initPhoneStateListener ()");

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:

                        // The muted flag keeps a second ringing or off-hook change from muting and
                        // notifying again; a stream already muted by ducking is left as it is.
                        if (audioManager != null && !muted) {

                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

                            muted = true;

                            for (AudioEventListener l : listeners) {
                                // Inside the anonymous listener, this is the PhoneStateListener,
                                // so these events carry it as their source rather than the binder.
                                l.audioEventReceived(new AudioEvent(this, PlayerState.MUTE_FOR_CALL, AudioEvent.AudioType.LIVE));
                            }
                        }

                        break;
                    case TelephonyManager.CALL_STATE_IDLE:

                        // Clears any mute recorded in the flag, so the end of a call during
                        // ducking also sends UNMUTE_CALL_END and clears the flag.
                        if (audioManager != null && muted) {

                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                            muted = false;

                            for (AudioEventListener l : listeners) {
                                l.audioEventReceived(new AudioEvent(this, PlayerState.UNMUTE_CALL_END, AudioEvent.AudioType.LIVE));
                            }
                        }

                        break;
                }

            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Relies on onCreate having created both static locks; synchronized so concurrent callers
     * cannot interleave the isHeld checks with the acquire and release calls.
     */
    protected synchronized void lock(boolean lockState) {

        // Passing true acquires each lock only if it is not already held, and keeps a held one.
        // Passing false releases whichever lock is held. The WiFi lock is not reference-counted,
        // so a single release frees it however many times it was acquired.
        if (lockState && !wakeLock.isHeld()) wakeLock.acquire();
        else if (!lockState && wakeLock.isHeld()) wakeLock.release();

        if (lockState && !wifiLock.isHeld()) wifiLock.acquire();
        else if (!lockState && wifiLock.isHeld()) wifiLock.release();

    }

    public void setListener(StreamingServiceListener listener) {
        streamingServiceListener = listener;
        // Logs the caller's stack trace at debug level on every call.
        Log.d(android.util.Log.getStackTraceString(new Exception()));
    }

    public void setHttpHeaders(Map<String, String> headers) {

        this.headers = headers;

    }


    /**
     * Joins the headers into HTTP header lines, for example a map holding Icy-MetaData to 1 gives
     * "Icy-MetaData: 1\r\n". With no headers it returns an empty string, and the line order
     * follows the map's iteration order.
     */
    public String getHttpHeaders() {

        String result = "";

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                result += header.getKey() + ": " + header.getValue() + "\r\n";
            }
        }

        return result;
    }

    /**
     * Leaves mediaUrlLowQuality and highQuality unchanged, so a low-quality URL from an earlier
     * five-argument call stays in use by retryOnError.
     */
    public void setSelectedStream(String mediaUrl, String stationName, String description) {

        currentStationName = stationName;

        notificationLine1 = stationName;

        notificationLine2 = description;

        mediaUrlHighQuality = mediaUrl;

        playlistIdx = 0;

        playlist = null;

    }

    public void setSelectedStream(String mediaUrlHighQuality, String mediaUrlLowQuality, String stationName, String description, boolean isHighQuality) {

        currentStationName = stationName;

        notificationLine1 = stationName;

        notificationLine2 = description;

        this.mediaUrlHighQuality = mediaUrlHighQuality;

        this.mediaUrlLowQuality = mediaUrlLowQuality;

        highQuality = isHighQuality;

        playlistIdx = 0;

        playlist = null;

    }

    public String getUserAgent() {

        // A null or empty user agent falls back to the system http.agent property.
        if (userAgent == null || userAgent.length() == 0)
            return System.getProperty("http.agent");

        return userAgent;

    }

    public void setUserAgent(String userAgent) {

        this.userAgent = userAgent;

    }

    /**
     * Uses one MIME type for both qualities.
     */
    public void setMimeType(String mimeType) {

        mimeTypeHighQuality = mimeType;
        mimeTypeLowQuality = mimeType;

    }

    public void setMimeType(String mimeTypeHighQuality, String mimeTypeLowQuality) {

        this.mimeTypeHighQuality = mimeTypeHighQuality;
        this.mimeTypeLowQuality = mimeTypeLowQuality;

    }

    /**
     * Stores the two metadata delays.
     */
    public void setMetadataOffset(int offset, int ffmpegOffset) {

        aacDecoderMetadataDelay = offset;
        ffmpegDecoderMetadataDelay = ffmpegOffset;

    }

    public void setBufferSize(int bufferSize) {

        this.bufferSize = bufferSize;

    }

    public void setBitRate(int hqbps, int lqbps) {

        this.bitRateHighQuality = hqbps;

        this.bitRateLowQuality = lqbps;

    }

    public void setHighQualityOnMobileData(boolean enabled) {

        highQualityOnMobileData = enabled;

    }

    /**
     * The startBuffering argument is not read; this only requests audio focus.
     */
    public void startStreaming(boolean startBuffering) {

        tryToGetAudioFocus();

    }

    public void refreshRemoteControls() {
        refreshRemoteControls(true);
    }

    /**
     * Registers the noisy-audio receiver on each call, even when no rebuild happens; stopStreaming
     * unregisters it. On Android O and later the metadata goes to the media session, and below
     * that to a RemoteControlClient built around the media-button component from
     * initRemoteControl.
     */
    public void refreshRemoteControls(boolean updateNotification) {

        if (appContext == null) return;

        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);

        // Rebuilds only after a change has set remoteControlUpdated and while refreshing is
        // enabled, so repeated calls with no change do no remote-control work.
        if (remoteControlUpdated && remoteControlRefreshEnabled) {

            remoteControlUpdated = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);

            } else {

                // The component comes from initRemoteControl, which must run first on this path.
                final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
                mRemoteControlClientCompat = new RemoteControlClientCompat(
                        PendingIntent.getBroadcast(streamingService, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));

                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);

                // Only play and stop are offered on the lock-screen controls.
                int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_STOP;

                mRemoteControlClientCompat.setTransportControlFlags(flags);

                if (isPlaying()) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }

                // The station line goes in as album and the description line as title.
                RemoteControlClientCompat.MetadataEditorCompat mediaMetaobj = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2);

                if (applyImageToRemoteControl && mDummyAlbumArt != null && !mDummyAlbumArt.isRecycled()) {
                    mediaMetaobj.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                }

                mediaMetaobj.apply();

            }

        }

        // The notification update does not depend on the dirty flag; refreshRemoteControls(false)
        // skips it.
        if (notify != null && updateNotification) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    /**
     * The parameters shadow the fields, so the posted task uses the values from the time of the
     * call. The task runs on the main looper and does nothing once streamingService is null.
     */
    private void updateMediaSessionMetadata(final String notificationLine1, final String notificationLine2, final Bitmap mDummyAlbumArt) {

        if (!remoteControlRefreshEnabled) return;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (streamingService == null) {
                    return;
                }

                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        MediaSessionHandler mediaSessionHandler = MediaSessionHandler.getInstance(MainApplication.getInstance());
                        mediaSessionHandler.setActive();
                        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

                        // A position of -1 marks the position as unknown, at speed 1, stamped with
                        // the current elapsed realtime.
                        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED, -1, 1, SystemClock.elapsedRealtime())
                                .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                                .build();

                        mediaSessionHandler.setPlaybackState(state);

                        // Empty or null lines are shown as "-" in all four text fields.
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Utils.isEmpty(notificationLine1) ? "-" : notificationLine1);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Utils.isEmpty(notificationLine2) ? "-" : notificationLine2);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(notificationLine1) ? "-" : notificationLine1);
                        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(notificationLine2) ? "-" : notificationLine2);

                        if (applyImageToRemoteControl && mDummyAlbumArt != null && !mDummyAlbumArt.isRecycled()) {
                            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mDummyAlbumArt);
                        }

                        mediaSessionHandler.setMetadata(builder.build());

                    }

                } catch (ClassCastException e) {

                    e.printStackTrace();

                }
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public void startStreaming() {
    }

    /**
     * Tears down playback-side resources. playMode and the wake and WiFi locks are left as they
     * are; clean releases the locks.
     */
    public void stopStreaming() {

        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped; this
            // also covers a stop before any refreshRemoteControls.
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }

        giveUpAudioFocus();

        stopRestartTimer();

        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        // Ends any pre-roll and releases its player; as a side effect PRE_ROLL_STOPPED fires and
        // listeners get UNMUTE on every stop.
        stopPreRoll();

        cancelBufferingTimer();

        // Cancelling the pending image fetches keeps a late result from changing the notification
        // or artwork after the stop.
        if (fetchNotificationBitmapTask != null) {
            fetchNotificationBitmapTask.cancel(true);
        }

        if (fetchRemoteControlBitmapTask != null) {
            fetchRemoteControlBitmapTask.cancel(true);
        }

    }

    public boolean isPlaying() {

        return !(playMode == PlayMode.IDLE);

    }

    public boolean isPlayingOnly() {

        return isPlaying();

    }

    /**
     * Switches to a count limit by setting retryTimeout to -1. Example: 3 allows retries while
     * retryCount is 0, 1 or 2, and gives up on the fourth failure. A value of -1 or less allows no
     * retry.
     */
    public void setMaxRetryCount(int maxRetryCount) {

        this.maxRetryCount = maxRetryCount;
        retryTimeout = -1;

    }

    /**
     * Switches to a time limit by setting maxRetryCount to -1; any value of 0 or more is used as
     * the window in ms.
     */
    public void setRetryTimeout(int retryTimeout) {

        this.retryTimeout = retryTimeout;
        maxRetryCount = -1;

    }

    @SuppressWarnings("UnusedDeclaration")
    public void seekTo(int seekTime) {

    }


    @SuppressWarnings("UnusedDeclaration")
    public void rewind() {

    }


    @SuppressWarnings("UnusedDeclaration")
    public void nextStation() {

        // Goes through the repeat check, so calling this twice with no other state fired between
        // delivers NEXT once.
        fireAudioEvent(PlayerState.NEXT);

    }

    @SuppressWarnings("UnusedDeclaration")
    public void previousStation() {

        fireAudioEvent(PlayerState.PREVIOUS);

    }

    @SuppressWarnings("UnusedDeclaration")
    public void clean() {

        // stopStreaming ends any pre-roll through stopPreRoll, which releases its player.
        stopStreaming();

        // Releases the wake and WiFi locks, which stopStreaming leaves held.
        lock(false);

        if (notify != null) notify.cancel(NOTIFICATION_ID);

        // Listeners are dropped after the stop, so they still receive the events that
        // stopStreaming fires.
        clearAudioEventListeners();

        streamingService.stopSelf();

    }

    void onDestroy() {

    }

    public long getDuration() {

        return -1;

    }

    public long getPosition() {

        return -1;

    }

    public long getStartTime() {

        return -1;

    }

    public long getTotalBytesDownloaded() {

        return totalBytesDownloaded;

    }

    /**
     * Replaces any pending sleep stop; a value of 0 or less just cancels it. Example: 1800000
     * stops the stream 30 minutes later on the handler's thread.
     */
    public void setSleepTimer(long deltaTimeMs) {

        handler.removeCallbacks(stopOnSleepTimerTask);
        if (deltaTimeMs > 0)
            handler.postDelayed(stopOnSleepTimerTask, deltaTimeMs);

    }

    /**
     * Replaces any pending alarm start; a value of 0 or less just cancels it, and a positive value
     * runs startStreaming after that many ms.
     */
    public void setAlarmTimer(long deltaTimeMs) {

        handler.removeCallbacks(startOnAlarmTask);
        if (deltaTimeMs > 0)
            handler.postDelayed(startOnAlarmTask, deltaTimeMs);

    }

    public void setStreamParams(String params) {

        streamParams = params;

    }

    public long getBufferTime() {

        return bufferTime;

    }

    public String getPlayingStation() {

        if (isPlaying()) return currentStationName;

        return null;

    }

    /**
     * Copies length bytes from offset and decodes them with the platform default charset. It keeps
     * the text before the first NUL; text with no NUL is dropped. The entry is queued with its
     * arrival time and sent later by sendMetaDataTask.
     */
    protected void parseMetaData(byte[] metadataBytes, int offset, int length) {

        byte[] data = new byte[length];

        System.arraycopy(metadataBytes, offset, data, 0, data.length);

        String metaData = new String(data);

        int i = metaData.indexOf("\0");

        if (i != -1) {

            String trtl = metaData.substring(0, i);

            if (streamingServiceListener != null) {

                metaDataList.add(new MetaData(trtl, new Date().getTime()));

                // Delay is bufferTime plus 14000 ms; example: a bufferTime of 3000 posts the send
                // 17000 ms later. While not playing the entry stays queued without a post until
                // sendAllMetaData.
                if (isPlayingOnly())
                    handler.postDelayed(sendMetaDataTask, bufferTime + (DEFAULT_BUFFERING_TIMEOUT_MS - 1000));

            }

        }

    }

    /**
     * Posts one send per queued entry, each delayed by that entry's age in ms; example: an entry
     * received 4000 ms ago is posted 4000 ms out. Each run takes the oldest entry, so order stays
     * first in, first out.
     */
    protected void sendAllMetaData() {

        if (metaDataList == null) return;

        for (int i = 0; i < metaDataList.size(); i++) {

            MetaData metaData = metaDataList.get(i);

            if (metaData != null)
                handler.postDelayed(sendMetaDataTask, new Date().getTime() - metaData.receiveTime);

        }

    }

    /**
     * Removes every space, values included, then splits lines on CRLF. The first line is stored
     * under "status", so "HTTP/1.0 200 OK" becomes "HTTP/1.0200OK". Later lines are split at the
     * first colon into a lowercased key and an unchanged value, so "Content-Type: audio/mpeg"
     * gives content-type to audio/mpeg. Lines without a colon are skipped, and a repeated key
     * keeps its last value.
     */
    protected HashMap<String, String> parseHTTPHeader(String httpHeader) {

        HashMap<String, String> data = new HashMap<String, String>();

        String header = httpHeader.replace(" ", "");

        String[] split = header.split("\r\n");

        data.put("status", split[0]);

        for (int i = 1; i < split.length; i++) {

            String[] split2 = split[i].split(":", 2);

            if (split2.length == 2) data.put(split2[0].toLowerCase(), split2[1]);

        }

        return data;

    }

    /**
     * Parses mediaUrl as a playlist when none is cached or parseList is true; a failed parse
     * clears the cache and gives null. Otherwise it returns the file of entry nextIdx plus any
     * streamParams, or null when getStream gives no entry for that index.
     */
    protected String getStreamingUrl(String mediaUrl, int nextIdx, boolean parseList) {

        if (playlist == null || parseList) {

            PlayList pl = new PlayList();

            if (pl.parse(mediaUrl)) {

                playlist = pl;

            } else {

                playlist = null;

            }

        }

        if (playlist != null) {

            PlayListEntry pl = playlist.getStream(nextIdx);

            if (pl != null) {

                if (streamParams != null) return pl.file + streamParams;

                return pl.file;

            }

        }

        return null;

    }

    protected void retryOnError() {

        stopStreaming();

        final String mediaUrl;

        // The low-quality URL is used when it exists and either low quality is selected or the
        // network is neither WiFi nor LAN. Example: highQuality is true, the device is on mobile
        // data and a low URL is set, so the low URL and its MIME type are chosen.
        if (mediaUrlLowQuality != null && (!highQuality || !Utils.isNetworkWiFiOrLan(streamingService))) {

            mediaUrl = mediaUrlLowQuality;

            mimeType = mimeTypeLowQuality;

        } else {

            mediaUrl = mediaUrlHighQuality;

            mimeType = mimeTypeHighQuality;

        }

        // The playlist lookup and the retry decision run on a new thread; the restart itself is
        // posted back to the handler.
        new Thread() {

            @SuppressWarnings("UnusedDeclaration")
            public void run() {

                // Moves to the next playlist entry when there is one and wraps to entry 0
                // otherwise; with no cached playlist this parses mediaUrl first.
                if (getStreamingUrl(mediaUrl, playlistIdx + 1, false) != null) {

                    playlistIdx++;

                } else {

                    playlistIdx = 0;

                }

                boolean retry;

                // Time-based limit. Example: a 90000 ms window with 2000 ms between attempts fits
                // at most about 45 retries, fewer when attempts take time themselves.
                if (retryTimeout > -1) {

                    if (retryCount == 0) {

                        retryStartTimeMs = System.currentTimeMillis();

                    }

                    retry = (System.currentTimeMillis() - retryStartTimeMs) < retryTimeout;

                } else {

                    // Count-based limit; it only applies when retryTimeout is -1.
                    retry = retryCount < maxRetryCount;

                }

                if (retry) {

                    retryCount++;

                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.BUFFERING);

                    fireAudioEvent(PlayerState.BUFFERING);

                    // Replaces any pending restart, so a run has at most one startOnRestartTask
                    // queued.
                    setRestartTimer(DEFAULT_RETRY_INTERVAL);

                } else {

                    stopRestartTimer();

                    if (!minimalNotifications && notify != null) {

                        // The failure text goes in the notification's status slot unless minimal
                        // notifications are on.
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_failed), notificationLine1, notificationLine2, isPlaying(), false);

                    }

                    // Resetting here starts the next failure's run over, with a fresh count and a
                    // fresh start time.
                    retryCount = 0;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(PlayerState.STOPPED);
                        streamingServiceListener.setError("Error");
                    }

                    // STOPPED and ERROR differ, so the repeat check passes both, in that order.
                    fireAudioEvent(PlayerState.STOPPED);
                    fireAudioEvent(PlayerState.ERROR);

                }

            }

        }.start();

    }

    /**
     * Removing first keeps at most one restart pending.
     */
    protected void setRestartTimer(long deltaTimeMs) {

        handler.removeCallbacks(startOnRestartTask);
        handler.postDelayed(startOnRestartTask, deltaTimeMs);

    }

    protected void stopRestartTimer() {

        try {

            // Removing a callback that is not queued is allowed, so this also runs when no restart
            // was scheduled.
            handler.removeCallbacks(startOnRestartTask);

        } catch (Exception e) {
        }
    }

    /**
     * Creates a new Timer with its own thread and replaces the bufferingTimer reference;
     * bufferTimeoutTask cancels the old timer before calling this.
     */
    protected void startBufferingTimer() {

        try {

            bufferingTimer = new Timer();

            bufferingTimer.schedule(new bufferTimeoutTask(), bufferingTimeoutMs);

        } catch (IllegalStateException e) {

            e.printStackTrace();

        }

    }

    protected void cancelBufferingTimer() {

        try {

            if (bufferingTimer != null) bufferingTimer.cancel();

        } catch (Exception e) {
            Log.e("Exception: " + e.getMessage());
        }

        // Cleared even if cancel threw, so the next start begins from no timer.
        bufferingTimer = null;

    }

    /**
     * Must run before refreshRemoteControls below Android O, which needs the media-button
     * component set here. It loads the launcher icon as default artwork and marks the controls
     * dirty.
     */
    public void initRemoteControl(@SuppressWarnings("rawtypes") Class remoteControlReceiver) {

        //noinspection deprecation
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        remoteControlUpdated = true;
        mMediaButtonReceiverComponent = new ComponentName(streamingService, remoteControlReceiver);

    }

    /**
     * Posted by setSleepTimer.
     */
    private Runnable stopOnSleepTimerTask = new Runnable() {

        @Override
        public void run() {

            stopStreaming();

        }
    };

    /**
     * Posted by setAlarmTimer.
     */
    private Runnable startOnAlarmTask = new Runnable() {

        @Override
        public void run() {

            startStreaming();

        }
    };

    /**
     * Posted by setRestartTimer during retries.
     */
    protected Runnable startOnRestartTask = new Runnable() {

        @Override
        public void run() {

            startStreaming();

        }
    };

    /**
     * The state becomes NoFocusNoDuck only if the helper reports the abandon succeeded; otherwise
     * it stays Focused.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Requests the audio focus to the AudioFocusHelper, if this device has the capability.
     */
    void tryToGetAudioFocus() {
        // Skips the request while already Focused or while focus handling is off, and switches to
        // Focused only if the helper grants it.
        if (mAudioFocus != AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }


    @Override
    public void onGainedAudioFocus() {

        mAudioFocus = AudioFocus.Focused;
        // restart media player with new focus settings
        if (restartOnGainedAudioFocus && focusHandlingEnabled || muted) {

            if (restartOnGainedAudioFocus && focusHandlingEnabled) {

                startStreaming();

                // Cleared after the restart so that a later focus gain does not restart again
                // unless a new loss sets it.
                restartOnGainedAudioFocus = false;

            }

            if (muted) {

                unMute();

                // The flag covers a mute for a call too, which the call's end would otherwise undo.
                if (audioManager != null) audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                muted = false;

            }

            // Runs whenever either branch ran, so the lock screen and notification reflect the new
            // state.
            refreshRemoteControls();

        }

    }

    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {

        // Recorded before the muted check, so the focus state is current even when nothing else
        // changes.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (!muted && focusHandlingEnabled) {

            if (!canDuck) {

                stopStreaming();

                // The helper decides through this argument whether a later gain should restart the
                // stream.
                this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;

            } else {

                // Ducking here only notifies listeners with MUTE and sets the flag; the stream
                // volume is not changed.
                mute();

                muted = true;

            }

        }

        try {

            // Runs on every loss, ducking included: the media session goes inactive on O and
            // later, and the media-button receiver and remote-control client are unregistered
            // below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                MediaSessionHandler mediaSessionHandler = MediaSessionHandler.getInstance(MainApplication.getInstance());
                mediaSessionHandler.setInactive();

            } else {

                MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClientCompat);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setPreRollUrl(String preRollUrl) {

        // Also clears preRollPlaying, so isPreRollPlaying reads false after a new URL is set.
        this.preRollUrl = preRollUrl;

        preRollPlaying = false;

    }

    public boolean isPreRollPlaying() {

        return preRollPlaying;

    }

    public void startPreRoll() {

        // Saved because stopPreRoll and stopStreaming both clear preRollUrl, and it is put back
        // below before the player loads it.
        String mediaUrl = preRollUrl;

        if (preRollPlaying) {

            stopPreRoll();

            // stopPreRoll has just fired PRE_ROLL_STOPPED, so the repeat check drops this call.
            fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);

        }

        if (streamingServiceListener != null)
            streamingServiceListener.setState(PlayerState.BUFFERING);

        fireAudioEvent(PlayerState.BUFFERING);

        // The live stream is either stopped or only muted during the pre-roll. When it is stopped,
        // the completion handler restarts it. The pre-roll counts as playing only after the stop,
        // which ends any pre-roll before it.
        if (stopStreamDuringPreRoll) {

            stopStreaming();

        } else {

            mute();

        }

        // Set after the stop above, which would otherwise clear it through stopPreRoll.
        preRollPlaying = true;

        preRollUrl = mediaUrl;

        // Replaces the player reference; the callbacks compare against this field, so a replaced
        // player's late callbacks are ignored.
        mediaPlayer = createPreRollMediaPlayer();

        try {

            mediaPlayer.setDataSource(preRollUrl);

            // Loading runs in the background; the prepared callback starts playback and the error
            // callback falls back to the live stream.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {

            // A pre-roll that can't be loaded gives way to the live stream, as a finished one does.
            stopPreRoll();

            if (stopStreamDuringPreRoll) {

                startStreaming();

            }

        }

    }

    /**
     * Fires PRE_ROLL_STOPPED and unmutes on every call, even with no pre-roll running. The old
     * player is reset and released on a new thread so the caller does not wait; release runs even
     * if reset throws.
     */
    public void stopPreRoll() {

        // STOPPED goes out only when a pre-roll was running and a listener is set; the completion
        // handler clears preRollPlaying first, so a clip that ends normally skips it.
        if (preRollPlaying && streamingServiceListener != null) {

            streamingServiceListener.setState(PlayerState.STOPPED);

            fireAudioEvent(PlayerState.STOPPED);

        }

        fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);

        unMute();

        preRollPlaying = false;

        preRollUrl = null;

        final MediaPlayer oldMediaPlayer = mediaPlayer;

        if (oldMediaPlayer != null) {

            new Thread() {

                @SuppressWarnings("UnusedDeclaration")
                public void run() {

                    try {

                        oldMediaPlayer.reset();

                    } catch (Exception e) {

                        Log.e("Exception: " + e.getMessage());

                    }

                    oldMediaPlayer.release();

                }

            }.start();

        }

    }

    /**
     * Ad-style progress marker: the prepared callback sets PRE_ROLL_STARTED, the progress updater
     * moves it one quartile at a time, and the completion handler puts it back to IDLE only after
     * the third quartile.
     */
    private PlayerState preRollState = PlayerState.IDLE;

    protected MediaPlayer createPreRollMediaPlayer() {

        MediaPlayer player = new MediaPlayer();

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Ignores errors from a player that has been replaced.
                if (mp == mediaPlayer) {

                    Log.e("onError [" + what + "] with extra [" + extra + "]");

                    preRollUrl = null;

                    stopPreRoll();

                    // On error the live stream starts whether or not it was stopped for the
                    // pre-roll.
                    startStreaming();

                }

                // Handled: the completion handler is not called as well.
                return true;

            }

        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {

                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.BUFFERING);

                    fireAudioEvent(PlayerState.BUFFERING);

                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.PLAYING);

                    fireAudioEvent(PlayerState.PLAYING);

                }

                // Returning false leaves the info event marked as not handled.
                return false;

            }

        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            public void onBufferingUpdate(MediaPlayer mp, int percent) {


            }

        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {

                // Ignores a prepared callback from a player that has been replaced.
                if (mp == mediaPlayer) {

                    mediaPlayer.start();

                    fireAudioEvent(PlayerState.PRE_ROLL_STARTED);

                    preRollState = PlayerState.PRE_ROLL_STARTED;

                    if (streamingServiceListener != null)
                        streamingServiceListener.setState(PlayerState.PLAYING);

                    fireAudioEvent(PlayerState.PLAYING);

                    // Starts the one-second polling that reports quartiles and progress.
                    primarySeekBarProgressUpdater();

                }

            }

        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {

                // Cleared before stopPreRoll so it skips the STOPPED event for a clip that
                // finished.
                preRollPlaying = false;

                // COMPLETE goes out only if the third quartile was reached; example: if the last
                // poll saw 70%, the state stays MIDPOINT and no COMPLETE fires.
                if (preRollState == PlayerState.PRE_ROLL_3RD_QUARTILE) {

                    fireAudioEvent(PlayerState.PRE_ROLL_COMPLETE);

                    preRollState = PlayerState.IDLE;

                }

                stopPreRoll();

                // Restarts the live stream only when it was stopped for the pre-roll; in mute mode
                // stopPreRoll's UNMUTE event has already resumed it for listeners.
                if (stopStreamDuringPreRoll) {

                    startStreaming();

                }

            }

        });

        return player;

    }

    private PreRollListener preRollListener;

    public void setPreRollListener(PreRollListener listener) {

        preRollListener = listener;

    }

    /**
     * Computes percent as position over duration times 100; example: 12000 of 30000 ms gives 40.
     * Each call advances at most one quartile, so a jump from 20 to 80 reaches the third quartile
     * over three polls. It reschedules itself only while the player is playing.
     */
    private void primarySeekBarProgressUpdater() {

        try {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                int duration = mediaPlayer.getDuration();

                int progress = (int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100);

                if (preRollState == PlayerState.PRE_ROLL_STARTED && progress > 25) {

                    preRollState = PlayerState.PRE_ROLL_1ST_QUARTILE;

                    fireAudioEvent(preRollState);

                } else if (preRollState == PlayerState.PRE_ROLL_1ST_QUARTILE && progress > 50) {

                    preRollState = PlayerState.PRE_ROLL_MIDPOINT;

                    fireAudioEvent(preRollState);

                } else if (preRollState == PlayerState.PRE_ROLL_MIDPOINT && progress > 75) {

                    preRollState = PlayerState.PRE_ROLL_3RD_QUARTILE;

                    fireAudioEvent(preRollState);

                }

                // The listener gets the raw percent on every poll, whether or not a quartile
                // changed.
                if (preRollListener != null) preRollListener.setProgressPercent(progress);

                // Check the progress again after one second
                Runnable r = new Runnable() {

                    public void run() {

                        primarySeekBarProgressUpdater();

                    }

                };

                handler.postDelayed(r, 1000);

            }

        } catch (IllegalStateException e) {

            Log.e("IllegalStateException: " + e.getMessage());

        }

    }

    /**
     * Builds the notification from the shared builder with the service and the current
     * mediaButtonConfig, so setMediaButtons must come before this; contentTitle is not passed to
     * the builder.
     */
    public void initNotification(Class<?> cls, String contentTitle, Bitmap largeImage) {

        this.notificationLargeImage = largeImage;

        remoteControlUpdated = true;

        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .build(streamingService, cls);

    }

    public void initNotification(Class<?> cls, String contentTitle, Bitmap largeImage, boolean useNewBehaviour) {
        this.notificationLargeImage = largeImage;

        remoteControlUpdated = true;

        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .build(streamingService, cls);
    }

    public void initNotification(Class<?> cls, String contentTitle, Bitmap largeImage, boolean useNewBehaviour, boolean showNewNotificationInForeground) {
        this.notificationLargeImage = largeImage;

        remoteControlUpdated = true;

        notify = notificationBuilder
                .setService(streamingService)
                .setMediaButtonConfig(mediaButtonConfig)
                .setUseNewNotificationBehaviour(useNewBehaviour)
                .setShowNewNotificationInForeground(showNewNotificationInForeground)
                .build(streamingService, cls);
    }

    public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
        this.mediaButtonConfig = mediaButtonConfig;
    }

    public void showNotification(String tickerText) {

        // A local copy shadows the field; with no notification built yet this returns at once.
        AimPlayerNotificationProtocol notify = getNotify();

        if (notify == null) {
            return;
        }

        notify.setTickerText(tickerText);

        // A notification is shown only while isPlaying is true; otherwise any shown one is
        // removed.
        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }

    }

    public void showNotification() {

        AimPlayerNotificationProtocol notify = getNotify();

        if (notify == null) {
            return;
        }

        if (isPlaying()) {
            notify.showNotification();
        } else {
            notify.cancel(NOTIFICATION_ID);
        }

    }

    public void hideNotification() {
        AimPlayerNotificationProtocol notify = getNotify();

        if (notify == null) {
            return;
        }

        notify.cancel(NOTIFICATION_ID);

    }

    public void setMinimalNotifications(boolean minimal) {
        this.minimalNotifications = minimal;
    }

    /**
     * Pushes the stored lines and images again and marks the remote controls dirty for the next
     * refreshRemoteControls.
     */
    public void updateNotification() {

        remoteControlUpdated = true;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    public void updateNotification(String newLine1) {

        notificationLine1 = newLine1;

        remoteControlUpdated = true;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    public void updateNotification(int smallImageResource, Bitmap largeImage) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImage = largeImage;

        remoteControlUpdated = true;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    /**
     * The two-line overloads leave notificationLine3 stored but do not pass it to notify.
     */
    public void updateNotification(int smallImageResource, Bitmap largeImage, String newLine1, String newLine2) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImage = largeImage;

        notificationLine1 = newLine1;

        notificationLine2 = newLine2;

        remoteControlUpdated = true;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }

    }

    public void updateNotification(int smallImageResource, Bitmap largeImage, String newLine1, String newLine2, String newLine3) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImage = largeImage;

        notificationLine1 = newLine1;

        notificationLine2 = newLine2;

        notificationLine3 = newLine3;

        remoteControlUpdated = true;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
        }

    }

    /**
     * The URL overloads store the text and let updateNotificationFromUrl load the image.
     */
    public void updateNotification(int smallImageResource, String largeImageUrl, String newLine1, String newLine2) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImageUrl = largeImageUrl;

        notificationLine1 = newLine1;

        notificationLine2 = newLine2;

        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageResource, String largeImageUrl, String newLine1, String newLine2, String newLine3) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImageUrl = largeImageUrl;

        notificationLine1 = newLine1;

        notificationLine2 = newLine2;

        notificationLine3 = newLine3;

        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageResource, String largeImageUrl) {

        notificationSmallImageId = smallImageResource;

        notificationLargeImageUrl = largeImageUrl;

        updateNotificationFromUrl();
    }

    /**
     * A cached image is applied at once; an uncached one is fetched at 192 by 192 pixels, cached,
     * and applied when the fetch finishes; a null URL clears the large image. Each path marks the
     * remote controls dirty and passes all three lines.
     */
    public void updateNotificationFromUrl() {

        Bitmap bitmap;

        if (notificationLargeImageUrl != null
                && (bitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl)) != null) {

            remoteControlUpdated = true;

            // A fetch still in flight for an earlier image must not land over this one.
            if (fetchNotificationBitmapTask != null) fetchNotificationBitmapTask.cancel(true);

            notificationLargeImage = bitmap;

            if (notify != null) {

                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);

            }

        } else if (notificationLargeImageUrl != null){

            // Only one notification fetch runs at a time; a newer request cancels the older one.
            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }

            fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, false) {

                @Override
                protected void onPostExecute(Bitmap bm) {
                    if (bm != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, bm);
                    }

                    remoteControlUpdated = true;

                    // A failed fetch gives null, and the notification then shows without a large
                    // image.
                    notificationLargeImage = bm;

                    if (notify != null) {
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
                    }

                }

            };

            fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));

        } else {

            remoteControlUpdated = true;

            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, null, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
            }

        }

    }

    /**
     * Marks the controls dirty without refreshing; the next refreshRemoteControls applies the
     * image.
     */
    public void updateRemoteControl(int resource) {

        //noinspection deprecation
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resource);

        remoteControlUpdated = true;

    }

    public void updateRemoteControl(Bitmap bitmap, String text, String color) {

        int backgroundColor = 0;

        if (color != null) {
            backgroundColor = Color.parseColor(color);
        }

        // parseColor gives 0 only for fully transparent black, so this keeps transparent as the
        // fallback.
        if (backgroundColor == 0) {
            backgroundColor = 0x00000000;
        }

        try {

            if (bitmap != null) {

                RectF target = new RectF(0, 63, 288, 225);

                Bitmap resultBitmap = Bitmap.createBitmap(288, 288, bitmap.getConfig());

                Canvas canvas = new Canvas(resultBitmap);

                canvas.drawColor(Color.TRANSPARENT);

                canvas.drawBitmap(bitmap, null, target, null);

                Bitmap bgBitmap = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);

                Canvas bgCanvas = new Canvas(bgBitmap);

                bgCanvas.drawColor(backgroundColor);

                Bitmap bmOverlay = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), resultBitmap.getConfig());

                Canvas canvasFinal = new Canvas(bmOverlay);

                canvasFinal.drawBitmap(bgBitmap, new Matrix(), null);

                canvasFinal.drawBitmap(resultBitmap, 0, 0, null);

                mDummyAlbumArt = bmOverlay;

            } else {
                // A null bitmap, or any failure while drawing, leaves no artwork.
                mDummyAlbumArt = null;
            }

        } catch (Exception e) {
            //noinspection ConstantConditions
            mDummyAlbumArt = null;
        }

        notificationLine2 = text;
        remoteControlUpdated = true;
        refreshRemoteControls();

    }

    /**
     * Centered mode uses the same 162-pixel band on a transparent 288 square; otherwise the bitmap
     * is used as given. A null bitmap in centered mode fails and falls back to the launcher icon.
     */
    public void updateRemoteControl(Bitmap bitmap, boolean centered) {

        try {

            if (centered) {

                RectF target = new RectF(0, 63, 288, 225);

                Bitmap resultBitmap = Bitmap.createBitmap(288, 288, bitmap.getConfig());

                Canvas canvas = new Canvas(resultBitmap);

                canvas.drawColor(Color.TRANSPARENT);

                canvas.drawBitmap(bitmap, null, target, null);

                mDummyAlbumArt = resultBitmap;

            } else {
                mDummyAlbumArt = bitmap;
            }

        } catch (Exception e) {
            //noinspection ConstantConditions
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }

        remoteControlUpdated = true;
        refreshRemoteControls();

    }

    /**
     * Scales the bitmap to the full width and centres it vertically. Example: 400 by 300 into 640
     * by 640 gives scale 1.6, a scaled height of 480 and a yTranslation of (640 - 480) / 2 = 80.
     * It marks the controls dirty without refreshing.
     */
    public void updateRemoteControl(Bitmap bitmap, int width, int height) {

        try {

            Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            float originalWidth = bitmap.getWidth();
            float originalHeight = bitmap.getHeight();

            Canvas canvas = new Canvas(b2);

            float scale = width / originalWidth;

            float yTranslation = (height - originalHeight * scale) / 2.0f;

            Matrix transformation = new Matrix();
            transformation.postTranslate(0, yTranslation);
            // preScale makes the scale apply before the translation posted above, so the offset is
            // in target pixels.
            transformation.preScale(scale, scale);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(bitmap, transformation, paint);

            mDummyAlbumArt = b2;

        } catch (Exception e) {
            //noinspection ConstantConditions
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }

        remoteControlUpdated = true;

    }

    private String remoteControlImageUrl = null;
    /**
     * A cached image is set with no refresh, while an uncached one is fetched at 640 by 640 pixels
     * and refreshes the controls when it lands. remoteControlImageUrl is stored before the fetch
     * starts and is the key the result is cached under.
     */
    public void updateRemoteControl(String imageUrl) {

        Bitmap bitmap;

        if ((bitmap = bitmapCacheManager.getBitmapFromMemCache(imageUrl)) != null) {

            if (fetchRemoteControlBitmapTask != null) fetchRemoteControlBitmapTask.cancel(true);

            mDummyAlbumArt = bitmap;

            remoteControlUpdated = true;

        } else {

            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }

            fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE, REMOTE_CONTROL_IMAGE_SIZE, false) {

                @Override
                protected void onPostExecute(Bitmap bm) {
                    if (bm != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(remoteControlImageUrl, bm);
                    }

                    remoteControlUpdated = true;

                    // A failed fetch leaves no artwork.
                    mDummyAlbumArt = bm;

                    refreshRemoteControls();

                }

            };

            remoteControlImageUrl = imageUrl;

            fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));

        }

    }

    /**
     * May return null when low quality is selected and no low-quality URL was set.
     */
    public String getMediaUrl() {

        if (highQuality) return mediaUrlHighQuality;

        return mediaUrlLowQuality;

    }

    public String getMimeType() {

        if (highQuality) return mimeTypeHighQuality;

        return mimeTypeLowQuality;

    }

    public String getNotificationLine1() {

        return notificationLine1;

    }

    public String getNotificationLine2() {

        return notificationLine2;

    }

    /**
     * First-in, first-out queue of titles: parseMetaData appends and sendMetaDataTask removes from
     * the front, both through the handler's thread.
     */
    protected ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();

}
