package com.renvolia.framework.controller.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.fragment.ExitDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Base of the framework's and the app's activities: the application, a handler, the options menu
 * named by menuResourceId, the exit dialog on Back, the foreground tracking of the application and
 * each screen's start and stop in its analytics.
 */
public class FrameworkActivity extends AppCompatActivity implements ExitDialogFragment.ExitDialogListener {

	protected MainApplication app;
	protected Handler handler;
	protected AppCompatActivity thisActivity;

	// 0 means no options menu
	protected int menuResourceId = 0;
	// When false, onKeyBack closes the activity without asking
	protected boolean showExitDialog = false;
	private boolean showActionBar = false;

	/**
	 * Must be called before super.onCreate, which applies the theme.
	 */
	protected void showActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate; any later and the action bar theme would
		// not apply.
		if (showActionBar) {
			setTheme(R.style.AppTheme_ActionBar);
		}
		super.onCreate(savedInstanceState);
		// app is only assigned here, so it is null before onCreate, and onStart, onStop and
		// onDestroy depend on it.
		app = MainApplication.getInstance();
		handler = new Handler();
		thisActivity = this;
		// Registered for the application's foreground tracking through a weak reference, so the
		// application does not keep this activity alive.
		app.registerLifeCycleManagement(new WeakReference<AppCompatActivity>(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics may be absent; screens still start and stop without it.
		if (app.analytics != null) {
			app.analytics.sendAnalyticsStartActivity(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (app.analytics != null) {
			app.analytics.sendAnalyticsStopActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		app.unRegisterLifeCycleManagement(new WeakReference<AppCompatActivity>(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menuResourceId != 0) {
			getMenuInflater().inflate(menuResourceId, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Activities call this for Back. The dialog's choices come back as onExit or onMinimise.
	 */
	public void onKeyBack() {
		if (showExitDialog) {
			new ExitDialogFragment().show(getSupportFragmentManager(), "ExitDialogFragment");
		} else {
			finish();
		}
	}

	@Override
	public void onExit() {
		// The application shuts down first, then this screen closes.
		app.exit();
		finish();
	}

	@Override
	public void onMinimise() {
		// Sends the whole task to the background instead of closing it, even when this is not the
		// root activity.
		moveTaskToBack(true);
	}
}
