package com.renvolia.framework.player;

import android.app.Service;

/**
 * The base of the framework's audio services (live, on demand, Chromecast notification).
 */
public abstract class AudioService extends Service {
}
