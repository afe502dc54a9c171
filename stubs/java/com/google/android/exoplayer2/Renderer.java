/*
 * Stand-in for ExoPlayer's Renderer: a component the player renders media with and sends messages to.
 */
package com.google.android.exoplayer2;

public interface Renderer extends ExoPlayer.ExoPlayerComponent {
}
