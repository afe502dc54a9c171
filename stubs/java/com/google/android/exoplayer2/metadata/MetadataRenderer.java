/*
 * Stand-in for ExoPlayer's MetadataRenderer: the renderer whose output hears metadata in the
 * media. The stand-in player renders no metadata frames, so the output is not called.
 */
package com.google.android.exoplayer2.metadata;

import android.os.Looper;

import com.google.android.exoplayer2.Renderer;

public final class MetadataRenderer implements Renderer {

    public interface Output {
        void onMetadata(Metadata metadata);
    }

    private final Output output;
    private final Looper outputLooper;

    public MetadataRenderer(Output output, Looper outputLooper) {
        this.output = output;
        this.outputLooper = outputLooper;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
