/*
 * Callbacks for on-demand playback on a cast device: its player state, its error text and its
 * progress percentage.
 */
package com.renvolia.framework.chromecast;

import com.renvolia.framework.player.StreamingApplication;

/**
 * Hears on-demand playback on the Chromecast.
 */
public interface ChromecastOnDemandListener {

    void setState(StreamingApplication.PlayerState state);

    void setError(String error);

    void setProgressPercent(int progressPercent);
}
