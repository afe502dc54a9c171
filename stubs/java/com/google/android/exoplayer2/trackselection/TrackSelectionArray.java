/*
 * Stand-in for ExoPlayer's TrackSelectionArray: the selected tracks, carried in onTracksChanged.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
