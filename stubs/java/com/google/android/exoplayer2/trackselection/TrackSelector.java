/*
 * Stand-in for ExoPlayer's TrackSelector: chooses the tracks a player renders; the stand-in plays the media's default track.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
