package com.renvolia.framework.player;

/**
 * A player that gives way when another app takes the audio focus.
 */
public interface MusicFocusable {

    /**
     * Pairs with onLostAudioFocus, called once the focus comes back.
     */
    void onGainedAudioFocus();

    /**
     * canDuck: playback may go on at a low volume; restartOnGainedAudioFocus: the loss is
     * transient, so playback may resume when focus returns.
     */
    void onLostAudioFocus(boolean canDuck, boolean restartOnGainedAudioFocus);
}
