/*
 * Stand-in for ExoPlayer's ExoPlayerFactory: makes the stand-in player.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Ignores trackSelector; the library's player uses it.
     */
    public static ExoPlayer newInstance(Renderer[] renderers, TrackSelector trackSelector, LoadControl loadControl) {
        return new MediaPlayerExoPlayer(renderers, loadControl);
    }
}
