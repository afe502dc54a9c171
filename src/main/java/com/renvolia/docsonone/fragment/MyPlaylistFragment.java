/*
 * Lists the podcasts stored for download, showing download indicators, and keeps their progress
 * current while the fragment is visible. onResume rebuilds the list from the info manager and
 * starts the base class poll timer; onPause stops it, so polling runs only between resume and
 * pause. A tap opens PodcastActivityV2 with the row position and list code 0.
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

import java.util.ArrayList;

/**
 * Fragment class to hold list of downloaded (pending or completed) podcast
 */
public class MyPlaylistFragment extends DocsOnOneFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("onCreateView()");

		rootView = (ViewGroup) inflater.inflate(R.layout.my_playlist, container,
				false);

		if (app == null || !app.frameworkInitialised) {
			return rootView;
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping here means no poll runs while the fragment is paused.
		stopDownloadPollTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is built before the timer starts, so the first poll has an adapter to notify
		// whenever the stored list is not null.
		refreshList();
		startDownloadPollTimer();
	}

	public void refreshList() {
		Log.d("refreshList()");

		ListView lstItems = (ListView) rootView.findViewById(R.id.lstItems);
		podcasts = app.infoManager.getDownloadPodcasts();
		if (podcasts != null) {
			// The adapter gets a copy of the stored download list.
			adapter = new PodcastItemAdapter(app, R.id.txtPodcastTitle,
					new ArrayList<PodcastItem>(podcasts));
			// Shows each item's download indicator, which the poll keeps current.
			adapter.showDownloadIndicator(true);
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
			i.putExtra("podcastList", 0);
			startActivity(i);
		}
	};
}
