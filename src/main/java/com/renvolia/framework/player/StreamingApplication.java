/*
 * Acts as the app's Application. onCreate stores the instance in the static app field and creates
 * the Monitor. init() binds both player services. Each connection callback stores its binder and
 * registers every audio event listener added so far, so listeners added before binding still reach
 * the services. Most public methods forward to a binder and do nothing, or return false, 0, null
 * or IDLE, while that binder is null. playerState is written both by setState from the live
 * service and by the Monitor's once-a-second poll.
 */
package com.renvolia.framework.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Application under the framework: binds the live (StreamingService) and on-demand
 * (OnDemandService) players, hands the app's calls on to their binders and hears the live
 * player's state.
 */
public class StreamingApplication extends Application implements AudioServiceListener, StreamingServiceListener {

    /**
     * getValue and valueOf map to and from the ordinal, so inserting or reordering constants
     * changes the numbers of every constant after that point. There are 22 constants, so
     * valueOf(21) is CHROMECAST_HIJACK and valueOf(22) or valueOf(-1) gives null.
     */
    public enum PlayerState {
        IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, COMPLETE, ERROR, PROGRESS, METADATA, NEXT, PREVIOUS,
        MUTE, UNMUTE, MUTE_FOR_CALL, UNMUTE_CALL_END, PRE_ROLL_STARTED, PRE_ROLL_1ST_QUARTILE, PRE_ROLL_MIDPOINT,
        PRE_ROLL_3RD_QUARTILE, PRE_ROLL_COMPLETE, PRE_ROLL_STOPPED, CHROMECAST_HIJACK;

        public static int getValue(PlayerState state) {
            return state.ordinal();
        }

        public static PlayerState valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    /**
     * Watches the player while started: observers hear each change of the player state.
     */
    public class Monitor extends Observable {

        private static final int INTERVAL_MS = 1000;
        /**
         * Posts to the main looper, so checks run and observers are notified on the main thread.
         */
        private final Handler monitorHandler = new Handler(Looper.getMainLooper());
        private boolean running;

        private final Runnable check = new Runnable() {
            @Override
            public void run() {
                // Live or on-demand playback gives PLAYING. Otherwise an on-demand pause gives
                // PAUSED, and anything else gives STOPPED.
                PlayerState state = isPlaying() || isOnDemandPlaying() ? PlayerState.PLAYING
                        : isOnDemandPaused() ? PlayerState.PAUSED : PlayerState.STOPPED;
                // Notifies only on a change from the shared playerState. A value written by
                // setState in between can therefore be replaced, or can trigger a notification, at
                // the next check.
                if (state != playerState) {
                    playerState = state;
                    setChanged();
                    notifyObservers(state);
                }
                // Reschedules only while running, so clearing the flag ends the chain.
                if (running) monitorHandler.postDelayed(this, INTERVAL_MS);
            }
        };

        public void startMonitor() {
            // Guards against a second start, which would run two polling chains.
            if (running) return;
            running = true;
            monitorHandler.post(check);
        }

        public void stopMonitor() {
            running = false;
            monitorHandler.removeCallbacks(check);
            // Runs one last check on the caller's thread so observers get the final state. With
            // running false, it does not reschedule.
            check.run();
        }
    }

    protected static StreamingApplication app;

    public String appName;
    public boolean playing = false;
    public PlayerState playerState = PlayerState.STOPPED;
    public Monitor monitor;

    public StreamingServiceBinder streamingServiceBinder;
    public OnDemandServiceBinder onDemandServiceBinder;

    /**
     * CopyOnWriteArrayList lets connection callbacks iterate while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<AudioEventListener> audioEventListeners = new CopyOnWriteArrayList<>();

    protected ServiceConnection streamingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return a StreamingServiceBinder.
            streamingServiceBinder = (StreamingServiceBinder) service;
            streamingServiceBinder.setListener(StreamingApplication.this);
            for (AudioEventListener listener : audioEventListeners) streamingServiceBinder.addAudioEventListener(listener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is dropped. Listeners stay in the list and are registered again on
            // reconnection.
            streamingServiceBinder = null;
        }
    };

    protected ServiceConnection onDemandServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onDemandServiceBinder = (OnDemandServiceBinder) service;
            for (AudioEventListener listener : audioEventListeners) onDemandServiceBinder.addAudioEventListener(listener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDemandServiceBinder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        appName = getString(R.string.app_name);
        monitor = new Monitor();
    }

    /**
     * Binds the live and on-demand player services, once.
     */
    public void init() {
        // Binds only while the binder is null, so calls after a connection do not bind again.
        if (streamingServiceBinder == null) {
            bindService(new Intent(this, StreamingService.class), streamingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (onDemandServiceBinder == null) {
            bindService(new Intent(this, OnDemandService.class), onDemandServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops the live player and lets its service go.
     */
    public void clean() {
        if (streamingServiceBinder != null) {
            // Tells the service to clean up before unbinding. The on-demand service stays bound.
            streamingServiceBinder.clean();
            streamingServiceBinder = null;
            unbindService(streamingServiceConnection);
        }
        playing = false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    // AudioServiceListener / StreamingServiceListener

    @Override
    public void setState(PlayerState state) {
        // Called by the live service. The Monitor may replace this value at its next check.
        playerState = state;
    }

    @Override
    public void setError(String error) {
        com.renvolia.framework.utils.Log.e("Player error: " + error);
    }

    @Override
    public void setMetadata(String metadata) {
        com.renvolia.framework.utils.Log.d("Metadata: " + metadata);
    }

    @Override
    public void setTimeToFillBuffer(long timeTaken) {
        com.renvolia.framework.utils.Log.d("Buffer filled in " + timeTaken + " ms");
    }

    // Live

    public boolean isPlaying() {
        return streamingServiceBinder != null && streamingServiceBinder.isPlaying();
    }

    public void setMimeType(String mimeTypeHighQuality, String mimeTypeLowQuality) {
        if (streamingServiceBinder != null) streamingServiceBinder.setMimeType(mimeTypeHighQuality, mimeTypeLowQuality);
    }

    public void setPreRollUrl(String preRollUrl) {
        if (streamingServiceBinder != null) streamingServiceBinder.setPreRollUrl(preRollUrl);
        // The URL also goes to the AimChromecast singleton, whether or not the service is bound.
        AimChromecast.getInstance().setPreRollUrl(preRollUrl);
    }

    public void setPreRollOnDemandUrl(String preRollUrl) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setPreRollUrl(preRollUrl);
        // Passes the on-demand URL to the same AimChromecast setter that setPreRollUrl uses.
        AimChromecast.getInstance().setPreRollUrl(preRollUrl);
    }

    public void mute() {
        if (streamingServiceBinder != null) streamingServiceBinder.mute();
        if (onDemandServiceBinder != null) onDemandServiceBinder.mute();
    }

    public void unMute() {
        if (streamingServiceBinder != null) streamingServiceBinder.unMute();
        if (onDemandServiceBinder != null) onDemandServiceBinder.unMute();
    }

    public void addAudioEventListener(AudioEventListener listener) {
        // addIfAbsent keeps duplicates out of the replay list. Already-bound binders get the
        // listener at once.
        audioEventListeners.addIfAbsent(listener);
        if (streamingServiceBinder != null) streamingServiceBinder.addAudioEventListener(listener);
        if (onDemandServiceBinder != null) onDemandServiceBinder.addAudioEventListener(listener);
    }

    public void removeAudioEventListener(AudioEventListener listener) {
        // Removes the listener from the replay list and from each bound service.
        audioEventListeners.remove(listener);
        if (streamingServiceBinder != null) streamingServiceBinder.removeAudioEventListener(listener);
        if (onDemandServiceBinder != null) onDemandServiceBinder.removeAudioEventListener(listener);
    }

    public void setStreamingRemoteControl(Class<?> remoteControlReceiver) {
        if (streamingServiceBinder != null) streamingServiceBinder.initRemoteControl(remoteControlReceiver);
    }

    public void updateStreamingRemoteControl(int resourceId) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateRemoteControl(resourceId);
    }

    public void updateStreamingNotification(int imageId, int resourceImageId, String headingText, String body) {
        // Decodes the resource into a new bitmap on the calling thread each time, then uses the
        // Bitmap overload.
        updateStreamingNotification(imageId, BitmapFactory.decodeResource(getResources(), resourceImageId), headingText, body);
    }

    public void updateStreamingNotification(int imageId, Bitmap notificationIcon, String title, String body) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(imageId, notificationIcon, title, body);
    }

    public void updateStreamingNotification(int imageId, int resourceImageId) {
        updateStreamingNotification(imageId, BitmapFactory.decodeResource(getResources(), resourceImageId));
    }

    public void updateStreamingNotification(int imageId, Bitmap notificationIcon) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(imageId, notificationIcon);
    }

    public void updateStreamingNotification(int imageId, String imageUrl) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(imageId, imageUrl);
    }

    public void updateStreamingNotification(int imageId, Bitmap notificationIcon, String line1, String line2, String line3) {
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(imageId, notificationIcon, line1, line2, line3);
    }

    public void updateStreamingNotification(int imageId, String line1, String line2, String line3) {
        // The (String) cast makes the null select the overload that takes an image URL rather than
        // a Bitmap.
        if (streamingServiceBinder != null) streamingServiceBinder.updateNotification(imageId, (String) null, line1, line2, line3);
    }

    // On demand

    public void setOnDemandServiceListener(OnDemandServiceListener listener) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setListener(listener);
        // The Chromecast listener is set even when the on-demand service is not bound.
        AimChromecast.getInstance().setOnDemandListener(listener);
    }

    public void setOnDemandRemoteControl(Class<?> remoteControlReceiver) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.initRemoteControl(remoteControlReceiver);
    }

    public void updateOnDemandRemoteControl(int resourceId) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateRemoteControl(resourceId);
    }

    public void updateOnDemandNotification(int imageId, Bitmap notificationIcon, String title, String body) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(imageId, notificationIcon, title, body);
    }

    public void updateOnDemandNotification(int imageId, Bitmap notificationIcon) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(imageId, notificationIcon);
    }

    public void updateOnDemandNotification(int imageId, String imageUrl) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateNotification(imageId, imageUrl);
    }

    public boolean isOnDemandPlaying() {
        return onDemandServiceBinder != null && onDemandServiceBinder.isPlaying();
    }

    public boolean isOnDemandPaused() {
        return onDemandServiceBinder != null && onDemandServiceBinder.isPaused();
    }

    public PlayerState getOnDemandState() {
        // Reports IDLE while the on-demand service is not bound.
        return onDemandServiceBinder == null ? PlayerState.IDLE : onDemandServiceBinder.getState();
    }

    public int getOnDemandDuration() {
        return onDemandServiceBinder == null ? 0 : onDemandServiceBinder.getDuration();
    }

    public int getOnDemandPosition() {
        return onDemandServiceBinder == null ? 0 : onDemandServiceBinder.getPosition();
    }

    public void seekOnDemand(int timeMs) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.seekTo(timeMs);
    }

    public void forward() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.forward();
    }

    public void rewind() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.rewind();
    }

    public void setForwardSeekDuration(int timeMs) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setForwardSeekDuration(timeMs);
    }

    public void setRewindSeekDuration(int timeMs) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setRewindSeekDuration(timeMs);
    }

    public OnDemandInfo getOnDemandInfo(String key) {
        return onDemandServiceBinder == null ? null : onDemandServiceBinder.getOnDemandInfo(key);
    }

    public void clearOnDemandInfo() {
        if (onDemandServiceBinder != null) onDemandServiceBinder.clearOnDemandInfo();
    }

    public int getOnDemandPlaylistIdx() {
        // Returns 0 while unbound, which cannot be told apart from a real index 0.
        return onDemandServiceBinder == null ? 0 : onDemandServiceBinder.getCurrentPlaylistIdx();
    }

    public void setOnDemandPlaylistIdx(int playlistIdx) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.setCurrentPlaylistIdx(playlistIdx);
    }

    public void updateOnDemandPlaylistIdx(int playlistIdx) {
        if (onDemandServiceBinder != null) onDemandServiceBinder.updateCurrentPlaylistIdx(playlistIdx);
    }
}
