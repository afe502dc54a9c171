package com.renvolia.framework.player;

/**
 * Hears the stream titles (Shoutcast/Icecast metadata) read from a live stream.
 */
public interface IcyMetadataCallback {

    /**
     * Gets the whole metadata text, never empty, on the thread that reads the stream.
     */
    void playerMetadata(String metadataText);
}
