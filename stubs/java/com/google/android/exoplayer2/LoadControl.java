/*
 * Stand-in for ExoPlayer's LoadControl: decides whether the player keeps loading media ahead of playback.
 */
package com.google.android.exoplayer2;

public interface LoadControl {

    /**
     * Asked as media is loaded, with the media time buffered ahead of the playback position
     * (0 when it can't be told, as for a live stream).
     */
    boolean shouldContinueLoading(long bufferedDurationUs);
}
