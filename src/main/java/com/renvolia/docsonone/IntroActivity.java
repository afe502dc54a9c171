package com.renvolia.docsonone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;

/**
 * The launcher: starts the framework against the config (the "configUrl" setting, else
 * R.string.config_url, with R.raw.config bundled as fallback; the "sharedSettingsUrl" setting, when
 * set, moves the shared settings too; the car's start applies the same) and opens the main screen,
 * or tells the user why it can't.
 */
public class IntroActivity extends FrameworkActivity implements MainApplication.FrameworkInitialisedListener, MessageDialogFragment.MessageDialogListener {

	public static final String CONFIG_URL_KEY = "configUrl";
	public static final String SHARED_SETTINGS_URL_KEY = "sharedSettingsUrl";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the framework has already started (for example by the car's service), the app goes
		// straight on without starting it again.
		if (app.frameworkInitialised) {
			onFrameworkInitialised(MainApplication.InitStatus.STATUS_INITIALISED, null);
			return;
		}
		setLocations(app);
		app.initFramework(this);
	}

	/**
	 * Points the framework at the shared settings and the config that the app's settings name.
	 */
	public static void setLocations(MainApplication app) {
		// The shared settings only move when the setting is stored.
		if (app.settings.contains(SHARED_SETTINGS_URL_KEY)) {
			app.setSharedSettingsLocation(app.settings.getString(SHARED_SETTINGS_URL_KEY), R.raw.shared_settings_android_enc);
		}
		// A stored configUrl wins over R.string.config_url.
		app.setConfigLocation(app.settings.contains(CONFIG_URL_KEY) ? app.settings.getString(CONFIG_URL_KEY) : app.getString(R.string.config_url), R.raw.config);
	}

	/**
	 * Called from the framework's init thread.
	 */
	@Override
	public void onFrameworkInitialised(final MainApplication.InitStatus status, Object data) {
		// Starting an activity and showing the dialog are moved onto the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == MainApplication.InitStatus.STATUS_INITIALISED) {
					startActivity(new Intent(thisActivity, MainActivity.class));
					// Finished, so Back from the main screen doesn't return here.
					finish();
				} else {
					final MessageDialogFragment dialog = new MessageDialogFragment();
					// The array is indexed by the status's ordinal, so it needs one message per
					// InitStatus value, in the enum's order.
					dialog.init(getString(R.string.app_name), getResources().getStringArray(R.array.init_status_messages)[status.ordinal()], false);
					dialog.show(getSupportFragmentManager(), "InitStatusDialogFragment");
				}
			}
		});
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// The app can't go on without the framework, so either button closes it.
		finish();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		finish();
	}
}
