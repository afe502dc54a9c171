package com.renvolia.docsonone;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.util.Pair;

import com.renvolia.docsonone.DocsOnOneMainApplication.CurrentPodcast;
import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.data.PodcastFeed;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.framework.androidauto.AimAndroidAutoService;
import com.renvolia.framework.androidauto.MediaIDHelper;
import com.renvolia.framework.androidauto.MetaDataHelper;
import com.renvolia.framework.androidauto.QueueHelper;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * The car's view of the app: the Library, Education and My playlist lists of episodes. An episode
 * plays with the rest of its list as the queue; its media id is "episode id|list".
 */
public class DocsOnOneAndroidAutoService extends AimAndroidAutoService<Object, PodcastItem> {

	/**
	 * The browse root. The three list ids below are its children, and each one is also the second
	 * part of its episodes' media ids.
	 */
	private static final String ROOT = "__ROOT__";
	private static final String LIBRARY = "library";
	private static final String EDUCATION = "education";
	private static final String PLAYLIST = "playlist";

	private DocsOnOneMainApplication docsOnOneApp;

	@Override
	public void onCreate() {
		super.onCreate();
		docsOnOneApp = DocsOnOneMainApplication.getInstance();
	}

	/**
	 * The car's start points the framework where the launcher does.
	 */
	@Override
	protected void initialiseFramework() {
		// Set before initFramework, so the car starts against the same config and shared settings
		// as IntroActivity.
		IntroActivity.setLocations(docsOnOneApp);
		docsOnOneApp.initFramework(this);
	}

	/**
	 * Called when the framework has started for the car, on its init thread.
	 */
	@Override
	protected void initialiseApp() {
		// Posted to the app's handler, so appInitialised runs there and not on the init thread.
		docsOnOneApp.handler.post(new Runnable() {
			@Override
			public void run() {
				appInitialised();
			}
		});
	}

	@Override
	public boolean isAppInitialised() {
		return docsOnOneApp.frameworkInitialised;
	}

	private PodcastFeed getFeed(String list) {
		// The playlist has no feed: its episodes come from the downloads database.
		return LIBRARY.equals(list) ? docsOnOneApp.podcastFeed : EDUCATION.equals(list) ? docsOnOneApp.podcastEducationFeed : null;
	}

	private ArrayList<PodcastItem> getEpisodes(String list) {
		final PodcastFeed feed = getFeed(list);
		return PLAYLIST.equals(list) ? docsOnOneApp.infoManager.getDownloadPodcasts() : feed == null ? null : feed.getPodcasts();
	}

	/**
	 * A feed not loaded yet is fetched, and the list is sent when it comes.
	 */
	@Override
	protected Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentId) {
		final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
		if (ROOT.equals(parentId)) {
			items.add(browsable(LIBRARY, R.string.main_library_tab));
			items.add(browsable(EDUCATION, R.string.main_education_tab));
			items.add(browsable(PLAYLIST, R.string.main_my_playlist_tab));
			return new Pair<>(false, items);
		}
		final PodcastFeed feed = getFeed(parentId);
		// First value true: the list isn't given now but sent later, from update, through
		// executePendingOperations.
		if (feed != null && !feed.hasDataLoaded()) {
			// The app itself may be in the background while the car browses
			feed.setBackgroundUpdate(true);
			feed.addObserver(this);
			feed.startFeed();
			return new Pair<>(true, null);
		}
		final ArrayList<PodcastItem> episodes = getEpisodes(parentId);
		if (episodes == null) {
			// An unknown parent id gives null.
			return null;
		}
		// Every list browsed stays, so the episode playing is found whichever list came last
		if (mCurrentList == null) {
			mCurrentList = new HashMap<>();
		}
		for (PodcastItem episode : episodes) {
			final String mediaId = MediaIDHelper.createMediaID(episode.id, parentId);
			final MediaMetadataCompat metadata = MetaDataHelper.createNowPlayingMediaMetaData(mediaId, episode.description,
					PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, episode.imageUrl, episode.title);
			mCurrentList.put(mediaId, metadata);
			items.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
		}
		return new Pair<>(false, items);
	}

	private MediaBrowserCompat.MediaItem browsable(String list, int title) {
		return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(list).setTitle(getString(title)).build(),
				MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
	}

	/**
	 * A feed fetched for the car has come: the list waiting for it is sent.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Removed after one notice; getChildren adds it again when it has to fetch a feed. The
		// send is posted to the app's handler rather than run on the thread that sent the notice.
		observable.deleteObserver(this);
		docsOnOneApp.handler.post(new Runnable() {
			@Override
			public void run() {
				executePendingOperations();
			}
		});
	}

	/**
	 * Plays the episode with its list as the queue.
	 */
	@Override
	protected void playFromMediaId(String mediaId, Bundle extras) {
		final String list = MediaIDHelper.extractMusicTypeFromMediaID(mediaId);
		final ArrayList<PodcastItem> episodes = getEpisodes(list);
		// For an unknown list, nothing plays.
		if (episodes == null) {
			return;
		}
		final ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
		for (PodcastItem episode : episodes) {
			final String id = MediaIDHelper.createMediaID(episode.id, list);
			queue.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder().setMediaId(id).setTitle(episode.title)
					.setSubtitle(episode.description).build(), queue.size()));
		}
		setQueue(queue, mediaId);
		startPlayingQueue(mediaId);
	}

	/**
	 * Plays one episode of the queue; the queue moves on to the next one.
	 */
	@Override
	protected void playRequestFromQueue(String episodeId, QueueHelper.QueueWrapper theQueue, String list) {
		final ArrayList<PodcastItem> episodes = getEpisodes(list);
		if (episodes == null) {
			return;
		}
		for (PodcastItem episode : episodes) {
			// If no episode has this id, because the list changed after the queue was built,
			// nothing plays.
			if (episode.id.equals(episodeId)) {
				CurrentPodcast.podcast = episode;
				// The episode wasn't started from a screen list, so startCurrentPodcast plays it
				// alone instead of looking it up in a list.
				CurrentPodcast.info = null;
				ATInternetManager.getInstance().setOnDemand(episode.toATInternetOnDemandItem());
				// The player gets this one episode; moving to the next episode is left to the
				// queue.
				docsOnOneApp.initOnDemand(docsOnOneApp.getPlayerItem(episode));
				handlePlayODRequest(episode);
				return;
			}
		}
	}

	@Override
	protected String getODNowPlayingImage() {
		return docsOnOneApp.currentOnDemand == null ? null : docsOnOneApp.currentOnDemand.imageUrl;
	}

	@Override
	protected Pair<String, String> getODNowPlaying() {
		final OnDemandItem item = docsOnOneApp.currentOnDemand;
		return item == null ? null : new Pair<>(item.title, item.description);
	}

	/**
	 * The app has no live streams.
	 */
	@Override
	protected String getNowPlayingImage() {
		return null;
	}

	@Override
	protected Pair<String, String> getNowPlayingText() {
		return null;
	}

	@Override
	public void addCustomActions(PlaybackStateCompat.Builder playBackStateBuilder) {
	}
}
