/*
 * Stand-in for ExoPlayer's CommentFrame: an ID3 comment frame.
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class CommentFrame implements Metadata.Entry {

    public final String id = "COMM";
    public final String text;

    /**
     * ExoPlayer's frame also takes language and description; this stub keeps the text only.
     */
    public CommentFrame(String text) {
        this.text = text;
    }
}
