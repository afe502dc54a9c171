/*
 * Base fragment that takes the application's context and handler in onCreate, keeps the hosting
 * activity from onAttach, and polls the download manager on a repeating timer to refresh progress
 * for the stored download podcasts. startDownloadPollTimer posts a runnable that calls
 * updateDownloadStatus and then schedules itself again, so polling continues until
 * stopDownloadPollTimer removes it. updateDownloadStatus copies status, percent and local URI from
 * each matching DownloadManager row into the stored item, deletes items that have no row, and
 * redraws the list through the adapter a subclass has set. The timer methods need app and handler
 * to be set first.
 */
package com.renvolia.docsonone.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.renvolia.docsonone.DocsOnOneActivity;
import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.list.PodcastItemAdapter;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class DocsOnOneFragment extends Fragment {

	protected DocsOnOneMainApplication app;

	protected Handler handler;
	protected Context appContext;

	protected ViewGroup rootView = null;
	protected DocsOnOneActivity parentActivity = null;

	protected ArrayList<PodcastItem> podcasts = null;
	protected PodcastItemAdapter adapter = null;

	protected ImageButton btnPlayerPlayStop = null;
	protected View prgBuffering = null;

	protected boolean isVisible = false;

	public static DocsOnOneFragment newInstance() {
		DocsOnOneFragment fragment = new DocsOnOneFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate()");
		super.onCreate(savedInstanceState);

		// Get a handle to the application to get the context and handler
		app = DocsOnOneMainApplication.getInstance();
		// If the application instance or its context is missing, appContext and handler stay null,
		// and the poll timer methods, which call handler directly, cannot be used.
		if (app != null && app.getApplicationContext() != null) {
			appContext = app.getApplicationContext();
			handler = app.handler;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app = null;
		appContext = null;
		rootView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must be a DocsOnOneActivity, or this cast throws
		// ClassCastException.
		parentActivity = (DocsOnOneActivity) activity;
	}

	protected void startDownloadPollTimer() {
		// Removing any pending run first keeps at most one poll queued, so calling start twice
		// does not double the polling rate.
		handler.removeCallbacks(onDownloadPollTimerTask);
		// The delay is read from the config in seconds and turned into milliseconds, e.g. "5"
		// gives 5000 ms; a value that is not an integer throws NumberFormatException.
		handler.postDelayed(onDownloadPollTimerTask, Integer.parseInt(app.config
				.getValue("misc", "downloadPollTimeSecs")) * 1000);
	}

	protected void stopDownloadPollTimer() {
		handler.removeCallbacks(onDownloadPollTimerTask);
	}

	/**
	 * Each run updates once and then reschedules itself, which turns a single delayed post into a
	 * repeating poll on the handler's thread.
	 */
	private Runnable onDownloadPollTimerTask = new Runnable() {
		@Override
		public void run() {
			updateDownloadStatus();
			startDownloadPollTimer();
		}
	};

	public void updateDownloadStatus() {

		ArrayList<PodcastItem> downloadPlaylist = app.infoManager.getDownloadPodcasts();
		// A null or empty download list does nothing, not even a display refresh.
		if (downloadPlaylist != null && downloadPlaylist.size() > 0) {

			// ids is kept parallel to downloadPlaylist so that index i in the removal loop below
			// refers to the same item.
			long[] ids = new long[downloadPlaylist.size()];
			ArrayList<Long> foundIds = new ArrayList<Long>();
			boolean deleted = false;

			for (int i = 0; i < downloadPlaylist.size(); i++) {
				ids[i] = downloadPlaylist.get(i).downloadId;
			}

			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			// One query covers all stored download ids.
			downloadQuery.setFilterById(ids);
			Cursor cur = app.podcastDownloadManager.query(downloadQuery);

			if (cur != null && cur.moveToFirst()) {
				do {
					long downloadId = cur.getLong(cur
							.getColumnIndex(DownloadManager.COLUMN_ID));
					// Every id the manager returns is recorded, so ids it no longer knows about
					// can be found afterwards.
					foundIds.add(downloadId);
					for (int i = 0; i < downloadPlaylist.size(); i++) {
						PodcastItem itm = downloadPlaylist.get(i);
						if (downloadId == itm.downloadId) {
							itm.downloadStatus = cur.getInt(cur
									.getColumnIndex(DownloadManager.COLUMN_STATUS));
							float size = (float) cur.getLong(cur
									.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							float transferred = (float) cur
									.getLong(cur
											.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
							// Float division, e.g. 2,500,000 of 10,000,000 bytes gives 0.25 and a
							// downloadPercent of 25; a total size of zero does not throw.
							float progress = transferred / size;
							itm.downloadPercent = (int) (progress * 100);
							itm.downloadUri = cur.getString(cur
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							app.infoManager.updateDownloadPodcast(itm);
							// Only the first item with this download id is updated.
							break;
						}
					}
				} while (cur.moveToNext());
			}
			if (cur != null) cur.close();

			// Remove podcasts whose downloads the Download Manager did not
			// return
			for (int i = 0; i < downloadPlaylist.size(); i++) {
				// The long is boxed to compare with the Long list by value; an item with no row is
				// deleted by its item id, not its download id.
				if (!foundIds.contains(ids[i])) {
					app.infoManager.deleteDownloadPodcast(downloadPlaylist.get(i).id);
					deleted = true;
				}
			}

			// Called only when the list was non-empty, after all updates and deletions.
			updateDownloadDisplay(deleted);
		}
	}

	/**
	 * The redraw is posted to the UI thread because the list view must be changed there; nothing
	 * happens once parentActivity is null, and the adapter set by the subclass must not be null.
	 */
	protected void updateDownloadDisplay(boolean refreshAll) {
		if (parentActivity != null) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
