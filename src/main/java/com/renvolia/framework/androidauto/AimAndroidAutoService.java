/*
 * Runs a media browser service that lets a car head unit browse content and control the live
 * stream and on-demand player owned by the shared application object. onGetRoot checks the caller
 * and starts the app cold or warm. onLoadChildren either answers at once from the subclass's
 * getChildren or detaches the result and keeps it until appInitialised replays it. onBind installs
 * session callbacks that route play, pause, stop and skip requests into handlers that drive the
 * application. Those handlers then republish metadata and playback state through
 * MediaSessionHandler, sharing mState, the now playing queue and the current queue index. An audio
 * focus listener mutes, stops or resumes playback as focus changes.
 */
package com.renvolia.framework.androidauto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.util.Pair;

import com.renvolia.framework.androidauto.tts.TextToSpeechManager;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.OnDemandServiceListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.player.StreamingServiceListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply the browse tree, the now playing text and images, custom actions and
 * play-by-id. LIVE and OD are the item types taken by handlePlayLiveRequest and
 * handlePlayODRequest; this class only checks them for null.
 */
@TargetApi(21)
public abstract class AimAndroidAutoService<LIVE, OD> extends MediaBrowserServiceCompat implements Observer, OnDemandServiceListener, StreamingServiceListener, MainApplication.FrameworkInitialisedListener {
    /**
     * Shared application singleton, fetched in onCreate and again in onGetRoot. Most methods
     * dereference it without a null check.
     */
    private MainApplication app;
    /**
     * PlaybackStateCompat STATE_ value published by updatePlaybackState. It is set by setState,
     * the request handlers and the focus listener. It starts at 0, which is STATE_NONE.
     */
    private int mState;
    protected int configResId;
    protected String configUrl;
    /**
     * Last browse request that could not be answered yet, kept together with pendingParentId until
     * executePendingOperations replays it.
     */
    private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> pendingResult;
    private String pendingParentId;
    /**
     * Saved with clientUid so that onUnbind can run the same package check again before stopping
     * playback.
     */
    private String clientPackageName;
    /**
     * True until the first onAppStart call, which clears it; its old value is passed in as a
     * parameter.
     */
    protected boolean firstRun = true;
    private int clientUid;
    /**
     * Lookup of content metadata by media id, read only by getCurrentContentMetaData; while null,
     * every lookup returns null.
     */
    protected HashMap<String, MediaMetadataCompat> mCurrentList;
    /**
     * Index into nowPlayingQueue's list. The skip methods move it, updatePlaybackState and
     * getCurrentMetadata read the item at it, and getAvailableActions uses it to decide the skip
     * actions.
     */
    protected int mCurrentIndexOnQueue;
    protected QueueHelper.QueueWrapper nowPlayingQueue = new QueueHelper.QueueWrapper();
    private WifiManager.WifiLock mWifiLock;
    public boolean haveAudioFocus = false;
    /**
     * True between onBind and onUnbind.
     */
    protected boolean bound;
    /**
     * Created on each onGetRoot call. It stays null if no root was ever requested, and in that
     * case onUnbind skips stopping playback.
     */
    private PackageValidator packageValidator;
    public final static String ANDROID_AUTO_PACKAGE_NAME = "com.google.android.projection.gearhead";

    protected AudioManager am;

    /**
     * Set once onGetRoot accepts a caller; onDestroy stops playback and releases resources only
     * while this is true.
     */
    private boolean androidAutoConnected;
    private Handler showProgressUpdateHandler;

    // Flag to indicate changes to the steaming service
    // true from AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
    // Unmute on regaining focus
    boolean playbackWasMutedOnFocusChange;
    // true from AUDIOFOCUS_LOSS_TRANSIENT or AUDIOFOCUS_LOSS
    // Resume playback on regaining focus
    boolean playbackWasStoppedOnFocusChange;

    /**
     * COLD is chosen when, at onGetRoot time, neither the app nor the framework is initialised or
     * initialising; WARM covers every other case.
     */
    enum StartType {
        WARM, COLD
    }

    /**
     * Listener callback for app.initFramework(this) in initialiseFramework. Only
     * STATUS_INITIALISED goes on to initialiseApp; any other status leaves a detached browse
     * result waiting.
     */
    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus status, Object params) {
        Log.d("Android Auto : onFrameworkInitialised " + status);
        switch (status) {
            case STATUS_INITIALISED:
                Log.d("FRAMEWORK_INITIALISED");
                initialiseApp();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the wifi lock, the audio manager and text to speech
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Android Auto : onCreate");
        app = MainApplication.getInstance();
        // Returning here skips the wifi lock, the audio manager, the initial playback state and
        // the text to speech setup, so those stay unset.
        if (app == null) {
            return;
        }
        WifiManager wifiManager = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        if (wifiManager != null) {
            // The lock is only created here, never acquired; relaxResources releases it only when
            // it is held.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MusicDemo_lock");
        }
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Bundle extras = new Bundle();
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);

        // Publishes the initial mState, which is still STATE_NONE, so the session has a state
        // before any client browses.
        updatePlaybackState(null);

        // getLocale is passed in so that a subclass override of the locale applies from the first
        // utterance; the listener only logs the init status.
        TextToSpeechManager.getInstance().init(app, new TextToSpeechManager.TextToSpeechManagerInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("TTS init status: " + status);
            }
        }, getLocale());
    }

    /**
     * This method allows you to control which caller can connect to this service. It is called every time a client requests to establish a connection
     */
    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Runs on every client connection; the saved package name and uid are overwritten each
        // time.
        Log.d("Android Auto : onGetRoot(clientPackageName: " + clientPackageName + " ,clientUid: " + clientUid + ", Bundle rootHints)");
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you need to check the origin:
        this.clientPackageName = clientPackageName;
        this.clientUid = clientUid;
        packageValidator = new PackageValidator(this);
        // A null root refuses the connection, and the framework then makes no browse calls for
        // that client.
        if (!packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null. No further calls will be made to other media browsing methods.
            Log.w("OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return null;
        }
        app = MainApplication.getInstance();
        // If the activity has already started the framework (initialised or still initialising),
        // this counts as a warm start and onAppStart does nothing beyond its first-run work.
        // Otherwise a cold start begins initialisation.
        if (isAppInitialised() || app.frameworkInitialised || app.frameworkInitialising) {
            onAppStart(StartType.WARM, firstRun);
        } else {
            onAppStart(StartType.COLD, firstRun);
            // Already cleared inside onAppStart; this assignment repeats that for the cold branch.
            firstRun = false;
        }
        androidAutoConnected = true;
        // The root id is the parentId the client passes to its first onLoadChildren call.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * Called from onGetRoot. A cold start initialises the framework or the app, a warm start on the first run stops the player
     * and re-initialises the app layer.
     */
    public void onAppStart(StartType startType, Boolean firstRun) {
        // The firstRun parameter shadows the field. Clearing the field below therefore leaves the
        // caller's value in place for the WARM branch.
        Log.d("Android Auto : onAppStart(" + startType + "," + firstRun + ")");
        this.firstRun = false;
        switch (startType) {
            case COLD:
                // ToDo: if the app has not been initialised, ensure that the activity is created and bound to this service
                if (!app.frameworkInitialised && !app.frameworkInitialising) {
                    initialiseFramework();
                } else {
                    initialiseApp();
                }
                break;
            case WARM:
                // Only the first warm start stops both players and calls appInitialised, so that
                // the car session begins stopped and any detached browse result gets answered;
                // later warm starts change nothing.
                if (firstRun) {
                    // Stop the player
                    app.stopStreaming();
                    app.stopOnDemand();
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    // Update the app layer UI
                    appInitialised();
                }
                break;
        }
    }

    /**
     * Load the queue before any translations occur, so that the library view contains the latest play data
     */
    protected void preLoadQueue(ArrayList<MediaSessionCompat.QueueItem> playingQueue, String mediaId) {
        Log.d("Android Auto : preLoadQueue " + mediaId);
        // appInitialised calls this with two nulls, which clears the queue and its name.
        nowPlayingQueue.setPlayingQueue(playingQueue);
        nowPlayingQueue.setMediaId(mediaId);
    }

    protected void initialiseFramework() {
        Log.d("Android Auto : initialiseFramework");
        // The config location must be set before initFramework reads it; this service is passed as
        // the listener for onFrameworkInitialised.
        app.setConfigLocation(configUrl, configResId);
        app.initFramework(this);
    }

    /**
     * Called on a cold start once the framework exists, or from onFrameworkInitialised when the
     * framework reports STATUS_INITIALISED.
     */
    protected abstract void initialiseApp();

    /**
     * This method provides the logic when users subscribe, or browse, to the content hierarchy. Users need to check the parentId to know which
     * subtree the client is requesting and send back a proper list of media items. If the app is not initialised yet, the result is detached
     * and sent once initialisation completes.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d("Android Auto : onLoadChildren(" + parentId + ")");
        // The request is stored even when it is answered at once, so a later
        // executePendingOperations can find it.
        pendingParentId = parentId;
        pendingResult = result;
        if (isAppInitialised()) {
            loadDirectory(pendingParentId, pendingResult);
        } else {
            // Declare that you want send the result of this call in a different thread.
            result.detach();
        }
    }

    public abstract boolean isAppInitialised();

    /**
     * A pair whose first value is true means the list is not ready, so the result is kept and
     * detached; false means the second value is sent; a null pair sends an empty list.
     */
    protected abstract Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentId);

    private void loadDirectory(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d("Android Auto : loadDirectory(" + parentId + ")");
        Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children = getChildren(parentId);
        if (children != null) {
            if (children.first) {
                pendingParentId = parentId;
                pendingResult = result;
                try {
                    // detach throws IllegalStateException if the result was already detached, as
                    // happens when onLoadChildren detached it and executePendingOperations replays
                    // it. The catch keeps the stored request so it can be answered later.
                    result.detach();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Log.d("SEND_RESULT");
                    // sendResult throws IllegalStateException if this result was already sent. In
                    // that case onPageView below is skipped, so a page view is recorded only after
                    // a successful delivery.
                    result.sendResult(children.second);
                    /** Send the page view to analytics **/
                    onPageView(parentId);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // A null pair from getChildren still answers the client, with an empty list, so
                // the request is not left hanging.
                ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
                children = new Pair<Boolean, List<MediaBrowserCompat.MediaItem>>(false, mediaItems);
                Log.d("SEND_RESULT");
                result.sendResult(children.second);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onPageView(String pageTitle) {
        // Analytics are optional: with no app or no analytics object the page view is dropped.
        if (app != null && app.analytics != null) {
            app.analytics.sendAnalyticsPageView(pageTitle, null);
        }
    }

    /**
     * Called when everything is configured
     */
    protected void appInitialised() {
        Log.d("Android Auto : appInitialised");
        // Pending browse requests are answered first, before the queue is cleared and the state
        // reset below.
        executePendingOperations();
        MainApplication.getInstance().setAndroidAutoEnabled(true);
        mState = PlaybackStateCompat.STATE_STOPPED;
        // Clears the queue. getCurrentMetadata may then return null, and updateMetadata ignores a
        // null, which leaves the session's previous metadata in place.
        preLoadQueue(null, null);
        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * Perform any operations that were blocked until the app was initialised
     */
    protected void executePendingOperations() {
        Log.d("Android Auto : executePendingOperations()");
        // Only pendingResult is cleared, before loading, so a list that is still not ready stores
        // it again. pendingParentId stays set, so a later call does nothing until a new result is
        // stored.
        if (pendingParentId != null && pendingResult != null) {
            Log.d("executePendingOperations: parentId: " + pendingParentId);
            Result<List<MediaBrowserCompat.MediaItem>> result = pendingResult;
            pendingResult = null;
            loadDirectory(pendingParentId, result);
        }
    }

    /**
     * The buffer percentage changed on the player
     */
    @Override
    public void setBufferPercent(int bufferPercent) {
        Log.d("Android Auto : setBufferPercent " + bufferPercent);
    }

    /**
     * The progress percentage changed on the player
     */
    @Override
    public void setProgressPercent(int percent) {
        Log.d("Android Auto : setProgressPercent " + percent);
    }

    /**
     * The position in the playlist (skins use this callback)
     */
    @Override
    public void setPlaylistIdx(int playerIdx) {
        Log.d("Android Auto : setPlaylistId " + playerIdx);
    }

    /**
     * Sets the player's current state
     */
    @Override
    public void setState(StreamingApplication.PlayerState state) {
        Log.d("Android Auto : setState " + state);
        // Maps player states onto session states; after the switch, metadata and playback state
        // are always republished.
        switch (state) {
            case BUFFERING:
                mState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PAUSED:
                mState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case STOPPED:
                mState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case PLAYING:
                mState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case ERROR:
                // If playing a live session
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;
            default:
                if (app.currentOnDemand == null) {
                    mState = PlaybackStateCompat.STATE_STOPPED;
                } else {
                    mState = PlaybackStateCompat.STATE_PAUSED;
                }
                break;
        }
        updateMetadata(getCurrentMetadata());
        updatePlaybackState(null);
    }

    /**
     * Update the playback state
     *
     * @param error error message, or null; a non-null value puts the session into the error state
     */
    protected void updatePlaybackState(String error) {
        Log.d("Android Auto : updatePlaybackState, setting session playback state to " + mState);
        long position;
        // Only on-demand playback has a position; a live stream reports PLAYBACK_POSITION_UNKNOWN.
        if (app.currentOnDemand != null) {
            position = app.getOnDemandPosition();
        } else {
            position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // A non-null error overwrites mState, so later calls keep publishing STATE_ERROR until a
        // handler or setState sets another state.
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            mState = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed 1 and the elapsedRealtime timestamp let clients extrapolate the position while
        // playing.
        stateBuilder.setState(mState, position, 1, SystemClock.elapsedRealtime());
        stateBuilder.setBufferedPosition(6000);
        // Set the activeQueueItemId if the current index is valid.
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        // The active queue item id is set only when the current index points at a playable queue
        // entry.
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            MediaSessionCompat.QueueItem item = queue.get(mCurrentIndexOnQueue);
            stateBuilder.setActiveQueueItemId(item.getQueueId());
        }
        stateBuilder.setActions(getAvailableActions());
        // Subclass actions are added after the standard actions, on the same builder.
        addCustomActions(stateBuilder);
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setPlaybackState(stateBuilder.build());
    }

    protected long getAvailableActions() {
        Log.d("Android Auto : getAvailableActions");
        // ACTION_PLAY is replaced, not ORed, while playing or buffering. Example: live, playing,
        // queue of 3, index 1 gives STOP | FAST_FORWARD | REWIND | PLAY_FROM_MEDIA_ID |
        // PLAY_FROM_SEARCH | SKIP_TO_PREVIOUS | SKIP_TO_NEXT.
        long actions = PlaybackStateCompat.ACTION_PLAY;
        if (app.currentOnDemand == null) {
            // Live streams are stopped rather than paused
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
                actions = PlaybackStateCompat.ACTION_STOP;
            }
            actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
            actions |= PlaybackStateCompat.ACTION_REWIND;
        } else {
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_BUFFERING) {
                actions = PlaybackStateCompat.ACTION_PAUSE;
            }
        }
        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            // Index 0 offers no previous and the last index offers no next. On an empty or null
            // queue, neither skip action is added.
            if (mCurrentIndexOnQueue > 0) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
            if (mCurrentIndexOnQueue < queue.size() - 1) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
        }
        return actions;
    }

    /**
     * Builds the now playing metadata for the current queue item, falling back to the item's own title and
     * album art when the now playing values are missing
     */
    protected MediaMetadataCompat getCurrentMetadata() {
        Log.d("Android Auto : getCurrentMetadata");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        // An unplayable index still republishes the playback state before null is returned.
        if (!QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            Log.e("Can't retrieve current metadata.");
            updatePlaybackState(null);
            return null;
        }
        String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
        if (mediaId == null) {
            return null;
        }
        MediaMetadataCompat track = getCurrentContentMetaData(mediaId);
        if (track == null) {
            return null;
        }
        String trackId = track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // Entries in mCurrentList must be stored under their own METADATA_KEY_MEDIA_ID; a mismatch
        // throws instead of returning metadata for the wrong item.
        if (!mediaId.equals(trackId)) {
            throw new IllegalStateException("track ID (" + trackId + ") should match mediaId (" + mediaId + ")");
        }
        String title = null;
        String subtitle = null;
        long duration;
        String imageUrl;
        // Live playback takes its text and image from the now playing hooks with an unknown
        // duration, while on-demand playback uses the OD hooks and the player's duration.
        if (app.currentOnDemand == null) {
            Pair<String, String> nowPlayingText = getNowPlayingText();
            if (nowPlayingText != null) {
                title = nowPlayingText.first;
                subtitle = nowPlayingText.second;
            }
            duration = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
            imageUrl = getNowPlayingImage();
        } else {
            Pair<String, String> nowPlaying = getODNowPlaying();
            if (nowPlaying != null) {
                title = nowPlaying.first;
                subtitle = nowPlaying.second;
            }
            duration = getODDuration();
            imageUrl = getODNowPlayingImage();
        }
        // If the hook gives no image or title, the content metadata supplies it; the subtitle has
        // no fallback and may be null.
        if (imageUrl == null) {
            imageUrl = track.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }
        if (title == null) {
            title = track.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        }
        return MetaDataHelper.createNowPlayingMediaMetaData(trackId, subtitle, duration, imageUrl, title);
    }

    protected MediaMetadataCompat getCurrentContentMetaData(String mediaId) {
        Log.d("Android Auto : getCurrentContentMetaData " + mediaId);
        // A null id or a null mCurrentList both give null, which callers treat as no metadata.
        if (mediaId == null) {
            return null;
        }
        if (mCurrentList != null) {
            return mCurrentList.get(mediaId);
        } else {
            return null;
        }
    }

    /**
     * Sets an error as to why playback has stopped
     */
    @Override
    public void setError(String error) {
        Log.d("Android Auto : setError " + error);
    }

    @Override
    public void update(Observable observable, Object object) {
        Log.d("Android Auto : update");
    }

    @Override
    public void setTimeToFillBuffer(long timeTaken) {
        Log.d("Android Auto : setTimeToFillBuffer");
    }

    /**
     * Set the track title and album image
     */
    @Override
    public void setMetadata(String metaData) {
        Log.d("Android Auto : setMetaData " + metaData);
    }

    protected void handlePlayPauseRequest() {
        Log.d("Android Auto : handlePlayPauseRequest");
        // If something is audibly playing, it is paused or stopped; if an on-demand item is
        // paused, it is resumed; in every other case playback starts from the queue.
        if (app.isPlaying() || (app.isOnDemandPlaying() && !app.isOnDemandPaused())) {
            handlePauseResumeRequest();
        } else {
            if (app.currentOnDemand != null && app.isOnDemandPaused()) {
                handlePauseResumeRequest();
            } else {
                playRequestFromQueue();
            }
        }
    }

    protected void handlePauseResumeRequest() {
        Log.d("Android Auto : handlePauseResumeRequest");
        if (app.currentOnDemand != null) {
            // The new state is worked out from the state before the toggle: an on-demand item that
            // is playing becomes PAUSED, and any other becomes PLAYING.
            int newState = app.isOnDemandPlaying() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
            mState = newState;
            app.pauseResumeOnDemand();
        } else {
            // Live playback has no pause: it is stopped, and the listeners and wifi lock are
            // handed back.
            app.stopStreaming();
            relaxResources();
            mState = PlaybackStateCompat.STATE_STOPPED;
        }
        updatePlaybackState(null);
    }

    /**
     * Handle a request to stop music
     */
    private void handleStopRequest() {
        Log.d("Android Auto : handleStopRequest");
        if (app.currentOnDemand != null) {
            app.stopOnDemand();
        } else {
            app.stopStreaming();
        }
        // Clearing the current on-demand item makes every later decision treat the session as
        // live.
        app.currentOnDemand = null;
        mState = PlaybackStateCompat.STATE_STOPPED;
        relaxResources();
        updatePlaybackState(null);
    }

    /**
     * Play the queue if an on demand item was requested and the on demand service is available
     */
    protected void handlePlayODRequest(OD item) {
        Log.d("Android Auto : handlePlayODRequest");
        // The item is only checked for null; what actually plays is decided by
        // playRequestFromQueue from app.currentOnDemand.
        if (item != null && app.onDemandServiceBinder != null) {
            playRequestFromQueue();
        }
    }

    protected void handlePlayLiveRequest(LIVE item) {
        Log.d("Android Auto : handlePlayLiveRequest");
        if (item != null && app.streamingServiceBinder != null) {
            playRequestFromQueue();
        }
    }

    /**
     * Start offset for on-demand playback; 0 plays from the beginning, and subclasses can override
     * it.
     */
    protected int getOnDemandStartPosition(OnDemandItem odItem) {
        return 0;
    }

    private long getODDuration() {
        Log.d("Android Auto : getODDuration");
        if (app.currentOnDemand != null) {
            return app.getOnDemandDuration();
        } else {
            return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        }
    }

    protected abstract String getODNowPlayingImage();

    protected abstract Pair<String, String> getODNowPlaying();

    protected abstract String getNowPlayingImage();

    protected abstract Pair<String, String> getNowPlayingText();

    protected void playRequestFromQueue() {
        Log.d("Android Auto : playRequestFromQueue");
        // Does nothing only when live is current and already playing, so a repeated play on a live
        // stream does not restart it.
        if (app.currentOnDemand != null || !app.isPlaying()) {
            app.stopStreaming();
            app.stopOnDemand();
            // The result of the focus request is not checked; playback starts either way, and
            // focus changes arrive at focusChangeListener.
            am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (app.currentOnDemand != null) {
                if (app.isOnDemandStopped()) {
                    app.startOnDemand(getOnDemandStartPosition(app.currentOnDemand));
                } else {
                    app.pauseResumeOnDemand();
                }
            } else {
                if (!app.isPlaying()) {
                    app.startStreaming();
                }
            }
            // Reported as buffering until the player calls setState with its real state.
            mState = PlaybackStateCompat.STATE_BUFFERING;
            // Routes both player services' callbacks to this service; relaxResources undoes this
            // by clearing the on-demand listener and giving the streaming listener back to the
            // app.
            app.setOnDemandServiceListener(AimAndroidAutoService.this);
            if (app.streamingServiceBinder != null) {
                app.streamingServiceBinder.setListener(this);
            }
            updateMetadata(getCurrentMetadata());
            updatePlaybackState(null);
        }
    }

    protected void relaxResources() {
        // ToDo: relax any resources
        Log.d("Android Auto : relax resources");
        // Only a held lock is released.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        app.setOnDemandServiceListener(null);
        if (app.streamingServiceBinder != null) {
            app.streamingServiceBinder.setListener(app);
        }
    }

    protected void updateMetadata(MediaMetadataCompat currentMetadata) {
        Log.d("Android Auto : updateMediaMetaData");
        // A null leaves the session's last metadata unchanged.
        if (currentMetadata == null) {
            return;
        }
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMetadata(currentMetadata);
    }

    /**
     * Installed as the session callback in onBind and replaced in onUnbind. Each method forwards
     * to an overridable method of the service.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            skipToItemInQueue(queueId);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("Android Auto : playFromMediaId mediaId: " + mediaId + "  extras= " + extras);
            // A paused state is reset to stopped, so the new item is not reported as a paused one
            // while the subclass starts it.
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mState = PlaybackStateCompat.STATE_STOPPED;
            }
            playFromMediaId(mediaId, extras);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            customAction(action, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            search(query, extras);
        }
    }

    protected abstract void playFromMediaId(String mediaId, Bundle extras);

    protected void play() {
        Log.d("Android Auto : play");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        // Starts only with a non-empty queue and nothing audibly playing; a paused on-demand item
        // counts as not playing.
        if (queue != null && !queue.isEmpty() && !app.isPlaying() && (!app.isOnDemandPlaying() || app.isOnDemandPaused())) {
            handlePlayPauseRequest();
        }
    }

    /**
     * Receives the two halves of a queue item's media id split at the bar, together with the
     * queue.
     */
    protected abstract void playRequestFromQueue(String parentId, QueueHelper.QueueWrapper theQueue, String mediaId);

    protected void skipToItemInQueue(long queueId) {
        Log.d("Android Auto : skipToItemInQueue " + queueId);
        // ToDo: get the valid MediaMetadataCompat list
        if (mState == PlaybackStateCompat.STATE_PAUSED) {
            mState = PlaybackStateCompat.STATE_STOPPED;
        }
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            // An id that is not found falls back to the first queue item.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, queueId);
            if (mCurrentIndexOnQueue < 0) {
                // The requested queue item was not found so play from the start
                mCurrentIndexOnQueue = 0;
            }
            String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
            if (mediaId != null) {
                // Example: "x|y" calls playRequestFromQueue("x", queue, "y"). An id with no bar,
                // or with more than one, is skipped silently, and so is "x|", because split drops
                // the trailing empty string.
                String[] items = mediaId.split("\\|");
                if (items.length == 2) {
                    playRequestFromQueue(items[0], nowPlayingQueue, items[1]);
                }
            }
        }
    }

    protected void pause() {
        Log.d("Android Auto : pause");
        // A pause goes through handlePlayPauseRequest, so a live stream is stopped while an
        // on-demand item is paused.
        if (app.isPlaying() || app.isOnDemandPlaying()) {
            handlePlayPauseRequest();
        }
    }

    protected void stop() {
        handleStopRequest();
    }

    protected void skipToNext() {
        Log.d("Android Auto : skipToNext");
        // Wraps around: with 3 items, index 2 becomes 3 and then 0. The state is set to stopped
        // before the subclass plays the next item.
        mCurrentIndexOnQueue++;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && mCurrentIndexOnQueue >= queue.size()) { // ToDo: make this a setting
            mCurrentIndexOnQueue = 0;
        }
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (!queue.isEmpty()) {
                String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
                if (mediaId != null) {
                    String[] items = mediaId.split("\\|");
                    if (items.length == 2) {
                        playRequestFromQueue(items[0], nowPlayingQueue, items[1]);
                    }
                }
            }
        } else {
            // An index that cannot be played ends the session with a full stop instead of a skip.
            Log.e("skipToNext: cannot skip to next. next Index=" + mCurrentIndexOnQueue + " queue length=" + (queue == null ? "null" : queue.size()));
            handleStopRequest();
        }
    }

    protected void skipToPrevious() {
        Log.d("Android Auto : skipToPrevious");
        // Clamps instead of wrapping: index 0 becomes -1 and then 0, so the first item is played
        // again.
        mCurrentIndexOnQueue--;
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && mCurrentIndexOnQueue < 0) { // ToDo: make this a setting
            mCurrentIndexOnQueue = 0;
        }
        if (QueueHelper.isIndexPlayable(mCurrentIndexOnQueue, queue)) {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (!queue.isEmpty()) {
                String mediaId = queue.get(mCurrentIndexOnQueue).getDescription().getMediaId();
                if (mediaId != null) {
                    String[] items = mediaId.split("\\|");
                    if (items.length == 2) {
                        playRequestFromQueue(items[0], nowPlayingQueue, items[1]);
                    }
                }
            }
        } else {
            Log.e("skipToPrevious: cannot skip to previous. previous Index=" + mCurrentIndexOnQueue + " queue length=" + (queue == null ? "null" : queue.size()));
            handleStopRequest();
        }
    }

    protected void customAction(String action, Bundle extras) {
        Log.d("Android Auto : customAction " + action);
    }

    /**
     * Handle a request to play music from a search query.
     */
    protected void search(final String query, final Bundle extras) {
        // ToDo: launch a search
        String playSearchText = "No results found for " + query;
        speak(playSearchText);
    }

    protected void speak(final String text) {
        Log.d("Android Auto : speak " + text);
        if (text == null) {
            return;
        }
        // Mute audio
        app.mute();
        TextToSpeechManager.getInstance().speak(text, new TextToSpeechManager.TextToSpeechManagerProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                // Unmute
                app.unMute();
            }

            @Override
            public void onDone(String utteranceId) {
                // Unmute
                app.unMute();
            }
        }, getLocale());
    }

    /**
     * Allow apps to override the default locale for TTS
     */
    protected Locale getLocale() {
        Log.d("Android Auto : getLocale");
        return Locale.getDefault();
    }

    protected void startPlayingQueue(String topic) {
        Log.d("Android Auto : startPlayingQueue");
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        if (queue != null && !queue.isEmpty()) {
            // A queue of fewer than 2 items is published as null, so the client shows no queue
            // list for a single item.
            MediaSessionHandler.getInstance(MainApplication.getInstance()).setQueue(queue.size() < 2 ? null : queue);
            String mediaId = MediaIDHelper.extractMusicIDFromMediaID(topic);
            String tag = MediaIDHelper.extractMusicTypeFromMediaID(topic);
            // Looks up the index using the same "id|type" form that the skip methods split, then
            // passes the two parts in that order to the subclass.
            mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(queue, mediaId + "|" + tag);
            playRequestFromQueue(mediaId, nowPlayingQueue, tag);
        }
    }

    /**
     * Replaces the list and its name but leaves mCurrentIndexOnQueue as it was.
     */
    protected void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue, String queue_name) {
        Log.d("Android Auto : setQueue");
        nowPlayingQueue.setPlayingQueue(queue);
        nowPlayingQueue.setMediaId(queue_name);
    }

    public abstract void addCustomActions(PlaybackStateCompat.Builder playBackStateBuilder);

    @Override
    public void onDestroy() {
        Log.d("Android Auto : onDestroy");
        super.onDestroy();
        // Only a session that onGetRoot accepted stops playback and releases resources.
        if (androidAutoConnected) {
            if (app.isPlaying()) {
                app.stopStreaming();
            }
            if (app.isOnDemandPlaying()) {
                app.stopOnDemand();
            }
            relaxResources();
        }
        androidAutoConnected = false;
    }

    /**
     * Check if the now playing queue is empty
     */
    protected boolean isSessionQueueEmpty() {
        Log.d("Android Auto : isSessionQueueEmpty");
        // Checks the queue published to the session, not nowPlayingQueue, so a one-item queue,
        // published as null, counts as empty.
        MediaControllerCompat controllerCompat = MediaSessionHandler
                .getInstance(MainApplication.getInstance()).getController();
        if (controllerCompat == null) {
            return true;
        }
        List<MediaSessionCompat.QueueItem> queue = controllerCompat.getQueue();
        return queue == null || queue.size() == 0;
    }

    /**
     * Bind to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Android Auto : onBind");
        // The binder and cast services stop handling focus and remote controls while bound,
        // because the session callbacks below take over; onUnbind restores every flag.
        bound = true;
        // Disable the remote controls, we will use mediasession callbacks
        StreamingServiceBinder.remoteControlRefreshEnabled = false;
        StreamingServiceBinder.focusHandlingEnabled = false;
        OnDemandServiceBinder.focusHandlingEnabled = false;
        OnDemandServiceBinder.remoteControlRefreshEnabled = false;
        AimChromecastService.remoteControlRefreshEnabled = false;
        AimChromecastService.focusHandlingEnabled = false;
        // Set the token
        setSessionToken(MediaSessionHandler.getInstance(MainApplication.getInstance()).getSessionToken());
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(new MediaSessionCallback());
        return super.onBind(intent);
    }

    /**
     * Unbind from this service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Android Auto : unBind");
        // Playback is stopped only if a root was requested and the saved caller still passes the
        // check.
        if (packageValidator != null && packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            stop();
        }
        // Enable the remote controls
        StreamingServiceBinder.remoteControlRefreshEnabled = true;
        StreamingServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.focusHandlingEnabled = true;
        OnDemandServiceBinder.remoteControlRefreshEnabled = true;
        AimChromecastService.remoteControlRefreshEnabled = true;
        AimChromecastService.focusHandlingEnabled = true;
        // MediaSessionHandler becomes its own callback again.
        MediaSessionHandler.getInstance(MainApplication.getInstance()).setMediaSessionCallback(MediaSessionHandler.getInstance(MainApplication.getInstance()));
        if (am != null) {
            // Gives up the focus requested in playRequestFromQueue.
            am.abandonAudioFocus(focusChangeListener);
        }
        MainApplication.getInstance().setAndroidAutoEnabled(false);
        bound = false;
        return super.onUnbind(intent);
    }

    /**
     * When the task is removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("Android Auto : onTaskRemoved");
        if (app != null) {
            // The next onGetRoot then takes a cold start unless the framework is initialising or
            // the app reports itself initialised.
            app.frameworkInitialised = false;
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ducking is handled by muting, and a loss by stopping; two flags record which happened so
     * that the next gain can undo it.
     */
    protected AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Time of the last focus gain in milliseconds; 0 means a following loss is never ignored.
        long lastFocusGainMS = 0;

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("Android Auto : onAudioFocusChange " + focusChange);
            switch (focusChange) {
                // gained focus
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (app.isPlaying() || app.isOnDemandPlaying()) {
                        mState = PlaybackStateCompat.STATE_PLAYING;
                    }
                    // If both flags are set, muting wins: the player is unmuted and not restarted.
                    // Both flags are cleared after any gain.
                    if (playbackWasMutedOnFocusChange) {
                        app.unMute();
                    } else if (playbackWasStoppedOnFocusChange) {
                        if (app.currentOnDemand != null) {
                            app.pauseResumeOnDemand();
                        } else {
                            app.startStreaming();
                        }
                    }
                    playbackWasStoppedOnFocusChange = false;
                    playbackWasMutedOnFocusChange = false;
                    lastFocusGainMS = System.currentTimeMillis();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Ignore a loss that follows a gain within a second
                    if ((System.currentTimeMillis() - lastFocusGainMS) > 1000) {
                        app.stopStreaming();
                        // Pause the OD if playing
                        if (app.isOnDemandPlaying() && !app.isOnDemandPaused() && !app.isOnDemandStopped() && app.currentOnDemand != null) {
                            app.pauseResumeOnDemand();
                        }
                        mState = PlaybackStateCompat.STATE_STOPPED;
                        playbackWasStoppedOnFocusChange = true;
                        lastFocusGainMS = 0;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Mutes instead of lowering the volume, and reports stopped until focus
                    // returns.
                    app.mute();
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    playbackWasMutedOnFocusChange = true;
                    lastFocusGainMS = 0;
                    break;
                default:
                    break;
            }
            // Every focus change republishes the state, including changes the switch ignores.
            updatePlaybackState(null);
        }
    };
}
