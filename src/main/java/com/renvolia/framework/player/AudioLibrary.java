package com.renvolia.framework.player;

/**
 * The player library a service's binder plays through: the platform MediaPlayer or ExoPlayer.
 */
public enum AudioLibrary {
    NATIVE, EXO
}
