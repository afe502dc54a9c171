/*
 * Stand-in for ExoPlayer's MediaCodecAudioRenderer: the audio renderer; its volume message sets the player's volume.
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {

    /** Set by the player the renderer is given to. */
    public interface VolumeOutput {
        void setVolume(float volume);
    }

    private VolumeOutput output;

    /**
     * The codec selector is ignored here, unlike ExoPlayer.
     */
    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
    }

    public void setVolumeOutput(VolumeOutput output) {
        this.output = output;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == C.MSG_SET_VOLUME && output != null) output.setVolume((Float) message);
    }
}
