package com.renvolia.framework.player;

import android.os.Bundle;

import java.util.EventObject;

/**
 * A player state change, sent to AudioEventListeners with the kind of audio it concerns and any
 * data that goes with it (progress, metadata).
 */
public class AudioEvent extends EventObject {

    public enum AudioType {
        LIVE, LIVE_SEEKABLE, ON_DEMAND
    }

    public final StreamingApplication.PlayerState state;
    public final AudioType type;
    public final Bundle params;

    public AudioEvent(Object source, StreamingApplication.PlayerState state, AudioType type) {
        // params is null when nothing goes with the state, so listeners must check it before
        // reading.
        this(source, state, type, null);
    }

    public AudioEvent(Object source, StreamingApplication.PlayerState state, AudioType type, Bundle params) {
        super(source);
        this.state = state;
        this.type = type;
        this.params = params;
    }
}
