/*
 * Stand-in for ExoPlayer's TrackSelection: a selection of tracks and the factory that makes them.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
