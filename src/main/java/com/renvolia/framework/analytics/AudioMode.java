package com.renvolia.framework.analytics;

/**
 * Where audio is playing, reported with the stream and podcast events.
 */
public enum AudioMode {
    DEFAULT_MODE, CHROMECAST_MODE, ANDROID_AUTO_MODE, ANDROID_TV_MODE
}
