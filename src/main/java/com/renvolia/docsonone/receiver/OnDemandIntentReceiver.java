/*
 * Turns a media-button broadcast into at most one call on the application's on-demand player.
 * pressedKey filters the intent down to a single key code and is shared with the live-stream
 * receiver; onReceive only maps that code.
 */
package com.renvolia.docsonone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renvolia.framework.controller.MainApplication;

/**
 * Media buttons (headset, lock screen) onto the on-demand player.
 */
public class OnDemandIntentReceiver extends BroadcastReceiver {

	/**
	 * The media button pressed down in a media-button broadcast, else KEYCODE_UNKNOWN.
	 */
	static int pressedKey(Intent intent) {
		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the down half of a press counts, so a press and its release act once; a wrong
		// action, a missing event or a key-up gives KEYCODE_UNKNOWN, which no case matches.
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return KeyEvent.KEYCODE_UNKNOWN;
		}
		return event.getKeyCode();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final MainApplication app = MainApplication.getInstance();
		switch (pressedKey(intent)) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				app.pauseResumeOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				// Play resumes only a paused episode, so Play while playing or stopped does
				// nothing.
				if (app.isOnDemandPaused()) app.pauseResumeOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				// Pause toggles only a running, unpaused episode, so a second Pause does not
				// resume it.
				if (app.isOnDemandPlaying() && !app.isOnDemandPaused()) app.pauseResumeOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				app.nextOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				app.previousOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				app.stopOnDemand();
				break;
		}
	}
}
