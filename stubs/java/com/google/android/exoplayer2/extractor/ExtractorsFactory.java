/*
 * Stand-in for ExoPlayer's ExtractorsFactory: the container extractors for progressive media; the stand-in player leaves extraction to the platform's MediaPlayer.
 */
package com.google.android.exoplayer2.extractor;

/**
 * Unlike ExoPlayer's, this stub declares no createExtractors method.
 */
public interface ExtractorsFactory {
}
