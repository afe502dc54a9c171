/*
 * Asks the AudioManager for lasting focus on the music stream and passes focus changes on to a
 * MusicFocusable. Each loss becomes two flags: whether playback may duck and whether the loss is
 * temporary.
 */
package com.renvolia.framework.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music stream's audio focus, telling the player when it is gained or
 * lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        // True only when the request is granted.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        // True only when the AudioManager reports that abandoning the focus succeeded.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other focus change code is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            // The flags to onLostAudioFocus are (may duck, temporary). A duckable loss gives
            // (true, true), a temporary loss (false, true) and a lasting loss (false, false).
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusable.onLostAudioFocus(false, false);
                break;
        }
    }
}
