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

	@Override
	public void onReceive(Context context, Intent intent) {
		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		final MainApplication app = MainApplication.getInstance();
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				app.pauseResumeOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (app.isOnDemandPaused()) app.pauseResumeOnDemand();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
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
