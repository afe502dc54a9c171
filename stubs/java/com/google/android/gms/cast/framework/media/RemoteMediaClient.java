/*
 * Stand-in for the Cast SDK's RemoteMediaClient, played by the stand-in Cast device: the loaded
 * media is held and its status reported (buffering, then playing or paused, the position
 * advancing while playing, idle when finished, stopped or the session ends); play, pause, seek and
 * stop change it. Callbacks run on the main looper.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Any thread may call these and requests return nothing, while the SDK's client must be used on
 * the main thread and returns a PendingResult per request.
 */
public class RemoteMediaClient {

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    /** How long the device buffers a newly loaded item. */
    static final long BUFFERING_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long positionTime;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (RemoteMediaClient.this) {
                if (playerState != MediaStatus.PLAYER_STATE_PLAYING || getStreamDuration() <= 0) return;
                long left = getStreamDuration() - getApproximateStreamPosition();
                if (left > 0) {
                    handler.postDelayed(this, left);
                    return;
                }
                position = getStreamDuration();
                idle(MediaStatus.IDLE_REASON_FINISHED);
            }
        }
    };

    public RemoteMediaClient() {
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The options' custom data is never read; the SDK sends it to the receiver with the load
     * request.
     */
    public synchronized void load(final MediaInfo media, final MediaLoadOptions options) {
        mediaInfo = media;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        setPosition(options.getPlayPosition());
        setState(MediaStatus.PLAYER_STATE_BUFFERING);
        notifyCallbacks(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (RemoteMediaClient.this) {
                    if (mediaInfo != media || playerState != MediaStatus.PLAYER_STATE_BUFFERING) return;
                    setState(options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                    notifyCallbacks(false);
                }
            }
        }, BUFFERING_MS);
    }

    public synchronized void play() {
        // Play outside the paused state, and pause outside playing, are dropped here; the SDK
        // sends the request to the receiver whatever the local state.
        if (playerState != MediaStatus.PLAYER_STATE_PAUSED) return;
        setState(MediaStatus.PLAYER_STATE_PLAYING);
        notifyCallbacks(false);
    }

    public synchronized void pause() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return;
        setPosition(getApproximateStreamPosition());
        setState(MediaStatus.PLAYER_STATE_PAUSED);
        notifyCallbacks(false);
    }

    public synchronized void seek(long positionMs) {
        if (mediaInfo == null) return;
        setPosition(positionMs);
        notifyCallbacks(false);
    }

    public synchronized void stop() {
        if (mediaInfo != null) idle(MediaStatus.IDLE_REASON_CANCELED);
    }

    /** The session ended: whatever was loaded is interrupted. */
    public synchronized void end() {
        if (mediaInfo != null) idle(MediaStatus.IDLE_REASON_INTERRUPTED);
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized int getPlayerState() {
        return playerState;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public synchronized boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /** The loaded item's duration in ms, MediaInfo.UNKNOWN_DURATION when live or not known. */
    public synchronized long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    public synchronized long getApproximateStreamPosition() {
        long now = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) now += SystemClock.elapsedRealtime() - positionTime;
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(now, duration) : now;
    }

    private void setPosition(long positionMs) {
        position = positionMs;
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) setPosition(getApproximateStreamPosition());
        else positionTime = SystemClock.elapsedRealtime();
        playerState = state;
        handler.removeCallbacks(endCheck);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) handler.post(endCheck);
    }

    private void idle(int reason) {
        setState(MediaStatus.PLAYER_STATE_IDLE);
        idleReason = reason;
        mediaInfo = null;
        notifyCallbacks(true);
    }

    private void notifyCallbacks(final boolean metadataChanged) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks) {
                    if (metadataChanged) callback.onMetadataUpdated();
                    callback.onStatusUpdated();
                }
            }
        });
    }
}
