/*
 * Static wrappers that register and unregister a receiver component for media button events on the
 * given AudioManager. They use the platform's deprecated calls, which is why that warning is
 * suppressed.
 */
package com.renvolia.framework.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Routes the media buttons (headset, Bluetooth) to the app's receiver.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
