/*
 * Registers or unregisters the platform RemoteControlClient inside a RemoteControlClientCompat
 * with an AudioManager. The client is unwrapped first because AudioManager only takes the platform
 * type.
 */
package com.renvolia.framework.player;

import android.media.AudioManager;

/**
 * Registers the player's remote control with the audio manager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClientObject());
    }
}
