/*
 * Stand-in for ExoPlayer's Format: a media format, carried in load event callbacks.
 */
package com.google.android.exoplayer2;

public final class Format {

    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
