package com.renvolia.docsonone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.renvolia.docsonone.DocsOnOneMainApplication.CurrentPodcast;
import com.renvolia.docsonone.DocsOnOneMainApplication.PodcastInfo;
import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Base of the app's activities: plays the current podcast, follows the on-demand player (the
 * now-playing controls and the episode seek bar), opens search results and the menu's screens, and
 * closes when a new MainActivity clears the activity stack.
 */
public class DocsOnOneActivity extends FrameworkActivity implements OnDemandServiceListener, Observer, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	protected DocsOnOneMainApplication docsOnOneApp;
	protected boolean search = false;

	// The episodes handed to the player, by playlist index
	private static ArrayList<PodcastItem> playlist = new ArrayList<>();

	/**
	 * Every activity built on this class finishes when this action is broadcast.
	 */
	private static final String ACTION_CLEAR_ACTIVITY_STACK = "com.renvolia.docsonone.ACTION_CLEAR_ACTIVITY_STACK";
	private BroadcastReceiver clearActivityStackReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		docsOnOneApp = DocsOnOneMainApplication.getInstance();
	}

	/**
	 * Registered once onCreate is over, so the MainActivity whose onCreate sends the broadcast
	 * doesn't receive it and stays, while the activities created before it close.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		clearActivityStackReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(clearActivityStackReceiver, new IntentFilter(ACTION_CLEAR_ACTIVITY_STACK));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is only created in onPostCreate, which may not have run by the time the
		// activity is destroyed.
		if (clearActivityStackReceiver != null) {
			unregisterReceiver(clearActivityStackReceiver);
		}
	}

	/**
	 * Plays CurrentPodcast.podcast within the list it was started from (as filtered there), so
	 * the player can move on to the next episode.
	 */
	protected void startCurrentPodcast() {
		final PodcastInfo info = CurrentPodcast.info;
		ArrayList<PodcastItem> episodes = null;
		int start = 0;
		if (info != null) {
			final PodcastFilter filter = new PodcastFilter();
			// Page 0 is My playlist (the downloads), 2 Education and 3 the last search results;
			// any other page uses the Library feed.
			filter.setPodcasts(info.page == 0 ? docsOnOneApp.infoManager.getDownloadPodcasts() : info.page == 2 ? docsOnOneApp.podcastEducationFeed.getPodcasts()
					: info.page == 3 ? docsOnOneApp.searchPodcasts : docsOnOneApp.podcastFeed.getPodcasts());
			// The filter runs here with the constraint the list was showing, so info.position
			// points at the same row the user tapped.
			filter.publishResults(info.filterConstraint, filter.performFiltering(info.filterConstraint));
			episodes = filter.getLastFilteredPodcasts();
			start = info.position;
		}
		// Falls back to a playlist of just this episode when there is no list, or the list has
		// changed since the tap (shorter now, or another episode at that position).
		if (episodes == null || start >= episodes.size() || !episodes.get(start).id.equals(CurrentPodcast.podcast.id)) {
			episodes = new ArrayList<>();
			episodes.add(CurrentPodcast.podcast);
			start = 0;
		}

		// playlist and items are built in the same order, so an index from the player picks the
		// same episode in playlist (see setPlaylistIdx).
		playlist = new ArrayList<>();
		final ArrayList<OnDemandItem> items = new ArrayList<>();
		for (PodcastItem episode : episodes) {
			playlist.add(episode);
			items.add(docsOnOneApp.getPlayerItem(episode));
		}

		// start is always valid here: it was checked against episodes.size(), or reset to 0 in a
		// one-episode list.
		ATInternetManager.getInstance().setOnDemand(playlist.get(start).toATInternetOnDemandItem());
		docsOnOneApp.initOnDemand(items, start, false);
		docsOnOneApp.startOnDemand();
	}

	/**
	 * Opens the search results for a keyword and the refine choices (empty for none).
	 */
	protected void search(String query, String theme, String county, String year, boolean saveSearch) {
		final Intent intent = new Intent(thisActivity, SearchActivity.class);
		intent.putExtra(SearchActivity.QUERY_KEY, query);
		intent.putExtra(SearchActivity.THEME_KEY, theme);
		intent.putExtra(SearchActivity.COUNTY_KEY, county);
		intent.putExtra(SearchActivity.BROADCAST_YEAR_KEY, year);
		startActivity(intent);
	}

	/**
	 * e.g. 65000 gives "01:05"
	 */
	public String getTimeFromMs(int ms) {
		// Integer division drops the milliseconds, so 65999 also gives "01:05".
		return DateUtils.formatElapsedTime(ms / 1000);
	}

	/**
	 * e.g. 65000 gives "1 minutes 5 seconds", for the screen reader
	 */
	public String getAccesibleTimeFromMs(int ms) {
		// Minutes don't wrap into hours: 3725000 gives "62 minutes 5 seconds".
		return (ms / 60000) + " minutes " + (ms / 1000 % 60) + " seconds";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up closes this screen and shows whatever is below it.
			case android.R.id.home:
				finish();
				return true;
			case R.id.menuSearch:
				startActivity(new Intent(thisActivity, SearchComposerActivity.class));
				return true;
			case R.id.menuSleepTimer:
				startActivity(new Intent(thisActivity, SleepTimerActivity.class));
				return true;
			case R.id.menuSettings:
				startActivity(new Intent(thisActivity, SettingsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The now-playing play/pause button and buffering indicator, where the screen has them.
	 */
	@Override
	public void setState(final PlayerState state) {
		// Player callbacks may come off the UI thread, so the views are only touched on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ImageButton btnOnDemandPlayStop = (ImageButton) findViewById(R.id.btnOnDemandPlayStop);
				final View prgOnDemandBuffering = findViewById(R.id.prgOnDemandBuffering);
				// Screens without the now-playing controls show no state.
				if (btnOnDemandPlayStop == null || prgOnDemandBuffering == null) {
					return;
				}
				switch (state) {
					case IDLE:
					case PAUSED:
					case STOPPED:
						btnOnDemandPlayStop.setImageResource(R.drawable.play_button);
						btnOnDemandPlayStop.setContentDescription(getString(R.string.talkback_play_button));
						prgOnDemandBuffering.setVisibility(View.GONE);
						break;
					case BUFFERING:
						btnOnDemandPlayStop.setImageResource(R.drawable.blank_button);
						btnOnDemandPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
						prgOnDemandBuffering.setVisibility(View.VISIBLE);
						break;
					case PLAYING:
						btnOnDemandPlayStop.setImageResource(R.drawable.pause_button);
						btnOnDemandPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
						prgOnDemandBuffering.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void setError(String error) {
		Log.e("On-demand error: " + error);
	}

	@Override
	public void setProgressPercent(int progressPercent) {
	}

	@Override
	public void setMetadata(String metadata) {
	}

	@Override
	public void setBufferPercent(int bufferPercent) {
	}

	/**
	 * The player moved to another episode of its list: it becomes the current podcast.
	 */
	@Override
	public void setPlaylistIdx(int playlistIdx) {
		// An index outside the last playlist changes nothing.
		if (playlistIdx < 0 || playlistIdx >= playlist.size()) {
			return;
		}
		CurrentPodcast.podcast = playlist.get(playlistIdx);
		if (CurrentPodcast.info != null) {
			// Keeps info in step, so a later startCurrentPodcast finds this episode at its
			// position again.
			CurrentPodcast.info.position = playlistIdx;
		}
	}

	public Context getContext() {
		return this;
	}

	/**
	 * One notice of a feed is enough: its lists are read when they are shown.
	 */
	@Override
	public void update(Observable observable, Object data) {
		observable.deleteObserver(this);
	}

	/**
	 * The episode seek bar only moves while an episode plays.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes the touch, so the bar can't be dragged while nothing plays.
		return !docsOnOneApp.isOnDemandPlaying();
	}

	/**
	 * The seek bar runs 0..99 over the episode's duration.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// The long cast stops duration × progress overflowing an int: 30000000 ms × 99 is over
			// 2^31. For example, a 1800000 ms episode at 50 seeks to 900000 ms.
			docsOnOneApp.seekOnDemand((int) ((long) docsOnOneApp.getOnDemandDuration() * progress / 100));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
