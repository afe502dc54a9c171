/*
 * Shows one switch for downloading over mobile data, starting from the stored "downloadOn3G4G"
 * setting, and writes every change back. Like the other screens, it closes at once if the app
 * framework is not initialised.
 */
package com.renvolia.docsonone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Switch;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.framework.utils.Log;

public class SettingsActivity extends DocsOnOneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		if (app == null || !app.frameworkInitialised) {
			this.finish();
			return;
		}

		setContentView(R.layout.settings);
		((Switch) findViewById(R.id.swDownloadOn3G4G)).setChecked(app.settings.getBoolean("downloadOn3G4G"));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            menuResourceId = R.menu.empty_menu;
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

	}

    @Override
    public void onResume() {
        super.onResume();
        ATInternetManager.getInstance().tagScreen("docsonone.settings", "audio");
    }

	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Takes the switch itself as its view and stores its checked state under the same key read in
     * onCreate. It saves immediately so the choice persists.
     */
    public void onDownloadOn3G4GButtonListener(View view) {
        Log.d("onDownloadOn3G4GButtonListener()");
        Switch sw = (Switch) view;
        app.settings.set("downloadOn3G4G", sw.isChecked());
        app.settings.save();
    }
}
