/*
 * Bridges the Cast framework to the player's chromecast API. A lazily created singleton registers
 * itself as a session listener, follows the current CastSession and its RemoteMediaClient, and
 * turns remote status updates into player states, notification refreshes and AudioEvents for
 * registered listeners. initialise must run first, since it sets the context, CastContext,
 * MediaRouter and route selector and starts and binds the background service; before that most
 * methods return early or report defaults. cast either puts a pre-roll item in a playlist of its
 * own, resolves .pls/.m3u/audio/x-scpls playlists to a stream URL on a worker thread, or loads the
 * media directly. Remote commands are sent on the main looper, getters called from other threads
 * post their read there and spin until it finishes, and route and session events go out to
 * Observers as ConnectionState values.
 */
package com.renvolia.framework.chromecast.V3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.chromecast.ChromecastOnDemandListener;
import com.renvolia.framework.chromecast.GetStreamingUrl;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.ThreadUtils;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Receives CastSession lifecycle callbacks through SessionManagerListener, and those callbacks
 * drive the connected flag, the current session and the remote client used by every playback
 * command.
 */
public class AimChromecastV3 extends AimChromecast implements SessionManagerListener<CastSession>, AimChromecastService.AimChromecastServiceInterface, AimChromecastType {

    // static instance of chromecast
    private static AimChromecastV3 instance;

    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private CastContext castContext;
    private CastSession castSession;
    private boolean routeAvailable;
    private boolean connected;
    /**
     * Each blocking query (position, duration, playing, paused) has its own main-looper handler,
     * so waits of different kinds never share a finished flag.
     */
    private V3Handler onDemandPositionHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler onDemandDurationHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler isPlayingHandler = new V3Handler(Looper.getMainLooper());
    private V3Handler isPausedHandler = new V3Handler(Looper.getMainLooper());

    /**
     * The next four fields are caches written on the main thread by the update methods. A caller
     * on another thread reads them once its spin-wait ends.
     */
    private long streamDuration;
    private long streamPosition;
    private boolean isPlaying;
    private boolean isPaused;

    /**
     * Taken from the current session by setRemoteClient, which replaces it on each connect or
     * resume. Null until a session has been seen.
     */
    private RemoteMediaClient remoteMediaClient;

    /**
     * Runs on every remote status update. It refreshes the cached duration and position, then
     * passes the raw player state integer to the inherited updatePlayerStatus(int) overload. With
     * no client it does nothing.
     */
    @Override
    protected void updatePlayerStatus() {

        if (remoteMediaClient == null) return;

        streamDuration = remoteMediaClient.getStreamDuration();
        streamPosition = remoteMediaClient.getApproximateStreamPosition();

        final int playerState = remoteMediaClient.getPlayerState();
        updatePlayerStatus(playerState);
    }

    /**
     * Publishes a state change. The notification is refreshed first, then the state goes to the
     * live listener only while live and to the on-demand listener only while not live. After that
     * each registered AudioEventListener gets its own AudioEvent tagged LIVE or ON_DEMAND. A null
     * state is ignored entirely.
     */
    @Override
    public void updateAndPostState(StreamingApplication.PlayerState state, String msg, Bundle extra) {

        if (state == null) return;

        Log.d("Player state updated : " + state.name());

        updateNotification();

        if (listener != null && isLive()) {
            listener.setState(state);
        }

        if (odListener != null && !isLive()) {
            odListener.setState(state);
        }

        // With no registered listeners only the notification and the live or on-demand listener
        // are updated.
        if (Utils.isEmpty(listeners)) return;

        for (final AudioEventListener l : listeners) {
            l.audioEventReceived(new AudioEvent(this, state, isLive() ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, extra));
        }
    }

    /**
     * Returns 0 when no remote client has been obtained yet; otherwise returns the receiver's idle
     * reason as the client reports it.
     */
    @Override
    protected int getIdleReason() {

        if (remoteMediaClient == null) {
            return 0;
        }

        return remoteMediaClient.getIdleReason();
    }

    /**
     * Instance of AimChromecast
     *
     * @return
     */
    public static AimChromecastV3 getInstance() {
        // The first call constructs the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new AimChromecastV3();
        }
        return instance;
    }

    /**
     * Method to retrieve the current initialised state
     *
     * @return
     */
    @Override
    public boolean isInitialised() {
        return super.isInitialised();
    }

    /**
     * Sets up casting for the given listener. A null listener returns before any field is touched,
     * so initialised keeps its earlier value.
     */
    @Override
    public void initialise(AudioServiceListener L, String receiverId, Class cls) {

        if (L == null) {
            return;
        }

        // Opens the on-demand info database before anything else, so later on-demand lookups
        // through infoManager have it ready.
        infoManager = OnDemandInfoManager.getInstance(L.getContext());
        infoManager.openDb();

        notificationBuilder = new AimPlayerNotification.Builder();

        // set the listener
        listener = L;
        context = L.getContext();

        // setup and connect chromecast
        castContext = CastContext.getSharedInstance(context);
        // A session already running when initialise is called is adopted at once, so
        // remoteMediaClient is usable before any new session callback arrives.
        castSession = castContext.getSessionManager().getCurrentCastSession();
        castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        setRemoteClient(castSession);

        mMediaRouter = MediaRouter.getInstance(context);
        // A null receiverId falls back to the default media receiver. The same id feeds the route
        // selector below, so discovery only matches devices that can run that receiver.
        castContext.setReceiverApplicationId(receiverId == null ? CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID : receiverId);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(receiverId == null ? CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID : receiverId))
                .build();

        mPlaybackState = StreamingApplication.PlayerState.IDLE;

        final Intent bgServiceIntent;
        // cls lets the caller substitute its own service class; without it AimChromecastService is
        // used.
        if (cls == null) {
            bgServiceIntent = new Intent(context, AimChromecastService.class);
        } else {
            bgServiceIntent = new Intent(context, cls);
        }

        // Starting the service before binding keeps it alive past the binding. An
        // IllegalStateException from startService, which Android raises when a background app
        // starts a service, is printed and swallowed, and initialised is still set to true.
        try {
            context.startService(bgServiceIntent);
            context.bindService(bgServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        initialised = true;
    }

    /**
     * Only onStatusUpdated does work, by refreshing player status. The other overrides just defer
     * to the base callback.
     */
    private RemoteMediaClient.Callback mRemoteMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            updatePlayerStatus();
        }

        @Override
        public void onMetadataUpdated() {
            super.onMetadataUpdated();
        }

        @Override
        public void onQueueStatusUpdated() {
            super.onQueueStatusUpdated();
        }

        @Override
        public void onPreloadStatusUpdated() {
            super.onPreloadStatusUpdated();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            super.onSendingRemoteMediaRequest();
        }

        @Override
        public void onAdBreakStatusUpdated() {
            super.onAdBreakStatusUpdated();
        }
    };

    /**
     * Swaps the active remote client for the session's client. A null session leaves the current
     * client and its callback in place. The old client's callback is detached first, so status
     * updates never arrive from two clients.
     */
    private void setRemoteClient(CastSession session) {

        if (session == null) {
            return;
        }

        clearRemoteClient();

        remoteMediaClient = session.getRemoteMediaClient();

        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(mRemoteMediaCallback);
        }
    }

    /**
     * Only detaches the status callback. The remoteMediaClient field keeps its value, so
     * hasMediaSession is what stops commands after a disconnect.
     */
    private void clearRemoteClient() {

        if (remoteMediaClient == null) {
            return;
        }

        remoteMediaClient.unregisterCallback(mRemoteMediaCallback);
    }

    /**
     * Add an audio player listener
     *
     * @param l
     */
    @Override
    public void addAudioEventListener(AudioEventListener l) {
        // A listener that is already registered is not added again, so each one gets a single
        // event per state change.
        if (listeners.contains(l)) return;
        listeners.add(l);
    }

    /**
     * Remove an audio player listener
     *
     * @param l
     */
    @Override
    public void removeAudioEventListener(AudioEventListener l) {
        listeners.remove(l);
    }

    /**
     * Add connection state observer
     *
     * @param observer
     */
    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    /**
     * Delete connection state observer
     *
     * @param observer
     */
    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    @Override
    public AimPlayerNotification.Builder getNotificationBuilder() {
        return super.getNotificationBuilder();
    }

    @Override
    public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
        super.setNotificationBuilder(builder);
    }

    /**
     * initialise the notification content of the activity using the chromecast
     * notification
     *
     * @param cls          activity class to load when selecting the notification
     * @param title        of notification
     * @param icon         small icon for notification
     * @param stop         if the notification can contain a stop button
     * @param image_switch image switch option for the notification
     */
    @Override
    public void initNotification(Class cls, String title, Object icon, boolean stop, boolean image_switch) {
        super.initNotification(cls, title, icon, stop, image_switch);
    }

    @Override
    public void initNotificationOnDemand(Class cls, String title, Object icon, boolean stop, boolean image_switch) {
        super.initNotificationOnDemand(cls, title, icon, stop, image_switch);
    }

    @Override
    public void initNotificationOnDemand(Class cls, String title, Object icon) {
        super.initNotificationOnDemand(cls, title, icon);
    }

    /**
     * hide notification
     */
    @Override
    public void hideNotification() {
        super.hideNotification();
    }

    /**
     * show notification with title
     *
     * @param title
     */
    @Override
    public void showNotification(String title) {
        super.showNotification(title);
    }

    /**
     * update notification title
     *
     * @param title
     */
    @Override
    public void updateNotification(String title) {
        super.updateNotification(title);
    }

    /**
     * update notification icon
     *
     * @param drawableId
     * @param imageUrl
     */
    @Override
    public void updateNotification(int drawableId, Bitmap imageUrl) {
        super.updateNotification(drawableId, imageUrl);
    }

    /**
     * update notification content
     *
     * @param drawableId
     * @param content
     */
    @Override
    public void updateNotification(int drawableId, String content) {
        super.updateNotification(drawableId, content);
    }

    /**
     * update notification icon and title
     *
     * @param drawableId
     * @param imageUrl
     * @param title
     * @param content
     */
    @Override
    public void updateNotification(int drawableId, Bitmap imageUrl, String title, String content) {
        super.updateNotification(drawableId, imageUrl, title, content);
    }

    /**
     * update notification icon and title
     *
     * @param drawableId
     * @param title
     * @param content
     * @param duration
     */
    @Override
    public void updateNotification(int drawableId, String title, String content, String duration) {
        super.updateNotification(drawableId, title, content, duration);
    }

    /**
     * update notification icon and title
     *
     * @param drawableId         notification icon
     * @param imageUrl
     * @param title
     * @param subtitle
     * @param shortContentString
     */
    @Override
    public void updateNotification(int drawableId, Bitmap imageUrl, String title, String subtitle, String shortContentString) {
        super.updateNotification(drawableId, imageUrl, title, subtitle, shortContentString);
    }

    /**
     * updating notification
     */
    @Override
    public void updateNotification() {
        super.updateNotification();
    }

    /**
     * retrieve notification
     *
     * @return
     */
    @Override
    public AimPlayerNotificationProtocol getNotification() {
        return super.getNotification();
    }

    /**
     * Ending is handled in onSessionEnding, which has already reported the disconnect, so nothing
     * happens here.
     */
    @Override
    public void onSessionEnded(CastSession castSession, int i) {
    }

    /**
     * A resumed session counts as a new connection: its remote client is adopted and observers
     * hear CONNECTED.
     */
    @Override
    public void onSessionResumed(CastSession castSession, boolean b) {
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionResuming(CastSession castSession, String s) {
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionStarted(CastSession castSession, String s) {
        onApplicationConnected(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int i) {
        onApplicationDisconnected();
    }

    @Override
    public void onSessionStarting(CastSession castSession) {
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
        onApplicationDisconnected();
    }

    /**
     * A suspension reports STOPPED but keeps castSession and the connected flag, so isConnected
     * stays true while the session may still resume.
     */
    @Override
    public void onSessionSuspended(CastSession castSession, int i) {
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, null);
    }

    /**
     * The session and flag are set before observers are told. An observer reacting to CONNECTED
     * therefore already sees isConnected true and a registered remote client.
     */
    private void onApplicationConnected(CastSession castSession) {
        this.castSession = castSession;
        connected = true;
        setRemoteClient(castSession);
        setChanged();
        notifyObservers(ConnectionState.CONNECTED);
    }

    /**
     * Clearing castSession makes hasMediaSession false, which blocks every playback command even
     * though remoteMediaClient is still referenced. STOPPED is posted before observers hear
     * DISCONNECTED.
     */
    private void onApplicationDisconnected() {
        castSession = null;
        connected = false;
        updateAndPostState(StreamingApplication.PlayerState.STOPPED, null);
        setChanged();
        notifyObservers(ConnectionState.DISCONNECTED);
    }

    private boolean hasMediaSession() {
        return castSession != null;
    }

    /**
     * Method to determine if there are casting devices available
     *
     * @return
     */
    @Override
    public boolean isRouteAvailable() {
        return routeAvailable;
    }

    /**
     * Stores the current availability in routeAvailable. Observers are notified on every call,
     * even when nothing changed, with CAST_DEVICES_PRESENT or NO_CAST_DEVICES_PRESENT.
     */
    private void notifyRouteAvailabilityChangedIfNeeded(MediaRouter router) {

        boolean isRouteAvailable = isRouteAvailable(router);

        if (isRouteAvailable != routeAvailable) {
            routeAvailable = isRouteAvailable;
        }

        // notify observers of available devices
        setChanged();

        if (isRouteAvailable) {
            notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
        } else {
            notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
        }
    }

    /**
     * Check if there is a route available
     *
     * @param router
     * @return
     */
    private boolean isRouteAvailable(MediaRouter router) {
        // Ignoring the default route (the phone's own output) and requiring a selector match means
        // only cast devices for the configured receiver count as available.
        return router.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE | MediaRouter.AVAILABILITY_FLAG_REQUIRE_MATCH);
    }

    /**
     * Set up the given media route button
     *
     * @param mediaRouteButton
     */
    @Override
    public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {

        if (context == null) {
            return;
        }
        CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    @Override
    public void addMediaRouterButton(Menu menu, int id) {

        if (context == null) {
            return;
        }
        CastButtonFactory.setUpMediaRouteButton(context, menu, id);
    }

    /**
     * Starts an active scan with the router callback. Before initialise the router and selector
     * are null, so the call does nothing.
     */
    @Override
    public void startCastDiscovery() {
        if (mMediaRouter == null || mMediaRouteSelector == null || mMediaRouterCallback == null) {
            return;
        }
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);

            notifyRouteAvailabilityChangedIfNeeded(router);

            // Stores the selected route's name in the inherited field that getSelectedCastRoutName
            // returns.
            selectedRoutName = router.getSelectedRoute().getName();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);

            // A newly added default route doesn't change cast availability, so it skips the
            // availability notice, but observers still receive DETECTED for every added route.
            if (!router.getDefaultRoute().equals(route)) {
                notifyRouteAvailabilityChangedIfNeeded(router);
            }

            setChanged();
            notifyObservers(ConnectionState.DETECTED);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);

            notifyRouteAvailabilityChangedIfNeeded(router);

            setChanged();
            notifyObservers(ConnectionState.DETECTED);
        }
    };

    /**
     * disconnect the chromecast
     */
    @Override
    public void disconnect() {
        // Passing true to endCurrentSession also stops casting on the receiver. The resulting
        // onSessionEnding callback then posts the disconnect.
        if (castContext == null)
            return;

        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Sets the On Demand Interface
     *
     * @param listener
     */
    @Override
    public void setOnDemandListener(ChromecastOnDemandListener listener) {
        super.setOnDemandListener(listener);
    }

    /**
     * Gets the On Demand Interface
     *
     * @return
     */
    @Override
    public ChromecastOnDemandListener getOnDemandListener() {
        return super.getOnDemandListener();
    }

    /**
     * Cast media
     *
     * @param media
     * @param autoPlay
     * @param playPosition
     * @param customData
     */
    @Override
    public void cast(final MediaInfo media, final boolean autoPlay, final int playPosition, final JSONObject customData) {

        // Killing a pending playlist resolution makes its worker see isAlive false and drop its
        // result, so only the latest cast loads.
        if (castRunnable != null) {
            castRunnable.kill();
        }

        // Pre-roll path. For example, with playlist [A, B, C] at index 1, [A, B, C] and 1 go into
        // the pending fields, the playlist becomes [pre-roll] at index 0, and that single item is
        // cast. The caller's media, custom data, autoplay and position are stashed in the pending
        // fields instead of being loaded now.
        if (preRollUrl != null) {
            try {
                Log.d("preRollUrl: " + preRollUrl);
                // The playlist is kept aside while the pre-roll plays as the first entry of its own.
                pendingPlaylist = playlist;
                pendingPlaylistIdx = playlistIdx;
                playlist = new ArrayList<>();
                playlistIdx = 0;
                // The pre-roll item reuses the requested media's title, subtitle and first image,
                // so the notification shows the content the user asked for while the pre-roll
                // plays.
                final OnDemandItem item = new OnDemandItem();
                final String litsPreRollUrl = preRollUrl;
                playlist.add(item);
                item.id = litsPreRollUrl;

                MediaMetadata meta = media.getMetadata();
                if (meta != null) {
                    item.title = meta.getString(MediaMetadata.KEY_TITLE);
                    item.description = meta.getString(MediaMetadata.KEY_SUBTITLE);
                    final List<WebImage> images = meta.getImages();
                    if (images != null && images.size() > 0) {
                        item.imageUrl = media.getMetadata().getImages().get(0).getUrl().toString();
                    }
                }
                item.lqUrl = litsPreRollUrl;
                item.hqUrl = litsPreRollUrl;
                // The MIME type is fixed to audio/mp3 whatever the pre-roll URL serves.
                item.mimeType = "audio/mp3";
                // Clearing preRollUrl makes the next cast call take the normal path instead of
                // inserting the pre-roll again.
                preRollUrl = null;
                preRollPlaying = true;
                pendingMedia = media;
                pendingCustomData = customData;
                pendingShouldStartPlayback = autoPlay;
                pendingStartPoint = playPosition;
                // The pre-roll always autoplays. The caller's autoPlay flag survives only in
                // pendingShouldStartPlayback.
                castOnDemand(true, playPosition, customData);
            } catch (Exception e) {
                Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // Playlist containers need resolving first. A content id ending in .pls, for example,
            // goes to the worker thread, while a direct stream URL with another content type is
            // loaded straight away.
            if (media.getContentType().equals("audio/x-scpls") || media.getContentId().endsWith(".m3u") || media.getContentId().endsWith(".pls")) {

                // resolve the playlist to a stream url off the main thread
                castRunnable = new CastRunnable() {
                    @Override
                    public void run() {
                        // Resolving the playlist and probing the stream both do network I/O, which
                        // is why this runs on a separate thread.
                        final GetStreamingUrl destream = new GetStreamingUrl(context.getApplicationContext());

                        final LinkedList<String> streamList = destream.getStreamingUrl(media.getContentId());
                        MediaInfo mediaInfo;
                        if (!Utils.isEmpty(streamList)) {
                            // Only the first resolved stream URL is tried. If the list is empty or
                            // the connection fails, mediaInfo is left null and an error is posted.
                            final String streamUrl = streamList.get(0);
                            try {
                                final URL url = new URL(streamUrl);
                                // Opening the connection and asking for its content type fetches
                                // the stream's real MIME type. The rebuilt MediaInfo takes its
                                // stream type, metadata and custom data from the original request.
                                final URLConnection connection = url.openConnection();

                                final String contentType = connection.getContentType();

                                mediaInfo = new MediaInfo.Builder(streamUrl)
                                        .setContentType(contentType)
                                        .setStreamType(media.getStreamType())
                                        .setMetadata(media.getMetadata())
                                        .setCustomData(media.getCustomData())
                                        .build();

                            } catch (IOException e) {
                                e.printStackTrace();
                                mediaInfo = null;
                            }
                        } else {
                            mediaInfo = null;
                        }

                        // A later cast killed this one, which then loads nothing.
                        if (!isAlive()) {
                            return;
                        }
                        // A playlist that gave no stream is an error, not a load.
                        if (mediaInfo == null) {
                            updateAndPostState(StreamingApplication.PlayerState.ERROR, null);
                            return;
                        }
                        // The caller's custom data, start position and autoplay flag are applied
                        // unchanged to the resolved stream.
                        MediaLoadOptions options = new MediaLoadOptions.Builder()
                                .setCustomData(customData)
                                .setPlayPosition(playPosition)
                                .setAutoplay(autoPlay)
                                .build();
                        loadRemoteMedia(mediaInfo, options);
                    }
                };
                // A fresh thread serves each playlist cast, and cast returns at once. BUFFERING is
                // only posted once loadRemoteMedia runs on that thread.
                final Thread runThread = new Thread(castRunnable);
                runThread.start();
                return;
            } else {
                MediaLoadOptions options = new MediaLoadOptions.Builder()
                        .setCustomData(customData)
                        .setPlayPosition(playPosition)
                        .setAutoplay(autoPlay)
                        .build();
                loadRemoteMedia(media, options);
            }
        }
    }

    @Override
    public void castOnDemand(final boolean autoPlay, final int playPosition, final JSONObject customData) {
        super.castOnDemand(autoPlay, playPosition, customData);
    }

    /**
     * Sends a load request. With no remote client nothing is loaded and no state is posted.
     * BUFFERING is posted on the calling thread before the load is issued.
     */
    private void loadRemoteMedia(final MediaInfo selectedMedia, final MediaLoadOptions options) {
        if (remoteMediaClient == null) {
            return;
        }

        updateAndPostState(StreamingApplication.PlayerState.BUFFERING, null);

        // Remote client calls are made on the main looper, so a call from the playlist worker or
        // any other thread is posted there instead of being made directly.
        if (!ThreadUtils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    remoteMediaClient.load(selectedMedia, options);
                }
            });
        } else {
            remoteMediaClient.load(selectedMedia, options);
        }

        // Set to true after every load issued through this method, the pre-roll-free direct and
        // playlist paths alike, and before the receiver has confirmed anything.
        streamIsLive = true;
    }

    /**
     * Toggles playback from the receiver's current state. The isPlaying check can block a non-main
     * caller until the main thread answers.
     */
    @Override
    public void pauseResumeOnDemand() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return;
        }

        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Has no null or session check of its own and relies on the caller having checked both.
     */
    private void pause() {
        if (!ThreadUtils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    remoteMediaClient.pause();
                }
            });
        } else {
            remoteMediaClient.pause();
        }
    }

    @Override
    public boolean isMediaLoaded() {
        // Counts as loaded whenever a session and a client exist, whether or not the receiver
        // holds any media.
        return hasMediaSession() && remoteMediaClient != null;
    }

    /**
     * Method to retrieve whether the chromecast is currently streaming a live
     * or prerecorded stream
     *
     * @return
     */
    @Override
    public boolean isLive() {
        return super.isLive();
    }

    @Override
    public void setSessionGuid(String guid) {
        super.setSessionGuid(guid);
    }

    @Override
    public String getSessionGuid() {
        return super.getSessionGuid();
    }

    @Override
    public String getSelectedCastRoutName() {
        return super.getSelectedCastRoutName();
    }

    @Override
    public void setPreRollListener(PreRollListener listener) {
        super.setPreRollListener(listener);
    }

    @Override
    public void setPreRollUrl(String url) {
        super.setPreRollUrl(url);
    }

    @Override
    public boolean isPreRollPlaying() {
        return super.isPreRollPlaying();
    }

    @Override
    public void stopPreRoll() {
        super.stopPreRoll();
    }

    /**
     * Both the session reference and the flag must be set. After onApplicationDisconnected both
     * are cleared; after a suspension both stay set.
     */
    @Override
    public boolean isConnected() {
        if (castSession == null) {
            return false;
        }

        return connected;
    }

    @Override
    public void stop() {

        // The isStopped check queries both playing and paused, so a non-main caller may wait twice
        // on the main thread before any stop is sent.
        if (remoteMediaClient == null || !hasMediaSession() || isStopped()) {
            return;
        }

        if (!ThreadUtils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    remoteMediaClient.stop();
                }
            });
        } else {
            remoteMediaClient.stop();
        }
    }

    /**
     * From the main thread this reads the client directly. From another thread it posts the read
     * to the main looper and busy-waits on the handler's flag, so it must not be called from a
     * thread the main thread is waiting on.
     */
    @Override
    public boolean isPlaying() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return false;
        }

        if (!ThreadUtils.isMainThread()) {
            // The flag is reset before posting, so a true left over from an earlier query cannot
            // end this wait early.
            isPlayingHandler.setFinished(false);
            isPlayingHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateIsPlaying();
                    isPlayingHandler.setFinished(true);
                }
            });

            while (!isPlayingHandler.isFinished()) {
                // wait for the main thread to update the state
            }
        } else {
            return updateIsPlaying();
        }

        // Returns the cache that the posted runnable wrote just before setting the flag.
        return isPlaying;
    }

    private boolean updateIsPlaying() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return false;
        }

        isPlaying = remoteMediaClient.isPlaying();
        return isPlaying;
    }

    @Override
    public boolean isStopped() {
        // Anything neither playing nor paused counts as stopped, such as idle or buffering on the
        // receiver.
        return !isPlaying() && !isPaused();
    }

    @Override
    public int getOnDemandPlaylistIdx() {
        return super.getOnDemandPlaylistIdx();
    }

    @Override
    public OnDemandInfo getOnDemandInfo(String Id) {
        return super.getOnDemandInfo(Id);
    }

    @Override
    public void clearOnDemandInfo() {
        super.clearOnDemandInfo();
    }

    @Override
    public StreamingApplication.PlayerState getOnDemandState() {
        return super.getOnDemandState();
    }

    /**
     * Returns -1 without a session. Otherwise it reads the receiver's duration in milliseconds, on
     * the main thread directly or through the same post-and-spin wait as isPlaying.
     */
    @Override
    public int getOnDemandDuration() {
        if (!hasMediaSession()) {
            return -1;
        }

        if (!ThreadUtils.isMainThread()) {
            onDemandDurationHandler.setFinished(false);
            onDemandDurationHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateOnDemandDuration();
                    onDemandDurationHandler.setFinished(true);
                }
            });

            while (!onDemandDurationHandler.isFinished()) {
                // wait for the main thread to update the duration
            }
        } else {
            return updateOnDemandDuration();
        }

        // Narrowing the long to int wraps for durations above Integer.MAX_VALUE ms, about 24.8
        // days; a 3,600,000 ms hour fits easily.
        return (int) streamDuration;
    }

    private int updateOnDemandDuration() {
        // Also reached from the off-main path. In that case the -1 is discarded and the caller
        // gets whatever streamDuration already held.
        if (remoteMediaClient == null || !hasMediaSession()) {
            return -1;
        }

        streamDuration = remoteMediaClient.getStreamDuration();
        return (int) streamDuration;
    }

    /**
     * Has no session check of its own. On the main thread updateOnDemandPosition returns -1
     * without a session, while a caller on another thread gets the last cached streamPosition.
     */
    @Override
    public int getOnDemandPosition() {
        if (!ThreadUtils.isMainThread()) {
            onDemandPositionHandler.setFinished(false);
            onDemandPositionHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateOnDemandPosition();
                    onDemandPositionHandler.setFinished(true);
                }
            });

            while (!onDemandPositionHandler.isFinished()) {
                // wait for the main thread to update the position
            }
        } else {
            return updateOnDemandPosition();
        }

        return (int) streamPosition;
    }

    @Override
    public void setSelectedStream(String id, String lqSource, String hqSource) {
        super.setSelectedStream(id, lqSource, hqSource);
    }

    @Override
    public void setSelectedStream(String id, String title, String lqSource, String hqSource) {
        super.setSelectedStream(id, title, lqSource, hqSource);
    }

    @Override
    public void setSelectedStream(String id, String title, String description, String imageUrl, String lqSource, String hqSource) {
        super.setSelectedStream(id, title, description, imageUrl, lqSource, hqSource);
    }

    @Override
    public void setSelectedStream(OnDemandItem stream) {
        super.setSelectedStream(stream);
    }

    /**
     * The position is the client's approximate stream position in milliseconds, stored in the
     * cache and narrowed to int like the duration.
     */
    private int updateOnDemandPosition() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return -1;
        }

        streamPosition = remoteMediaClient.getApproximateStreamPosition();
        return (int) streamPosition;
    }

    @Override
    public void setOnDemandPlaylistIdx(int idx) {
        super.setOnDemandPlaylistIdx(idx);
    }

    @Override
    public OnDemandItem getSelectedStream() {
        return super.getSelectedStream();
    }

    @Override
    public void updateOnDemandPlaylistIdx(int idx) {
        super.updateOnDemandPlaylistIdx(idx);
    }

    /**
     * set the media button configuration
     *
     * @param config
     */
    @Override
    public void setMediaButtonConfig(MediaButtonConfig config) {
        super.setMediaButtonConfig(config);
    }

    /**
     * set the on demand media button configuration
     *
     * @param config
     */
    @Override
    public void setMediaButtonOnDemandConfig(MediaButtonConfig config) {
        super.setMediaButtonOnDemandConfig(config);
    }

    /**
     * Same pattern as isPlaying: a direct read on the main thread, otherwise a posted read on its
     * own handler followed by a spin until it sets the flag.
     */
    @Override
    public boolean isPaused() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return false;
        }

        if (!ThreadUtils.isMainThread()) {
            isPausedHandler.setFinished(false);
            isPausedHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateIsPaused();
                    isPausedHandler.setFinished(true);
                }
            });

            while (!isPausedHandler.isFinished()) {
                // wait for the main thread to update the state
            }
        } else {
            return updateIsPaused();
        }

        return isPaused;
    }

    /**
     * Writes the cache before the posted runnable sets finished, so a waiting caller sees the new
     * value.
     */
    private boolean updateIsPaused() {
        if (remoteMediaClient == null || !hasMediaSession()) {
            return false;
        }

        isPaused = remoteMediaClient.isPaused();
        return isPaused;
    }

    /**
     * Resumes playback on the receiver, posting to the main looper when called from another
     * thread. Without a client or session nothing happens.
     */
    @Override
    public void play() {

        if (remoteMediaClient == null || !hasMediaSession()) {
            return;
        }

        if (!ThreadUtils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    remoteMediaClient.play();
                }
            });
        } else {
            remoteMediaClient.play();
        }
    }

    /**
     * skip to next stream in playlist
     */
    @Override
    public void next() {
        super.next();
    }

    /**
     * skip to previous stream in playlist
     */
    @Override
    public void previous() {
        super.previous();
    }

    /**
     * skip to next i stream in playlist
     */
    @Override
    public void next(int i) {
        super.next(i);
    }

    /**
     * skip to i previous stream in playlist
     */
    @Override
    public void previous(int i) {
        super.previous(i);
    }

    /**
     * Seek to position in ms
     *
     * @param ms
     */
    @Override
    public void seekTo(final int ms) {
        // The int milliseconds widen to the long position that RemoteMediaClient.seek takes.
        // Nothing is sent without a client and session.
        Log.d("seekTo(" + ms + ")");

        if (remoteMediaClient == null || !hasMediaSession()) {
            return;
        }

        if (!ThreadUtils.isMainThread()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {

                    remoteMediaClient.seek(ms);
                }
            });
        } else {
            remoteMediaClient.seek(ms);
        }
    }

    @Override
    public void setForwardSeekDuration(int ms) {
        super.setForwardSeekDuration(ms);
    }

    @Override
    public void setRewindSeekDuration(int ms) {
        super.setRewindSeekDuration(ms);
    }

    @Override
    public void setSelectedStreamList(OnDemandItem[] streams, int idx, boolean playWhenReady) {
        super.setSelectedStreamList(streams, idx, playWhenReady);
    }

    @Override
    public void setSelectedStreamList(ArrayList<? super OnDemandItem> streams, int idx, boolean playWhenReady) {
        super.setSelectedStreamList(streams, idx, playWhenReady);
    }

    @Override
    public boolean isLivePlaying() {
        return super.isLivePlaying();
    }

    @Override
    public boolean isOnDemandPlaying() {
        return super.isOnDemandPlaying();
    }

    @Override
    public void rewind() {
        super.rewind();
    }

    @Override
    public void forward() {
        super.forward();
    }

    /**
     * Detaches only the remote media callback and the route discovery callback before clearing
     * initialised. The session listener added in initialise and the service binding are left in
     * place.
     */
    @Override
    public void cleanUp() {

        clearRemoteClient();

        if (mMediaRouter != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }

        initialised = false;
    }

    /**
     * A main-looper handler carrying a completion flag for the blocking getters. The flag is
     * volatile so the spinning thread sees the main thread's write, and that write also makes the
     * cached value written just before it visible to the waiter.
     */
    private class V3Handler extends Handler {

        volatile boolean finished = false;

        public V3Handler(Looper looper) {
            super(looper);
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
