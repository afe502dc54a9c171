/*
 * Maps the key codes filtered by OnDemandIntentReceiver.pressedKey onto starting and stopping the
 * live stream. With no pause for a stream, Pause acts as Stop, and Next and Previous match no
 * case.
 */
package com.renvolia.docsonone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renvolia.framework.controller.MainApplication;

/**
 * Media buttons (headset, lock screen) onto the live player, which starts and stops.
 */
public class StreamingIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final MainApplication app = MainApplication.getInstance();
		switch (OnDemandIntentReceiver.pressedKey(intent)) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// The toggle keys go by isPlaying alone: playing stops, anything else starts.
				if (app.isPlaying()) app.stopStreaming();
				else app.startStreaming();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (!app.isPlaying()) app.startStreaming();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				app.stopStreaming();
				break;
		}
	}
}
