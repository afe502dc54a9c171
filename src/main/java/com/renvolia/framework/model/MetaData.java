package com.renvolia.framework.model;

/**
 * A stream title and the time it was received, in epoch milliseconds.
 */
public class MetaData {

    public String metadata;
    /**
     * Epoch milliseconds, comparable with System.currentTimeMillis.
     */
    public long receiveTime;

    public MetaData(String metadata, long receiveTime) {
        this.metadata = metadata;
        this.receiveTime = receiveTime;
    }
}
