/*
 * Stand-in for ExoPlayer's TrackGroupArray: the track groups of the media, carried in onTracksChanged.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray();
}
