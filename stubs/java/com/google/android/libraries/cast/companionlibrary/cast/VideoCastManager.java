/*
 * Stand-in for the Cast companion library's VideoCastManager, over the stand-in Cast device: its
 * consumers hear the session with the device start and end and the remote media change, and its
 * media calls go to the session's RemoteMediaClient (NoConnectionException when not connected).
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager implements SessionManagerListener<CastSession> {

    /** The user ended the session. */
    private static final int DISCONNECT_REASON_EXPLICIT = 3;

    private static VideoCastManager instance;

    private final Context context;
    private final CastConfiguration configuration;
    private final CastContext castContext;
    private final CopyOnWriteArrayList<BaseCastConsumer> baseConsumers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoCastConsumerImpl> videoConsumers = new CopyOnWriteArrayList<>();
    private boolean lockScreenImageDisabled;
    private CastSession session;

    private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            for (VideoCastConsumerImpl consumer : videoConsumers) consumer.onRemoteMediaPlayerStatusUpdated();
        }

        @Override
        public void onMetadataUpdated() {
            for (VideoCastConsumerImpl consumer : videoConsumers) consumer.onRemoteMediaPlayerMetadataUpdated();
        }
    };

    private VideoCastManager(Context context, CastConfiguration configuration) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        castContext = CastContext.getSharedInstance(this.context);
        castContext.setReceiverApplicationId(configuration.getApplicationId());
        castContext.getSessionManager().addSessionManagerListener(this, CastSession.class);
        session = castContext.getSessionManager().getCurrentCastSession();
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null) {
            instance = new VideoCastManager(context, configuration);
        }
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        videoConsumers.addIfAbsent(consumer);
        baseConsumers.addIfAbsent(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        videoConsumers.remove(consumer);
        baseConsumers.remove(consumer);
    }

    public void addBaseCastConsumer(BaseCastConsumer consumer) {
        baseConsumers.addIfAbsent(consumer);
    }

    public void removeBaseCastConsumer(BaseCastConsumer consumer) {
        baseConsumers.remove(consumer);
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        CastButtonFactory.setUpMediaRouteButton(context, button);
    }

    public void addMediaRouterButton(Menu menu, int menuResourceId) {
        CastButtonFactory.setUpMediaRouteButton(context, menu, menuResourceId);
    }

    public void startCastDiscovery() {
        // Sends one availability report to the current consumers and starts no media-router
        // discovery, which the library's startCastDiscovery does; consumers added later get no
        // report.
        for (BaseCastConsumer consumer : baseConsumers) consumer.onCastAvailabilityChanged(isAnyRouteAvailable());
    }

    public boolean isAnyRouteAvailable() {
        // Always true, so consumers are told a cast device is present even with none on the
        // network; the library answers from the routes media-router discovery has found.
        return true;
    }

    public void setDisableLockScreenImage(boolean disabled) {
        // The flag is stored but nothing here reads it; the library uses it to keep the media
        // artwork off the lock screen.
        lockScreenImageDisabled = disabled;
    }

    public synchronized boolean isConnected() {
        return session != null;
    }

    public void disconnect() {
        castContext.getSessionManager().endCurrentSession(true);
    }

    private synchronized RemoteMediaClient client() throws NoConnectionException {
        // Only a missing session is checked; the library also throws
        // TransientNetworkDisconnectionException while it is reconnecting, which nothing here ever
        // throws.
        if (session == null) throw new NoConnectionException("Not connected to a cast device");
        return session.getRemoteMediaClient();
    }

    public synchronized int getPlaybackStatus() {
        return session == null ? MediaStatus.PLAYER_STATE_IDLE : session.getRemoteMediaClient().getPlayerState();
    }

    public synchronized int getIdleReason() {
        return session == null ? MediaStatus.IDLE_REASON_NONE : session.getRemoteMediaClient().getIdleReason();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        client().load(media, new MediaLoadOptions.Builder().setAutoplay(autoPlay).setPlayPosition(position)
                .setCustomData(customData).build());
        // Every consumer hears status 0 as soon as the request is queued, before the device has
        // buffered; the library reports the receiver's actual result code when the load completes.
        for (VideoCastConsumerImpl consumer : videoConsumers) consumer.onMediaLoadResult(0);
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getMediaInfo();
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getMediaInfo() != null;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        int state = client().getPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().isPaused();
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getStreamDuration();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        return client().getApproximateStreamPosition();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        client().play();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        client().pause();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        client().stop();
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        client().seek(position);
    }

    public void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        client();
    }

    @Override
    public void onSessionStarting(CastSession castSession) {
    }

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
        synchronized (this) {
            session = castSession;
        }
        castSession.getRemoteMediaClient().registerCallback(mediaCallback);
        for (BaseCastConsumer consumer : baseConsumers) consumer.onConnected();
        for (VideoCastConsumerImpl consumer : videoConsumers) {
            consumer.onApplicationConnected(new ApplicationMetadata(configuration.getApplicationId()), sessionId, true);
        }
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
        for (BaseCastConsumer consumer : baseConsumers) consumer.onFailed(0, error);
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
        castSession.getRemoteMediaClient().unregisterCallback(mediaCallback);
        for (BaseCastConsumer consumer : baseConsumers) consumer.onDisconnectionReason(DISCONNECT_REASON_EXPLICIT);
        synchronized (this) {
            session = null;
        }
        for (BaseCastConsumer consumer : baseConsumers) consumer.onDisconnected();
    }

    @Override
    public void onSessionResuming(CastSession castSession, String sessionId) {
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
        onSessionStarted(castSession, castSession.getSessionId());
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
        for (BaseCastConsumer consumer : baseConsumers) consumer.onConnectionSuspended(reason);
    }
}
