/*
 * Shows the education podcast feed in a list and opens the player for a tapped row. onCreateView
 * first fills the list from the feed's current podcasts, then, when the network is up, registers
 * as an observer and starts the feed. update unregisters after the first notification and rebuilds
 * the list on the UI thread unless the feed reported an Exception. Tapping passes the row position
 * and list code 2 to PodcastActivityV2.
 */
package com.renvolia.docsonone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvolia.docsonone.PodcastActivityV2;
import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.list.PodcastItemAdapter;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class EducationFragment extends DocsOnOneFragment implements Observer {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("onCreateView()");

		rootView = (ViewGroup) inflater.inflate(R.layout.education, container,
				false);

		// Before the framework is ready the bare layout is returned, with no list and no feed
		// started.
		if (app == null || !app.frameworkInitialised) {
			return rootView;
		}
		refreshList();
		if (Utils.isNetworkConnected(app)) {
			// The observer is added before the feed starts so its notification cannot be missed.
			app.podcastEducationFeed.addObserver(this);
			app.podcastEducationFeed.startFeed();
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void refreshList() {
		Log.d("refreshList()");

		ListView lstItems = (ListView) rootView.findViewById(R.id.lstItems);
		podcasts = app.podcastEducationFeed.getPodcasts();
		if (podcasts != null) {
			// The adapter gets a copy of the feed's list.
			adapter = new PodcastItemAdapter(app, R.id.txtPodcastTitle,
					new ArrayList<PodcastItem>(podcasts));
			lstItems.setAdapter(adapter);
			lstItems.setOnItemClickListener(onItemClickListener);
		}
	}

	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			Log.d("onItemClick()");
			Log.d("position: " + position);
			Intent i = new Intent(parentActivity, PodcastActivityV2.class);
			i.putExtra("position", position);
			// This fragment sends 2; the library sends 1 and the playlist 0.
			i.putExtra("podcastList", 2);
			startActivity(i);
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		if (observable == app.podcastEducationFeed) {
			Log.d("observable == app.podcastEducationFeed");
			// The observer is one-shot; each call to onCreateView registers it again.
			app.podcastEducationFeed.deleteObserver(this);

			// Only an object whose class is exactly Exception counts as failure, and data must not
			// be null; any other value rebuilds the list.
			if (data.getClass() == Exception.class) {

				Log.e("Failed to download educational podcasts...using cached podcasts");

			} else {
				if (parentActivity != null) {
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The check is repeated inside the posted runnable, which runs later.
							if (parentActivity != null) {
								refreshList();
							}
						}
					});
				}
			}
		}
	}

}
