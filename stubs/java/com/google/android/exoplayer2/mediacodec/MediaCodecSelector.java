/*
 * Stand-in for ExoPlayer's MediaCodecSelector: which decoders an audio renderer may use.
 */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
