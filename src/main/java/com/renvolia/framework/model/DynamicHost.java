package com.renvolia.framework.model;

/**
 * The host chosen for a dynamic host group; the timeout is in seconds.
 */
public class DynamicHost {

    public String hostName;
    /**
     * Seconds, not milliseconds; convert before handing it to an HTTP client.
     */
    public int timeout;
}
