/*
 * Holds the playback controller state for an on-demand audio service and exposes it as a Binder.
 * It keeps a playlist with a current index, chooses next and previous items under loop, shuffle
 * and skip-played rules, and reacts to audio focus, phone calls and headphone unplugging. It also
 * plays pre-roll ads on their own MediaPlayer. onCreate must run first, since it stores the
 * Service and application context that the telephony listener, locks, focus helper and info
 * database all use. State changes go out through fireAudioEvent to registered AudioEventListeners
 * and, on some paths, to the single OnDemandServiceListener. Notification text and images, and
 * remote-control artwork, are kept in fields so later partial updates can resend everything: to
 * the legacy RemoteControlClient below Android O and to the media session from O on.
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
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class OnDemandServiceBinder extends Binder implements MusicFocusable {

    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    public static final String WIFI_LOCK_NAME = "AimWifiLock";

    /**
     * Size arguments handed to FetchBitmapTask when album art for the remote controls is fetched
     * by URL; NOTIFICATION_IMAGE_SIZE plays the same role for the notification's large image.
     */
    protected static final int REMOTE_CONTROL_IMAGE_SIZE = 640;
    protected static final int NOTIFICATION_IMAGE_SIZE = 192;

    public static boolean useNewNotificationBehaviour = false;
    /**
     * Shared by every instance: when false, tryToGetAudioFocus and giveUpAudioFocus do nothing and
     * focus changes no longer pause or resume, though mAudioFocus still follows the callbacks.
     */
    public static boolean focusHandlingEnabled = true;
    /**
     * When false, updateRemoteControlClientCompat writes nothing to the legacy client and
     * updateMediaSessionMetadata returns before posting, so lock-screen and session info stay as
     * last set.
     */
    public static boolean remoteControlRefreshEnabled = true;

    /**
     * Gates only the artwork: with false, the legacy client and the media session still get titles
     * and state but no bitmap.
     */
    private boolean applyImageToRemoteControl = true;

    public void setApplyImageToRemoteControl (final boolean applyImageToRemoteControl){
        this.applyImageToRemoteControl = applyImageToRemoteControl;
    }

    /**
     * Set in onCreate; the notification builder, the media-button PendingIntent and the receiver
     * ComponentName use it as their Context, and the posted media-session update skips its work
     * while it is null.
     */
    protected Service onDemandService;

    public Service getOnDemandService() {
        return onDemandService;
    }

//========================================================
    //codes for notifications and remote controls
    protected static final int NOTIFICATION_ID = 12345678;

    /**
     * Null until an initNotification overload runs; the show, hide and update methods check it and
     * send nothing before then.
     */
    protected AimPlayerNotificationProtocol notify = null;
    protected boolean minimalNotifications = false;

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    /**
     * The artwork currently given to the remote controls and media session. initRemoteControl
     * seeds it from the launcher drawable; the updateRemoteControl overloads and image fetches
     * replace it, and a failed fetch can leave it null.
     */
    protected Bitmap mDummyAlbumArt;
    protected RemoteControlClientCompat mRemoteControlClientCompat;
    /**
     * Built in initRemoteControl and targeted by the media-button PendingIntent in
     * initRemoteControls, so below O initRemoteControl has to run before startStreaming.
     */
    protected ComponentName mMediaButtonReceiverComponent;

    //========================================================
    //listeners
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();
    /**
     * The contains check keeps a listener from being added twice, so each event reaches it once.
     * CopyOnWriteArrayList iteration walks a snapshot, so a listener may add or remove listeners
     * while an event is being delivered.
     */
    public void addAudioEventListener(AudioEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public void removeAudioEventListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    // fire audio event to the listeners that are registered with this controller
    protected void fireAudioEvent(PlayerState state) {
        fireAudioEvent(state, null);
    }

    /**
     * Last state passed through fireAudioEvent; compared with each new state to drop repeats.
     */
    protected StreamingApplication.PlayerState lastState;

    /**
     * Repeated states are dropped except PROGRESS, which goes out every time. Example: PLAYING,
     * PLAYING, PAUSED delivers PLAYING then PAUSED, while PROGRESS, PROGRESS delivers both.
     */
    protected void fireAudioEvent(PlayerState state, Bundle data) {
        if (lastState != state || state == PlayerState.PROGRESS) {
            lastState = state;
            AudioEvent event = new AudioEvent(this, state, AudioEvent.AudioType.ON_DEMAND, data);
            for (AudioEventListener listener : listeners) {
                listener.audioEventReceived(event);
            }
        }
    }

    //========================================================
    //controller fields
    protected Handler handler = new Handler();
    /**
     * Application context taken in onCreate; system services, receiver registration and resource
     * decoding go through it, so none of them work before onCreate.
     */
    protected Context appContext;

    /**
     * Null until setSelectedStream or setSelectedStreamList runs. The navigation methods return -1
     * or do nothing when it is null, but getSelectedStream, getMediaURL and updateNotification
     * index it directly.
     */
    protected ArrayList<OnDemandItem> playlist = null;
    /**
     * The setters reset it to 0 when the requested position is at or past the end of the list.
     */
    protected int playlistIdx = 0;
    /**
     * With loop on, sequential next wraps from the last item to 0 and previous wraps from 0 to the
     * last; shuffle selection does not read it.
     */
    protected boolean loop = false;

    //hold a reference to the listener
    protected OnDemandServiceListener onDemandServiceListener = null;

    protected TelephonyManager telephonyManager;
    protected PhoneStateListener phoneStateListener;
    protected AudioManager audioManager = null;
    /**
     * onLostAudioFocus skips its pause while this is true.
     */
    protected boolean muted = false;

    // wake (and wifi) lock
    protected static PowerManager.WakeLock wakeLock;
    /**
     * Both locks are static, so all instances share them and each onCreate replaces them.
     */
    protected static WifiManager.WifiLock wifiLock;

    // the current media player mode
    protected PlayMode playMode = PlayMode.IDLE;
    /**
     * Returned by isPaused and passed to every notification update as the paused flag.
     */
    protected boolean paused = false;

    // the current player state
    protected PlayerState currentState = PlayerState.IDLE;

    // whether or not the mediaplayer has initialised itself
    protected boolean prepared = false;

    // seek at start position (any position other than -1 will seek)
    protected int seekAtStartPosition = -1;

    // flag to indicate that the metadata is to be parsed (true by default, can be switched off if necessary)
    public boolean parseShoutcastMetaData = true;

    // the notification info
    protected int notificationSmallImageId = R.drawable.status;
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null;
    protected String notificationLine2 = null;
    protected String notificationLine3 = null;

    protected String notificationLargeImageUrl = null;

    protected MediaButtonConfig mediaButtonConfig;

    // this is the media player currently loading or playing a stream
    protected volatile Thread streamer;

    // playing mode
    enum PlayMode {
        IDLE, BUFFERING, PLAYING, ERROR
    }

    //focus stuff
    /**
     * A value of NoFocusNoDuck indicates that we don't have audio focus. A value of NoFocusCanDuck indicates that we don't have
     * focus right now, but we could just "duck" (play at low volume) instead of "pause". A value of Focused means we have full audio
     * focus.
     */
    // Audio focus states
    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    // Why playback was paused
    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused by a loss of audio focus
    }

    /** Current pause reason*/
    protected PauseReason mPauseReason = PauseReason.UserRequest;

    /** Current audio focus*/
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Created in onCreate only from FROYO on; while null, focus requests and abandons are skipped
     * and mAudioFocus stays at the Focused value onCreate gave it.
     */
    protected AudioFocusHelper mAudioFocusHelper = null;

    /** If true, will restart playback if regain focus*/
    public boolean restartOnGainedAudioFocus = false;

    /**
     * The filter matches ACTION_AUDIO_BECOMING_NOISY, which the platform broadcasts when audio
     * output is about to move to the speaker, for example when headphones are unplugged.
     * startStreaming registers the receiver with it and clean unregisters it.
     */
    protected IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    private boolean shuffle = false;
    private Random shuffleRandom = new Random();
    /**
     * Indices left behind by shuffle next searches, newest first; shuffle previous pops from the
     * front to retrace them.
     */
    private ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();

    private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
    private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000;//5mins
    private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;
    private static final int DEFAULT_REWIND_SEEK_DURATION = 15000;//15s

    // hide played or in progress items from the playlist
    public boolean ignorePlayed = false;

    // if ignorePlayed is true, what percentage played is required to ignore the item
    public int playedPercent = 90;

    /**
     * URL of the latest remote-control image fetch, recorded just before execute and used as the
     * cache key when the result arrives.
     */
    private String remoteControlImageUrl = null;

    /**
     * One fetch of each kind is kept; starting a new one cancels the previous, so an older request
     * cannot overwrite a newer one.
     */
    private FetchBitmapTask fetchRemoteControlBitmapTask;
    private FetchBitmapTask fetchNotificationBitmapTask;

    // on-demand info
    public OnDemandInfoManager infoManager;
    /**
     * Memory cache checked before every image fetch and filled with each non-null result.
     */
    private BitmapCacheManager bitmapCacheManager;

    /**
     * stopPreRoll clears it, so it has to be set again before each startPreRoll.
     */
    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;

    /**
     * With false, the stream is muted during the ad and unmuted by stopPreRoll, and the completion
     * and load-failure paths skip startStreaming.
     */
    protected boolean stopStreamDuringPreRoll = true;

    protected MediaPlayer preRollMediaPlayer;
    private PreRollListener preRollListener;

    /**
     * Queue read from the front by sendMetaDataTask.
     */
    protected ArrayList<MetaData> metaDataList;

    /**
     * Each run takes one entry from the front of metaDataList, hands its text to
     * onDemandServiceListener and fires a METADATA event carrying it under "metadata"; a null
     * entry is removed with no notice. The listener is called without a null check, so it must be
     * set before this runs with data queued.
     */
    protected Runnable sendMetaDataTask = new Runnable() {

        @Override
        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                MetaData metaData = metaDataList.remove(0);
                if (metaData!=null) {
                    onDemandServiceListener.setMetadata(metaData.metadata);
                    Bundle b = new Bundle();
                    b.putString("metadata", metaData.metadata);
                    fireMetadataAudioEvent(b);
                }

            }
        }
    };

    /**
     * Created in onCreate and replaceable through setNotificationBuilder; only the
     * initNotification overloads read it.
     */
    private AimPlayerNotification.Builder notificationBuilder;

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public AimPlayerNotification.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * Must run before any other call. initPhoneStateListener comes first because it also fetches
     * the AudioManager that remote-control registration uses later. The database opened here is
     * closed in onDestroy.
     */
    void onCreate(Service onDemandService) {
        this.onDemandService = onDemandService;
        this.appContext = this.onDemandService.getApplicationContext();

        initPhoneStateListener();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        // With reference counting off, one release frees the Wi-Fi lock however often it was
        // acquired. lock() checks isHeld, so repeated lock(true) calls acquire it once.
        wifiLock.setReferenceCounted(false);

        notificationBuilder = new AimPlayerNotification.Builder();

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; lock() checks isHeld
        // before acquire and release, so it is acquired once and released once.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        // Audio focus APIs exist from FROYO; on older releases focus is treated as always held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(appContext, this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus
        }

        infoManager = OnDemandInfoManager.getInstance(appContext);
        infoManager.openDb();

        bitmapCacheManager = BitmapCacheManager.getInstance();

    }

    /**
     * After this, infoManager is null, so getOnDemandInfo returns null, clearOnDemandInfo does
     * nothing and no item counts as played.
     */
    void onDestroy() {
        if (infoManager != null) {
            infoManager.closeDb();
            infoManager = null;
        }
    }

    ///////////////////////////////////////////////////////////
    // telephony call listener
    ///////////////////////////////////////////////////////////

    private void initPhoneStateListener() {
        // Listens for call-state changes. A call that rings or is answered while playback is
        // running and not paused triggers pauseResumeStreaming and sets a flag. When the line goes
        // idle, only a pause this listener caused is undone, and only if still paused, so a user
        // pause made before the call stays. Example: playing, ringing pauses and sets the flag;
        // idle resumes and clears it. clean stops the listening.
        Log.e("initPhoneStateListener ()");

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            boolean pausedFromPhoneInterrupt = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    if (pausedFromPhoneInterrupt) {
                        if (isPaused()) {
                            //resume a paused stream
                            pauseResumeStreaming();
                        }
                        pausedFromPhoneInterrupt = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (isPlaying() && !isPaused()) {
                        //pause a playing stream
                        pausedFromPhoneInterrupt = true;
                        pauseResumeStreaming();
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying() && !isPaused()) {
                        //pause a playing stream
                        pausedFromPhoneInterrupt = true;
                        pauseResumeStreaming();
                    }
                    break;

                default:
                    break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    ///////////////////////////////////////////////////////////
    // on-demand controller methods
    ///////////////////////////////////////////////////////////

    /**
     * Set the listener to be notified of changes in the status of the on-demand stream
     *
     * @param onDemandServiceListener
     */
    public void setListener(OnDemandServiceListener onDemandServiceListener) {
        // This listener receives setState calls during pre-roll and metadata text from
        // sendMetaDataTask; onDemandListenerIsNull reports whether one is set.
        this.onDemandServiceListener = onDemandServiceListener;
    }

    /**
     * Get the current on-demand listener
     *
     * @return listener
     */
    public OnDemandServiceListener getListener() {
        return onDemandServiceListener;
    }

    /**
     * Set the selected stream to be played. Note that this must be called before startStreaming.
     *
     * @param url
     * @param title
     * @param artist
     */
    public void setSelectedStream(String url, String title, String artist) {
        // Replaces the playlist with a one-item list that uses the same URL for both quality
        // slots, so getMediaURL returns it on any network. Loop is switched off and the index
        // reset to 0.
        playlist = new ArrayList<OnDemandItem>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.title = title;
        item.description = artist;
        item.lqUrl = url;
        item.hqUrl = url;
        loop = false;
        playlistIdx = 0;
    }

    /**
     * Set the selected stream to be played. Note that this must be called before startStreaming.
     *
     * @param id
     * @param url
     * @param title
     * @param artist
     */
    public void setSelectedStream(String id, String url, String title, String artist) {
        // Same as the three-argument form, but also stores id, which getOnDemandInfo and the
        // played check look up.
        playlist = new ArrayList<OnDemandItem>();
        OnDemandItem item = new OnDemandItem();
        playlist.add(item);
        item.id = id;
        item.title = title;
        item.description = artist;
        item.lqUrl = url;
        item.hqUrl = url;
        loop = false;
        playlistIdx = 0;
    }

    ///////////////////////////////////////////////////////////
    // playlist manipulation
    ///////////////////////////////////////////////////////////

    /**
     * Set the selected streams to be played. Note that this must be called before startStreaming.
     *
     * @param streamStations
     * @param pos
     * @param loop
     */
    public void setSelectedStreamList(OnDemandItem[] streamStations, int pos, boolean loop) {
        // Copies the array into a new list; a position at or past the end starts at 0, so pos 5 in
        // a 3-item array starts at item 0.
        playlist = new ArrayList<OnDemandItem>(Arrays.asList(streamStations));
        playlistIdx = pos;
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }
        this.loop = loop;
    }

    /**
     * Set the selected streams to be played. Note that this must be called before startStreaming.
     *
     * @param streamStations
     * @param pos
     * @param loop
     */
    public void setSelectedStreamList(ArrayList<OnDemandItem> streamStations, int pos, boolean loop) {
        // Keeps the caller's ArrayList itself, not a copy, so later changes the caller makes to it
        // show up in the playlist.
        playlist = streamStations;
        playlistIdx = pos;
        if (playlistIdx >= playlist.size()) {
            playlistIdx = 0;
        }
        this.loop = loop;
    }

    /**
     * Get the selected stream
     */
    public OnDemandItem getSelectedStream() {
        // Requires a playlist; with none set, playlist is null and this throws
        // NullPointerException.
        return playlist.get(playlistIdx);
    }

    //========================================================
    //remote controls

    public void updateRemoteControlPlayerState(PlayerState state) {
        // Below O, where the legacy remote control client is registered, it shows the state, with
        // BUFFERING shown as playing. From O onward the media session is refreshed instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (mRemoteControlClientCompat != null) {
                if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else if (state == PlayerState.PAUSED) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
            }
        }
        else {
            // From O on, the state argument is not used: the session update derives its state from
            // isPaused and isPlaying when it runs.
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }

    }

    ///////////////////////////////////////////////////////////
    // streaming controls
    ///////////////////////////////////////////////////////////

    /**
     * Registers for noisy audio, requests audio focus and sets up the remote controls
     */
    public void startStreaming() {
        // Registers the noisy-audio receiver, asks for audio focus, registers the legacy client
        // below O and marks the remote controls as playing. Any exception ends the sequence
        // without notice and leaves the remaining steps undone.
        try {
            appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);

            tryToGetAudioFocus();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                initRemoteControls();
            }

            updateRemoteControlPlayerState(PlayerState.PLAYING);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the streaming at the specified position
     *
     * @param seekAtStartPosition
     */
    public void startStreaming(int seekAtStartPosition) {
        this.seekAtStartPosition = seekAtStartPosition;
        startStreaming();
    }

    /**
     * Refreshes the remote controls: below O it rebuilds and re-registers the legacy client, from
     * O it posts fresh session metadata whose state follows isPaused and isPlaying. The phone,
     * focus and noisy-audio handlers call it when they pause or resume.
     */
    public void pauseResumeStreaming() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            initRemoteControls();
        } else {
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Builds a PendingIntent that broadcasts ACTION_MEDIA_BUTTON to mMediaButtonReceiverComponent
     * and wraps it in a new RemoteControlClientCompat, replacing the previous one. It registers
     * the receiver and the client with the AudioManager and enables play/pause, next and previous
     * keys. Android 12 and above require PendingIntents to state mutability, hence FLAG_IMMUTABLE.
     */
    private void initRemoteControls() {
        Intent it = new Intent(Intent.ACTION_MEDIA_BUTTON);
        it.setComponent(mMediaButtonReceiverComponent);
        mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(onDemandService, 0, it, PendingIntent.FLAG_IMMUTABLE));
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
    }

    /**
     * Plays the next track (if there is one) in playlist
     */
    public void next(int seekAtStartPosition) {
        // The start position is stored before moving, so it applies to the newly selected item.
        this.seekAtStartPosition = seekAtStartPosition;
        next();
    }

    /**
     * Plays the next track (if there is one) in playlist
     */
    public void next() {
        // Moves only when a next index exists. It fires NEXT and then STOPPED, which differ and so
        // both pass the repeat check, then restarts streaming. At the end of a non-looping list
        // nothing happens and no event fires.
        int nextIdx = getOnDemandNextPlaylistIdx();
        if (nextIdx > -1) {
            playlistIdx = nextIdx;
            fireAudioEvent(PlayerState.NEXT);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    /**
     * Plays the previous track (if there is one) in playlist
     */
    public void previous(int seekAtStartPosition) {
        this.seekAtStartPosition = seekAtStartPosition;
        previous();
    }

    /**
     * Plays the previous track (if there is one) in playlist
     */
    public void previous() {
        // Mirrors next(); in shuffle mode with history, the index comes from the shuffle history
        // instead of list order.
        int prevIdx = getOnDemandPreviousPlaylistIdx();
        if (prevIdx > -1) {
            playlistIdx = prevIdx;
            fireAudioEvent(PlayerState.PREVIOUS);
            fireAudioEvent(PlayerState.STOPPED);
            startStreaming();
        }
    }

    public void setForwardSeekDuration(int forwardSeekDuration) {
        this.forwardSeekDuration = forwardSeekDuration;
    }

    /**
     * Example: position 10000, duration 600000 and the default step 300000 give 310000, so it
     * seeks there. Position 400000 gives 700000, past the end, so it skips to the next item. The
     * sum is a long, so it cannot overflow int before the compare.
     */
    public void forward() {
        long newPosition = getPosition() + forwardSeekDuration;
        if (newPosition < getDuration()) {
            seekTo((int) newPosition);
        } else {
            next();
        }
    }

    public void setRewindSeekDuration(int rewindSeekDuration) {
        this.rewindSeekDuration = rewindSeekDuration;
    }

    /**
     * Example: position 40000 with the default 15000 step seeks to 25000; position 10000 gives
     * -5000 and seeks to 0, as does a result of exactly 0.
     */
    public void rewind() {
        long newPosition = getPosition() - rewindSeekDuration;
        if (newPosition > 0) {
            seekTo((int) newPosition);
        } else {
            seekTo(0);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns false in this class, so every isPlaying() check here takes its not-playing branch
     * unless a subclass overrides it.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Empty here; forward and rewind compute their targets and pass them to it.
     */
    public void seekTo(int position) {
    }

    public int getDuration() {
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    public PlayerState getState() {
        return currentState;
    }

    /**
     * Empty here; startPreRoll calls it when stopStreamDuringPreRoll is true.
     */
    public void stopStreaming() {}

    ///////////////////////////////////////////////////////////
    // other controller methods
    ///////////////////////////////////////////////////////////

    // get the current url based on wifi connection or not
    public String getMediaURL() {
        // Picks hqUrl when Utils.isNetworkWiFiOrLan reports true for the service, lqUrl otherwise.
        // It needs a playlist and an in-range playlistIdx.
        OnDemandItem item = playlist.get(playlistIdx);
        return Utils.isNetworkWiFiOrLan(onDemandService) ? item.hqUrl : item.lqUrl;
    }

    /**
     * lock(true) acquires whichever lock is not held and lock(false) releases whichever is, so
     * repeated calls in the same direction do nothing. Both static locks must exist, which
     * onCreate ensures.
     */
    protected void lock(boolean lock) {
        // wake (keeps cpu in full power) and wifi locks
        if (lock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!lock && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (lock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!lock && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    //focus stuff
    /** Called by AudioFocusHelper if focus was lost temporarily and it's ok to resume playback. */
    @Override
    public void onGainedAudioFocus() {
        // Resumes only when focus handling is on, the player reports playing and an earlier loss
        // asked for a restart; the flag is then cleared. Whenever the index is in range, the
        // current item's title and description are pushed to the remote controls.
        mAudioFocus = AudioFocus.Focused;
        if (isPlaying() && restartOnGainedAudioFocus && focusHandlingEnabled) {
            if (isPaused()) {
                pauseResumeStreaming();
            }

            restartOnGainedAudioFocus = false;
        }

        if (playlist!=null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            if (item!=null) {
                updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            }
        }
    }

    /**
     * Called by AudioFocusHelper if focus was lost and playback should stop.
     *
     * @param canDuck If true, audio can continue at low volume ("ducked" mode). If false, playback must stop.
     * @param restartOnGainedAudioFocus True to restart playback once we regain focus. False otherwise.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus) {
        // A loss that allows ducking only updates mAudioFocus. Any other loss pauses unless muted,
        // not playing or handling is off, and records whether a later gain should resume. In every
        // case the remote controls are released: from O the session goes inactive, below O the
        // receiver and legacy client are unregistered until the next startStreaming or
        // pauseResumeStreaming.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (!canDuck && !muted && isPlaying() && focusHandlingEnabled) {
            if (!isPaused()) {
                pauseResumeStreaming();
            }

            this.restartOnGainedAudioFocus = restartOnGainedAudioFocus;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediaSessionHandler mediaSessionHandler = MediaSessionHandler.getInstance(MainApplication.getInstance());
            mediaSessionHandler.setInactive();
        } else {
            MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClientCompat);
        }

    }

    /**
     * mAudioFocus drops to NoFocusNoDuck only when the helper reports the abandon succeeded; with
     * no helper it stays Focused.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Focused is recorded only when the helper's request returns true; a refused request leaves
     * the old value, so the next startStreaming asks again.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    public int getCurrentPlaylistIdx() {
        return playlistIdx;
    }

    /**
     * Jumps to another item and starts it. The same index, an index at or past the end, or no
     * playlist changes nothing. STOPPED fires before the restart only while playing.
     */
    public void setCurrentPlaylistIdx(int newIdx) {
        if (playlist!=null && playlistIdx != newIdx && newIdx < playlist.size()) {
            playlistIdx = newIdx;
            if (isPlaying()) {
                fireAudioEvent(PlayerState.STOPPED);
            }
            startStreaming();
        }
    }

    /**
     * Same checks as setCurrentPlaylistIdx, but only the index moves: no events and no restart.
     */
    public void updateCurrentPlaylistIdx(int newIdx) {
        if (playlist!=null && playlistIdx != newIdx && newIdx < playlist.size()) {
            playlistIdx = newIdx;
        }
    }

    public boolean onDemandListenerIsNull() {
        return onDemandServiceListener == null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // The on-demand info controls
    /////////////////////////////////////////////////////////////////////////////

    public OnDemandInfo getOnDemandInfo(String id) {
        // Saved progress for an item id, or null once onDestroy has cleared infoManager.
        if (infoManager!=null) {
            return infoManager.getOnDemandInfo(id);
        } else {
            return null;
        }
    }

    public void clearOnDemandInfo() {
        if (infoManager!=null) {
            infoManager.reset();
        }
    }

    public void clearAudioEventListeners() {
        // Removing from the end keeps the remaining indices valid after each removal.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.remove(i);
        }
    }

    /**
     * Drops the audio event listeners, unregisters the noisy-audio receiver and stops call-state
     * listening. unregisterReceiver throws IllegalArgumentException when the receiver was never
     * registered, for example if startStreaming never ran, and the catch absorbs that.
     */
    public void clean() {
        clearAudioEventListeners();
        // What startStreaming and onCreate registered goes with the service.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }
        if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }


    public int getOnDemandNextPlaylistIdx() {
        return getOnDemandNextPlaylistIdx(playlistIdx);
    }

    /**
     * Returns the index to play after startIdx, or -1 when there is none; with no playlist, -1.
     */
    public int getOnDemandNextPlaylistIdx(int startIdx) {
        if (playlist==null) {
            return -1;
        }

        int nextIdx = -1;
        // Every shuffle call, even one made only to look ahead, pushes startIdx onto the front of
        // shuffleHistory before drawing. A draw equal to startIdx is redrawn once, and the redraw
        // is kept whatever it is.
        if (shuffle) {
            shuffleHistory.add(0, startIdx);
            nextIdx = shuffleRandom.nextInt(playlist.size());
            if (nextIdx == startIdx) {
                nextIdx = shuffleRandom.nextInt(playlist.size());
            }
        } else {
            // Steps forward in list order, wrapping to 0 only with loop; with ignorePlayed on,
            // items reaching playedPercent are skipped by recursing from them.
            if (startIdx < playlist.size() - 1) {
                nextIdx = startIdx + 1;
            } else if (loop && startIdx == playlist.size() - 1) {
                nextIdx = 0;
            }
            // The check is against playlistIdx, not startIdx, so the walk ends when it comes back
            // to the current item. Example: 3 items, playlistIdx 1, loop and ignorePlayed on,
            // items 2 and 0 played: 1 gives 2 (played), 2 gives 0 (played), 0 gives 1, which is
            // current, so -1. A one-item looping list likewise has no next.
            if (nextIdx != playlistIdx) {
                if (nextIdx == -1 || !ignorePlayed || !isPlayed(nextIdx)) {
                    return nextIdx;
                } else {
                    return getOnDemandNextPlaylistIdx(nextIdx);
                }
            }
            // wrapped round to the current item
            nextIdx = -1;
        }
        return nextIdx;
    }

    public int getOnDemandPreviousPlaylistIdx() {
        return getOnDemandPreviousPlaylistIdx(playlistIdx);
    }

    /**
     * With shuffle on and history present, pops the most recent index pushed by a next search.
     * Otherwise it steps backward in list order, using loop and ignorePlayed as the next search
     * does.
     */
    public int getOnDemandPreviousPlaylistIdx(int startIdx) {

        if (playlist==null) {
            return -1;
        }

        int previousIdx = -1;
        if (shuffle && shuffleHistory.size() > 0) {
            previousIdx = shuffleHistory.remove(0);
        } else {
            if (startIdx > 0) {
                previousIdx = startIdx - 1;
            } else if (loop && startIdx == 0) {
                previousIdx = playlist.size() - 1;
            }
            // As in the next search, coming back to playlistIdx ends the walk with -1.
            if (previousIdx != playlistIdx) {
                if (previousIdx == -1 || !ignorePlayed || !isPlayed(previousIdx)) {
                    return previousIdx;
                } else {
                    return getOnDemandPreviousPlaylistIdx(previousIdx);
                }
            }
            // wrapped round to the current item
            previousIdx = -1;
        }
        return previousIdx;

    }


    // this can be used to hide played or in progress items from the playlist, default is to show them
    public void setOnDemandIgnorePlayed(boolean ignorePlayed, int playedPercent) {
        // playedPercent is compared with position * 100 / duration in the played check; with 90,
        // items at least 90% played are skipped.
        this.ignorePlayed = ignorePlayed;
        this.playedPercent = playedPercent;
    }

    /**
     * An item counts as played when its saved position reaches playedPercent of its duration:
     * 45000 of 50000 gives 90 and meets the default 90, while 44000 gives 88 and does not. No
     * saved info, or any exception in the calculation, counts as not played.
     */
    private boolean isPlayed(int idx) {
        OnDemandInfo onDemandInfo = getOnDemandInfo(playlist.get(idx).id);
        boolean played = false;
        if (onDemandInfo != null) {
            try {
                if ( (onDemandInfo.position * 100 / onDemandInfo.duration) >= playedPercent) {
                    played = true;
                }
            } catch (Exception e) {}
        }
        return played;
    }

    /////////////////////////////////////////////////////////////////////////////
    // The AIM Player methods
    /////////////////////////////////////////////////////////////////////////////

    public void initNotification(Class<?> notificationReceiverClazz, String tickerText, Bitmap notificationImage) {
        // Builds the notification with the service and the current mediaButtonConfig, so
        // setMediaButtons must come first for its buttons to apply. The image becomes the large
        // image reused by later updates.
        if (notificationBuilder == null) return;

        notificationLargeImage = notificationImage;

        notify = notificationBuilder.setService(this.onDemandService).setMediaButtonConfig(mediaButtonConfig).
                build(this.onDemandService, notificationReceiverClazz);
        notify.setOnDemand(true);
    }

    /**
     * Adds the new-behaviour switch to the builder chain. This form uses notificationBuilder
     * without a null check, so onCreate must have run.
     */
    public void initNotification(Class<?> notificationReceiverClazz, String tickerText, Bitmap notificationImage, boolean newBehaviour) {
        notificationLargeImage = notificationImage;

        notify = notificationBuilder.setService(this.onDemandService).setMediaButtonConfig(mediaButtonConfig).
                setUseNewNotificationBehaviour(newBehaviour).build(this.onDemandService, notificationReceiverClazz);
        notify.setOnDemand(true);
    }

    /**
     * Adds setShowNewNotificationInForeground with backgroundForeground to the chain of the
     * previous form.
     */
    public void initNotification(Class<?> notificationReceiverClazz, String tickerText, Bitmap notificationImage, boolean newBehaviour, boolean backgroundForeground) {
        notificationLargeImage = notificationImage;

        notify = notificationBuilder.setService(this.onDemandService).setMediaButtonConfig(mediaButtonConfig).
                setUseNewNotificationBehaviour(newBehaviour).setShowNewNotificationInForeground(backgroundForeground).build(this.onDemandService, notificationReceiverClazz);
        notify.setOnDemand(true);
    }

    /**
     * Replacing the config does not rebuild notify; the next initNotification picks it up.
     */
    public void setMediaButtons(MediaButtonConfig config) {
        mediaButtonConfig = config;
    }

    /**
     * Sets the ticker text, then shows the notification while playing and cancels it otherwise;
     * before initNotification it does nothing.
     */
    public void showNotification(String newNotificationTickerText) {
        AimPlayerNotificationProtocol pNotification = getNotify();
        if (pNotification == null) return;

        pNotification.setTickerText(newNotificationTickerText);
        if (isPlaying()) {
            pNotification.showNotification();
        } else {
            pNotification.cancel(NOTIFICATION_ID);
        }
    }

    public void showNotification() {
        AimPlayerNotificationProtocol pNotification = getNotify();
        if (pNotification == null) return;

        if (isPlaying()) {
            pNotification.showNotification();
        } else {
            pNotification.cancel(NOTIFICATION_ID);
        }
    }

    public void hideNotification() {
        AimPlayerNotificationProtocol pNotification = getNotify();
        if (pNotification == null) return;
        pNotification.cancel(NOTIFICATION_ID);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Update notification lines or image
    /////////////////////////////////////////////////////////////////////////////

    public void updateNotification() {
        // Resends with the current item's title and description as the two lines, clears the third
        // and keeps the stored images; it needs a playlist once notify exists.
        if (notify != null) {
            //show all text
            OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            notificationLine2 = item.description;
            notificationLine3 = null;

            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                    notificationLine3, isPlaying(), paused);
        }
    }

    /**
     * A null newText falls back to the item description.
     */
    public void updateNotification(String newText) {
        if (notify != null) {
            //show all text (unless overwritten as param)
            OnDemandItem item = playlist.get(playlistIdx);
            notificationLine1 = item.title;
            notificationLine2 = newText != null ? newText : item.description;
            notificationLine3 = null;

            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                    notificationLine3, isPlaying(), paused);
        }
    }

    /**
     * An icon id of -1 keeps the previous icon, while the large image is replaced even by null.
     * Lines are stored before sending, so they stay current when notify is not built yet, and
     * image-only updates later reuse them.
     */
    public void updateNotification(int smallImageId, Bitmap largeImage, String topLineNew, String newText) {

        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }
        notificationLargeImage = largeImage;

        notificationLine1 = topLineNew;
        notificationLine2 = newText;
        notificationLine3 = null;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                    notificationLine3, isPlaying(), paused);
        }
    }

    /**
     * Stores icon and text like the bitmap form, then resolves the image by URL. The notification
     * is sent at once on a cache hit or null URL, otherwise when the fetch completes.
     */
    public void updateNotification(int smallImageId, String largeImageUrl, String topLineNew, String newText) {

        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }

        this.notificationLargeImageUrl = largeImageUrl;

        notificationLine1 = topLineNew;
        notificationLine2 = newText;
        notificationLine3 = null;

        updateNotificationFromUrl();
    }

    /**
     * Three text lines: top, then left and right in the second and third slots.
     */
    public void updateNotification(int smallImageId, Bitmap largeImage, String topLineNew, String leftLineNew, String rightLineNew) {
        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }
        notificationLargeImage = largeImage;

        notificationLine1 = topLineNew;
        notificationLine2 = leftLineNew;
        notificationLine3 = rightLineNew;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                    notificationLine3, isPlaying(), paused);
        }
    }

    public void updateNotification(int smallImageId, String largeImageUrl, String topLineNew, String leftLineNew, String rightLineNew) {
        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }

        this.notificationLargeImageUrl = largeImageUrl;

        notificationLine1 = topLineNew;
        notificationLine2 = leftLineNew;
        notificationLine3 = rightLineNew;

        updateNotificationFromUrl();
    }

    /**
     * Changes only the images and resends with the stored lines.
     */
    public void updateNotification(int smallImageId, Bitmap largeImage) {
        if (smallImageId != -1) {
            notificationSmallImageId = smallImageId;
        }
        notificationLargeImage = largeImage;

        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                    notificationLine3, isPlaying(), paused);
        }
    }

    /**
     * Unlike the other forms, this one assigns smallImageId even when it is -1.
     */
    public void updateNotification(int smallImageId, String largeImageUrl) {
        notificationSmallImageId = smallImageId;
        this.notificationLargeImageUrl = largeImageUrl;
        updateNotificationFromUrl();
    }

    // shows the notification with the large image taken from the memory cache or fetched from its url
    public void updateNotificationFromUrl() {
        // A null URL sends the notification without a large image but leaves
        // notificationLargeImage as it was. On a cache miss nothing is sent until the fetch
        // returns.
        if (notificationLargeImageUrl != null) {
            Bitmap cachedImage = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
            if (cachedImage != null) {
                // A fetch still in flight for an earlier image must not land over this one.
                if (fetchNotificationBitmapTask != null) {
                    fetchNotificationBitmapTask.cancel(true);
                }
                notificationLargeImage = cachedImage;
                if (notify != null) {
                    notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2,
                            notificationLine3, isPlaying(), paused);
                }
            } else {
                if (fetchNotificationBitmapTask != null) {
                    fetchNotificationBitmapTask.cancel(true);
                }

                fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, false) {
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // The result is cached under notificationLargeImageUrl as it reads when
                        // the fetch completes. It becomes the large image even when null, so a
                        // failed fetch sends the notification with no large image.
                        if (result != null) {
                            bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, result);
                        }

                        notificationLargeImage = result;

                        if (notify != null) {
                            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1,
                                    notificationLine2, notificationLine3, isPlaying(), paused);
                        }
                    }
                };

                fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));
            }
        } else {
            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, null, null, notificationLine1, notificationLine2,
                        notificationLine3, isPlaying(), paused);
            }
        }
    }

    //========================================================

    /**
     * Sets whether minimal notifications are used
     */
    public void setMinimalNotifications(boolean showMinimal) {
        minimalNotifications = showMinimal;
    }

    ///////////////////////////////////////////////////
    // rich metadata update with images
    ///////////////////////////////////////////////////

    public void initRemoteControl(Class<?> notificationReceiverClazz ) {
        // Seeds the artwork with the launcher drawable and names the receiver class for
        // media-button intents; below O it must run before startStreaming so initRemoteControls
        // has a component to target.
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);

        mMediaButtonReceiverComponent = new ComponentName(this.onDemandService, notificationReceiverClazz);

    }

    /**
     * Sends the current item to the legacy client, then the stored notification lines to the
     * session. Both session updates are posted to the main thread in that order, so the
     * notification lines are what the session ends with.
     */
    public void refreshRemotControl() {
        if (playlist!=null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Decodes a drawable resource as artwork and sends it only to the media session; the legacy
     * client keeps its image until its next update.
     */
    public void updateRemoteControl(int resId) {
        mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resId);
        updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
    }

    /**
     * Letterboxes the image into a transparent 288 by 288 bitmap, stretched into the band from y
     * 63 to 225. That fills the full width and 162 pixels of height, with 63 transparent pixels
     * above and below, whatever the source's aspect ratio. A null bitmap or any exception leaves
     * no artwork.
     */
    public void updateRemoteControl(Bitmap bitmap) {
        try {
            if(bitmap != null){
                RectF targetRect = new RectF(0, 63, 288,  225);
                Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvas = new Canvas(dest);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(bitmap, null, targetRect, null);
                mDummyAlbumArt = dest;
            } else {
                mDummyAlbumArt = null;
            }
        } catch (Exception e) {
            mDummyAlbumArt = null;
        }
        if (playlist!=null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    // this one supports the letterboxing of the remote control image on the lock screen
    public void updateRemoteControl(Bitmap bitmap, boolean resize) {

        // resize true draws the same 288 by 288 letterbox as the single-argument form; false uses
        // the bitmap unchanged. Any exception, including a null bitmap with resize true, falls
        // back to the launcher drawable.
        try {

            if(resize){

                RectF targetRect = new RectF(0, 63, 288, 225);
                Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvas = new Canvas(dest);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(bitmap, null, targetRect, null);
                mDummyAlbumArt = dest;
            }else{
                mDummyAlbumArt = bitmap;
            }
        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        if (playlist!=null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);

        }
    }

    // scales the image to the target width and centres it vertically
    public void updateRemoteControl(Bitmap bitmap, int targetWidth, int targetHeight) {
        // Scales by targetWidth over the source width, keeping the aspect ratio, and centres the
        // result vertically. Example: 640x480 into 288x288 gives scale 0.45, scaled height 216 and
        // an offset of (288 - 216) / 2 = 36. A source taller than the target gets a negative
        // offset and loses equal parts top and bottom. Any exception falls back to the launcher
        // drawable.
        try {

            Bitmap dest = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            float scaleFactor = targetWidth / (float) bitmap.getWidth();

            Canvas canvas = new Canvas(dest);

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postTranslate(0, (targetHeight - (bitmap.getHeight() * scaleFactor)) / 2);
            // preScale puts the scale before the translation already in the matrix, so points are
            // scaled first and then shifted by the offset, which is already in scaled units.
            scaleMatrix.preScale(scaleFactor, scaleFactor);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(bitmap, scaleMatrix, paint);

            mDummyAlbumArt = dest;

        } catch (Exception e) {
            mDummyAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        if (playlist!=null && playlistIdx < playlist.size()) {
            OnDemandItem item = playlist.get(playlistIdx);
            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
            updateMediaSessionMetadata(notificationLine1, notificationLine2, mDummyAlbumArt);
        }
    }

    /**
     * Null or empty text becomes "-", and description fills both album and artist. mDummyAlbumArt
     * takes albumArt only inside the client branch, so with no client, or with refresh off, the
     * session update at the end gets the art stored before. Exceptions while editing are logged.
     */
    public void updateRemoteControlClientCompat(String title, String description, Bitmap albumArt) {
        if (remoteControlRefreshEnabled && mRemoteControlClientCompat != null) {
            try {
                mDummyAlbumArt = albumArt;
                RemoteControlClientCompat.MetadataEditorCompat metadataEditor = mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, Utils.isEmpty(description) ? "-" : description)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, Utils.isEmpty(description) ? "-" : description)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, Utils.isEmpty(title) ? "-" : title)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456);

                if (applyImageToRemoteControl) {
                    metadataEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mDummyAlbumArt);
                }
                metadataEditor.apply();
            } catch (Exception e) {
                Log.e(e.getMessage());
            }
        }
        updateMediaSessionMetadata(title, description, mDummyAlbumArt);
    }

    /**
     * Returns at once without a playlist. On a cache hit the art is applied immediately; otherwise
     * any earlier remote-control fetch is cancelled and a new one starts. The result is cached
     * under remoteControlImageUrl and becomes the art even when null, and the item at the index
     * current at that moment is sent.
     */
    public void updateRemoteControl(String imageUrl) {
        if (playlist == null) {
            return;
        }

        Bitmap albumArt = bitmapCacheManager.getBitmapFromMemCache(imageUrl);
        OnDemandItem item = playlist.get(playlistIdx);
        if (albumArt != null) {
            mDummyAlbumArt = albumArt;

            updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);
        } else {

            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }

            fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE, REMOTE_CONTROL_IMAGE_SIZE, false) {
                @Override
                protected void onPostExecute(Bitmap result) {

                    // cache the result
                    if (result != null) {
                        bitmapCacheManager.addBitmapToMemoryCache(remoteControlImageUrl, result);
                    }

                    mDummyAlbumArt = result;

                    OnDemandItem item = playlist.get(playlistIdx);

                    updateRemoteControlClientCompat(item.title, item.description, mDummyAlbumArt);

                }
            };

            remoteControlImageUrl = imageUrl;
            fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));

        }

    }

    // pushes the playback state and metadata to the media session (Android O and above)
    private void updateMediaSessionMetadata(final String line1, final String line2, final Bitmap albumArt) {

        // The work is posted to the main looper, so callers may be on any thread; state and
        // onDemandService are read when it runs. A paused player reports STATE_PAUSED even if it
        // also reports playing; neither gives STATE_STOPPED. Position is unknown at speed 1.0, and
        // the same seven actions are advertised each time. Below O the posted work does nothing,
        // and only ClassCastException is caught.
        if (!remoteControlRefreshEnabled) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                if (onDemandService == null) return;

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MediaSessionHandler mediaSessionHandler = MediaSessionHandler.getInstance(MainApplication.getInstance());
                        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();

                        int playbackState;
                        boolean isPaused = isPaused();
                        boolean isPlaying = isPlaying();

                        if (isPaused) {
                            playbackState = PlaybackStateCompat.STATE_PAUSED;
                        } else if (isPlaying) {
                            playbackState = PlaybackStateCompat.STATE_PLAYING;
                        } else {
                            playbackState = PlaybackStateCompat.STATE_STOPPED;
                        }

                        mediaSessionHandler.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                                        | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_FAST_FORWARD
                                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                                .build());

                        // The display keys and the standard title and artist keys get the same two
                        // lines, with "-" for null or empty text.
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, Utils.isEmpty(line1) ? "-" : line1);
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, Utils.isEmpty(line2) ? "-" : line2);
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, Utils.isEmpty(line1) ? "-" : line1);
                        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Utils.isEmpty(line2) ? "-" : line2);
                        if (applyImageToRemoteControl) {
                            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);
                        }

                        mediaSessionHandler.setMetadata(metadata.build());
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /////////////////////////////////////////////////////////////////////////////
    // PreRoll ad controls
    /////////////////////////////////////////////////////////////////////////////

    public void setPreRollUrl(String preRollUrl) {
        // Also clears preRollPlaying, without touching any pre-roll player already created.
        this.preRollUrl = preRollUrl;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {
        return preRollPlaying;
    }

    public void startPreRoll() {
        // stopPreRoll clears preRollUrl, so the value is saved here and put back before the new
        // player is loaded.
        String originalPreRollUrl = preRollUrl;
        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);
        }
        // preRollPlaying stays true until completion, an error or stopPreRoll.
        preRollPlaying = true;

        if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.BUFFERING);
        }

        fireAudioEvent(PlayerState.BUFFERING);

        if (stopStreamDuringPreRoll) {
            stopStreaming();
        } else {
            mute();
        }

        preRollUrl = originalPreRollUrl;

        // A new player is made for each pre-roll; prepareAsync returns at once, and playback
        // begins in the prepared callback.
        preRollMediaPlayer = createPreRollMediaPlayer();
        try {
            preRollMediaPlayer.setDataSource(preRollUrl);
            preRollMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A pre-roll that can't be loaded gives way to the stream, as a finished one does.
            stopPreRoll();
            if (stopStreamDuringPreRoll) {
                startStreaming();
            }
        }

    }

    /**
     * STOPPED goes to the listeners only when a pre-roll was marked playing and a service listener
     * is set, while PRE_ROLL_STOPPED fires each time. The stream is unmuted, the flag and URL
     * cleared, and the old player reset and released on a new thread rather than the caller's; a
     * reset error is logged and release still runs.
     */
    public void stopPreRoll() {

        if (preRollPlaying && onDemandServiceListener != null) {
            onDemandServiceListener.setState(PlayerState.STOPPED);
            fireAudioEvent(PlayerState.STOPPED);
        }

        fireAudioEvent(PlayerState.PRE_ROLL_STOPPED);

        unMute();

        preRollPlaying = false;
        preRollUrl = null;

        final MediaPlayer oldMediaPlayer = preRollMediaPlayer;
        if (oldMediaPlayer != null) {
            Thread saveRemoveThread = new Thread() {
                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (Exception ex) {
                        Log.e("Exception: " + ex.getMessage());
                    }
                    oldMediaPlayer.release();
                }
            };
            saveRemoveThread.start();
        }

    }

    protected MediaPlayer createPreRollMediaPlayer() {
        MediaPlayer mediaPlayer;
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the player still held in preRollMediaPlayer triggers recovery, so errors
                // from a player replaced by a later startPreRoll are ignored. The stream is
                // started whatever stopStreamDuringPreRoll says.
                if (mp == preRollMediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                // Handled: MediaPlayer does not call the OnCompletionListener as well.
                return true;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering pauses inside the ad go out as BUFFERING and their end as PLAYING,
                // both to the service listener and to event listeners; returning false reports the
                // info as not handled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                    }
                    fireAudioEvent(PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                    }
                    fireAudioEvent(PlayerState.PLAYING);
                }
                return false;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The ad starts, PRE_ROLL_STARTED and PLAYING are fired, and the once-a-second
                // progress loop begins.
                if (mp == preRollMediaPlayer) {
                    preRollMediaPlayer.start();

                    fireAudioEvent(PlayerState.PRE_ROLL_STARTED);

                    if (onDemandServiceListener != null) {
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                    }
                    fireAudioEvent(PlayerState.PLAYING);

                    primarySeekBarProgressUpdater();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Clearing the flag first makes stopPreRoll skip its STOPPED report, so only
                // PRE_ROLL_STOPPED goes out before the stream restarts.
                preRollPlaying = false;
                stopPreRoll();
                if (stopStreamDuringPreRoll) {
                    startStreaming();
                }
            }
        });

        return mediaPlayer;
    }

    public void setPreRollListener(PreRollListener preRollListener) {
        this.preRollListener = preRollListener;
    }

    /**
     * Reports the ad's progress percent to preRollListener and reschedules itself while the ad
     * plays. The loop ends once the player stops, is missing or throws IllegalStateException.
     * Example: 7500 ms into a 30000 ms ad gives 25; the float division keeps 7500 / 30000 from
     * truncating to 0 before the multiply.
     */
    private void primarySeekBarProgressUpdater() {
        try {
            if (preRollMediaPlayer != null && preRollMediaPlayer.isPlaying()) {
                int duration = preRollMediaPlayer.getDuration();
                if (preRollListener != null) {
                    preRollListener.setProgressPercent((int) (((float) preRollMediaPlayer.getCurrentPosition() / duration) * 100));
                }
                Runnable notification = new Runnable() {
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                // handler was made with new Handler() when this object was built, so each tick
                // runs on the looper of the thread that constructed it.
                handler.postDelayed(notification, 1000);
            }
        } catch (IllegalStateException ise) {
            Log.e("IllegalStateException: " + ise.getMessage());
        }
    }

    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Delivers every METADATA event without the repeat check and leaves lastState unchanged, so
     * metadata arriving between two identical states does not let the second one through. Its
     * events carry AudioType.LIVE rather than ON_DEMAND.
     */
    protected void fireMetadataAudioEvent(Bundle data) {
        AudioEvent event = new AudioEvent(this, PlayerState.METADATA, AudioEvent.AudioType.LIVE, data);
        for (AudioEventListener listener : listeners) {
            listener.audioEventReceived(event);
        }
    }

    /**
     * Empty here; startPreRoll and stopPreRoll call mute and unMute around an ad when the stream
     * keeps running.
     */
    public void mute() {
    }

    public void unMute() {
    }

    /**
     * Pauses through pauseResumeStreaming when output turns noisy while playback is running and
     * not paused; exceptions from that call are ignored, so onReceive returns normally.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (!paused && isPlaying()) {
                    try {
                        pauseResumeStreaming();
                    } catch (Exception ex) {
                    }
                }
            }
        }

    }

    public void setPlaybackSpeed(float playbackSpeed) {}

}
