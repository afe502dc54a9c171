/*
 * Owns a single media session for the application and turns media button and transport commands
 * into calls on MainApplication's on-demand and streaming players. The session is created with
 * this handler as its callback. The play, pause, stop and skip methods send commands through a
 * controller on that same session, so they come back into onPlay and the other overrides. Those
 * overrides choose the action from the application's on-demand and streaming state. The remaining
 * methods pass playback state, metadata, queue and the active flag to the session.
 */
package com.renvolia.framework.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionHandler extends MediaSessionCompat.Callback {

    private static MediaSessionHandler instance;

    /**
     * Weak reference to the application; once it is cleared, getContext returns null and each of
     * the five handle methods returns without acting.
     */
    private final WeakReference<MainApplication> contextWr;
    private List<MediaSessionCompat.Callback> callbacks = new ArrayList<>();

    private MediaControllerCompat mController;
    private MediaSessionCompat mSession;

    private MediaSessionHandler(MainApplication context) {
        contextWr = new WeakReference<>(context);
        initMediaSessions();
    }

    /**
     * The first caller's application is kept, and later arguments are ignored.
     */
    public static MediaSessionHandler getInstance(MainApplication c) {
        if(instance == null){
            instance = new MediaSessionHandler(c);
        }
        return instance;
    }

    private MainApplication getContext() {
        return contextWr.get();
    }

    private void initMediaSessions() {
        mSession = new MediaSessionCompat(getContext(), "simple player session");
        // These flags let the session take media buttons and transport controls, which then reach
        // the overrides below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Two boolean extras under car media keys ask for space to be kept for the skip next and
        // skip previous actions.
        Bundle extras = new Bundle();
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        mSession.setExtras(extras);

        try {
            // If the controller cannot be created, mController stays null and play, pause, stop
            // and both skip methods do nothing.
            mController = new MediaControllerCompat(getContext(), mSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Media button and transport callbacks are handled here
        mSession.setCallback(this);
    }

    /**
     * Changes the session only when it is not already active.
     */
    public void setActive() {
        if (mSession == null) {
            return;
        }
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }
    }

    public void setInactive() {
        if (mSession == null) {
            return;
        }
        mSession.setActive(false);
    }

    public void setPlaybackState(PlaybackStateCompat playbackState) {
        if (mSession == null) {
            return;
        }
        // Update the remote controller
        Log.d("setPlaybackState : "+playbackState.toString());
        mSession.setPlaybackState(playbackState);
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        if (mSession == null) {
            return;
        }
        mSession.setMetadata(metadata);
    }

    /**
     * Goes through the controller, so the command comes back to onPlay unless
     * setMediaSessionCallback has put another callback in place.
     */
    public void play() {
        if(mController == null) return;
        mController.getTransportControls().play();
    }

    public void pause() {
        if(mController == null) return;
        mController.getTransportControls().pause();
    }

    public void stop() {
        if(mController == null) return;
        mController.getTransportControls().stop();
    }

    public void skipToPrevious() {
        if(mController == null) return;
        mController.getTransportControls().skipToPrevious();
    }

    public void skipToNext() {
        if(mController == null) return;
        mController.getTransportControls().skipToNext();
    }

    @Override
    public void onPlay() {
        super.onPlay();
        android.util.Log.d("MediaPlayerService", "onPlay");

        handlePlay(getContext());
    }

    /**
     * A paused on-demand item resumes; if either player is already playing, nothing happens;
     * otherwise the live stream starts.
     */
    private void handlePlay(MainApplication c) {
        if(c == null) return;
        if(c.isOnDemandPaused()){
            c.pauseResumeOnDemand();
        } else if(c.isOnDemandPlaying() || c.isPlaying()){
            // Do Nothing
        } else{
            c.startStreaming();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.d("MediaPlayerService", "onPause");

        handleOnPause(getContext());
    }

    /**
     * An on-demand item is toggled to paused through pauseResumeOnDemand, but a live stream is
     * stopped instead; an on-demand item that is already paused is left alone.
     */
    private void handleOnPause(MainApplication c) {
        if(c == null) return;
        if(c.isOnDemandPlaying()){
            c.pauseResumeOnDemand();
        } else if(c.isOnDemandPaused()){
            // Do Nothing
        } else if(c.isPlaying()){
            c.stopStreaming();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        android.util.Log.d("MediaPlayerService", "onStop");

        handleOnStop(getContext());
    }

    /**
     * An on-demand item is stopped only while it is playing; a paused one stays paused, and a live
     * stream is stopped.
     */
    private void handleOnStop(MainApplication c) {
        if(c == null) return;
        if(c.isOnDemandPlaying()){
            c.stopOnDemand();
        } else if(c.isOnDemandPaused()){
            // Do Nothing
        } else if(c.isPlaying()){
            c.stopStreaming();
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();

        handleSkipNext(getContext());
    }

    /**
     * On-demand playing or paused comes first and the request goes to the on-demand service;
     * otherwise, while streaming, it goes to the streaming service; a missing binder or service
     * makes the call do nothing.
     */
    private void handleSkipNext(MainApplication c) {
        if(c == null) return;
        if(c.isOnDemandPlaying() || c.isOnDemandPaused()){
            if(c.onDemandServiceBinder != null){
                OnDemandService onDemandService = (OnDemandService) c.onDemandServiceBinder.getOnDemandService();
                if(onDemandService!=null){
                    onDemandService.processNextRequest();
                }
            }
        } else if(c.isOnDemandPaused()){
            // Do Nothing
        } else if(c.isPlaying()){
            if(c.streamingServiceBinder != null){
                StreamingService streamingService = (StreamingService) c.streamingServiceBinder.getStreamingService();
                if(streamingService!=null){
                    streamingService.processNextRequest();
                }
            }
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        handleSkipPrevious(getContext());
    }

    /**
     * Works like handleSkipNext but sends previous requests.
     */
    private void handleSkipPrevious(MainApplication c) {
        if(c == null) return;
        if(c.isOnDemandPlaying() || c.isOnDemandPaused()){
            if(c.onDemandServiceBinder != null){
                OnDemandService onDemandService = (OnDemandService) c.onDemandServiceBinder.getOnDemandService();
                if(onDemandService!=null){
                    onDemandService.processPreviousRequest();
                }
            }
        } else if(c.isOnDemandPaused()){
            // Do Nothing
        } else if(c.isPlaying()){
            if(c.streamingServiceBinder != null){
                StreamingService streamingService = (StreamingService) c.streamingServiceBinder.getStreamingService();
                if(streamingService!=null){
                    streamingService.processPreviousRequest();
                }
            }
        }
    }

    public void setQueue(ArrayList<MediaSessionCompat.QueueItem> queue) {
        if(mSession == null) return;
        mSession.setQueue(queue);
    }

    public MediaControllerCompat getController() {
        if(mSession == null) return null;
        return mSession.getController();
    }

    /**
     * Replaces this handler as the session callback, so the transport methods above stop reaching
     * the handle methods here.
     */
    public void setMediaSessionCallback(MediaSessionCompat.Callback callback) {
        if(mSession == null) return;
        mSession.setCallback(callback);
    }

    public MediaSessionCompat.Token getSessionToken() {
        if(mSession == null) return null;
        return mSession.getSessionToken();
    }
}
