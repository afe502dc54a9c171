package com.renvolia.framework.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a file into the feed cache (set with setCache) and notifies its local path as a
 * String.
 */
public class AudioFeed extends Feed {

    @Override
    public void parseData(InputStream inputStream) {
        // The body is closed unread; observers get the cached file's path instead.
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        setChanged();
        notifyObservers(getPathFromCache());
    }
}
