package com.renvolia.framework.model;

/**
 * One playlist entry: the stream file URL and its length in seconds, -1 when unknown.
 */
public class PlayListEntry {

    /**
     * May hold surrounding blanks; GetStreamingUrl trims them.
     */
    public String file;
    public int length;
}
