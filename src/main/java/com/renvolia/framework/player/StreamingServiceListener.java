package com.renvolia.framework.player;

/**
 * Hears the live stream: its state, errors, stream titles and how long the buffer took to fill.
 */
public interface StreamingServiceListener {

    /**
     * Receives each player state change as a StreamingApplication.PlayerState value.
     */
    void setState(StreamingApplication.PlayerState state);

    void setError(String error);

    void setMetadata(String metadata);

    void setTimeToFillBuffer(long timeTaken);
}
