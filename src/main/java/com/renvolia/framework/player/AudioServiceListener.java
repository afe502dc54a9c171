package com.renvolia.framework.player;

import android.content.Context;

/**
 * Hears the live player's state; the Chromecast takes its context from it.
 */
public interface AudioServiceListener {

    void setState(StreamingApplication.PlayerState state);

    void setError(String error);

    Context getContext();
}
