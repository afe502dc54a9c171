package com.renvolia.docsonone;

import android.app.DownloadManager;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.data.PodcastFeed;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.data.RefineFeed;
import com.renvolia.docsonone.data.UserInfoManager;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;

/**
 * The app's Application: its feeds (Library, Education and the search refine lists, at the
 * config's urls/podcastFeedUrl, urls/educationFeedUrl and urls/refineFeedUrl), the playlist
 * database and downloads, the last search results and the sleep timer.
 */
public class DocsOnOneMainApplication extends MainApplication implements AudioEventListener {

	/**
	 * The episode the player was last given, and where on screen it was started from.
	 */
	public static class CurrentPodcast {
		/**
		 * Static, so the activities and the car's service share the same current episode.
		 */
		public static PodcastItem podcast = null;
		public static PodcastInfo info = null;
	}

	/**
	 * page: 0 My playlist, 1 Library, 2 Education, 3 search results; position in that list as
	 * filtered by filterConstraint.
	 */
	public class PodcastInfo {
		public int page;
		public int position;
		/**
		 * Empty means the list unfiltered.
		 */
		public String filterConstraint = "";
	}

	public PodcastFeed podcastFeed = new PodcastFeed();
	public PodcastFeed podcastEducationFeed = new PodcastFeed();
	public RefineFeed refineFeed = new RefineFeed();
	public UserInfoManager infoManager;
	public DownloadManager podcastDownloadManager;
	public ArrayList<PodcastItem> searchPodcasts;

	/**
	 * Total keeps the length that was set, for the confirmation message; Remaining counts down.
	 * Both are 0 when no timer runs.
	 */
	public int sleepTimerSecondsTotal = 0;
	public int sleepTimerSecondsRemaining = 0;
	public boolean sleepOnDocEnd = false;

	public static DocsOnOneMainApplication getInstance() {
		return (DocsOnOneMainApplication) theApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setIntroActivityClass(IntroActivity.class);
		infoManager = new UserInfoManager(this);
		// Application onCreate runs before any activity or service, so the database is open before
		// the playlist is read.
		infoManager.openDb();
		podcastDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		addAudioEventListener(this);
	}

	@Override
	protected void updateStatus(InitStatus status, Object data) {
		// The config is loaded by now: it gives the feeds their addresses and sets up analytics.
		if (status == InitStatus.STATUS_INITIALISED) {
			podcastFeed.setUrl(config.getValue("urls", "podcastFeedUrl"));
			podcastEducationFeed.setUrl(config.getValue("urls", "educationFeedUrl"));
			refineFeed.setUrl(config.getValue("urls", "refineFeedUrl"));
			ATInternetManager.getInstance().config(config, appName, Utils.getVersionName(this, getClass()), appName);
		}
		// Called after the urls are set, so anything told of the new status finds the feeds
		// already given their addresses.
		super.updateStatus(status, data);
	}

	/**
	 * What the player is given for an episode: a downloaded one plays from its file (a Chromecast
	 * is still given its address).
	 */
	public OnDemandItem getPlayerItem(PodcastItem episode) {
		final PodcastItem downloaded = infoManager.getDownloadedPodcast(episode.id);
		// An episode not downloaded plays from its own address.
		if (downloaded == null) {
			return episode;
		}
		final OnDemandItem item = new OnDemandItem(episode.title, episode.description, downloaded.downloadUri, downloaded.downloadUri, episode.imageUrl, episode.mimeType, episode.hqUrl);
		// The episode's id is copied, so the item still matches it by id.
		item.id = episode.id;
		return item;
	}

	private final Runnable sleepTimerTask = new Runnable() {
		@Override
		public void run() {
			// The count goes down before the check: setSleepTimer(1) stops playback on the first
			// tick, one second later. A value of 0 or less stops at that same tick.
			sleepTimerSecondsRemaining--;
			if (sleepTimerSecondsRemaining > 0) {
				// The task posts itself again each second until the count runs out.
				handler.postDelayed(this, 1000);
			} else {
				cancelSleepTimer();
				stopOnDemand();
			}
		}
	};

	/**
	 * Stops on-demand playback after the given number of seconds, counting down each second.
	 */
	public void setSleepTimer(int seconds) {
		// Any countdown already running is removed, so only one ever ticks.
		handler.removeCallbacks(sleepTimerTask);
		sleepTimerSecondsTotal = seconds;
		sleepTimerSecondsRemaining = seconds;
		handler.postDelayed(sleepTimerTask, 1000);
	}

	public void cancelSleepTimer() {
		handler.removeCallbacks(sleepTimerTask);
		sleepTimerSecondsTotal = 0;
		sleepTimerSecondsRemaining = 0;
	}

	/**
	 * With sleepOnDocEnd, the player moving on from the episode that ended stops playback.
	 */
	@Override
	public void audioEventReceived(AudioEvent ae) {
		if (sleepOnDocEnd && ae.type == AudioEvent.AudioType.ON_DEMAND && ae.state == PlayerState.NEXT) {
			// One-shot: cleared here, so the episodes after it play on.
			sleepOnDocEnd = false;
			cancelSleepTimer();
			// Posted, as the player starts the next episode after telling its listeners
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopOnDemand();
				}
			});
		}
	}
}
