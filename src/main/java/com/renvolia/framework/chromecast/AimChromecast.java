/*
 * Drives playback on a cast receiver for a streaming player, covering live streams, on-demand
 * playlists and optional pre-roll audio. getInstance builds one shared instance, and initialise
 * sets it up: it configures the VideoCastManager, registers a consumer for session and media
 * callbacks, scans media routes and binds a notification service. Control calls such as cast,
 * castOnDemand, next and seekTo go to the cast manager, and remote status callbacks return through
 * updatePlayerStatus, which maps them to PlayerState values. States pass through
 * updateAndPostState to a main-thread handler that informs the live or on-demand listener and the
 * audio event listeners, while connection changes go to Observers as ConnectionState values.
 * Fields such as playlist, playlistIdx, streamIsLive, preRollPlaying and the pending* fields are
 * shared by the load thread, the progress timer and these callbacks.
 */
package com.renvolia.framework.chromecast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.BaseCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.renvolia.framework.R;
import com.renvolia.framework.chromecast.V3.AimChromecastV3;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.PreRollListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cast player contract and the service callback interface, and extends Observable
 * so that connection changes reach watchers separately from playback states.
 */
public class AimChromecast extends Observable implements
		AimChromecastType,
		AimChromecastService.AimChromecastServiceInterface {

	/**
	 * Read only by getInstance on its first call, so it must be set before then to get the V3
	 * implementation; changing it later does not replace an instance already built.
	 */
	public static CastVersionType castVersion = CastVersionType.V2;

	/**
	 * Values sent to Observers through notifyObservers; only CONNECTED and DISCONNECTED are ever
	 * stored in connectionState, the others are one-off notices.
	 */
	public enum ConnectionState {
		DETECTED, CONNECTED, CAST_DEVICES_PRESENT, NO_CAST_DEVICES_PRESENT, DISCONNECTED
	}

	private static final String TAG = AimChromecast.class.getSimpleName();

	/**
	 * Seek steps in milliseconds: 15000 ms back for rewind and 300000 ms (five minutes) forward,
	 * both replaceable through the setters near the end.
	 */
	private static final int DEFAULT_REWIND_SEEK_DURATION = 15 * 1000;
	private static final int DEFAULT_FORWARD_SEEK_DURATION = 5 * 60 * 1000;

	/**
	 * Default shared preference keys read by handleRouteDetection: KEY_CONNECTED is the flag it
	 * requires before auto-selecting a route, and KEY_LAST_SELECTED_ROUTE holds the route id saved
	 * when a route is selected.
	 */
	private static final String KEY_CONNECTED = "connected";
	private static final String KEY_LAST_SELECTED_ROUTE = "last_selected_route";
	/**
	 * Key put into outgoing custom data with this instance's guid; isMulticastSession compares it
	 * to tell this sender's media from another sender's.
	 */
	public static final String KEY_SESSION_GUID = "session_guid";
	/**
	 * Metadata key carrying the playlist item id; the progress task uses it, or the content id
	 * when it is absent, as the key for stored playback info.
	 */
	public static final String KEY_MEDIA_ID = "media_id";
	/**
	 * Created on the first getInstance call, which also gives it a random session guid.
	 */
	private static AimChromecastType instance = null;

	/**
	 * Receives non-live states from the handler; while it is null, on-demand states reach only the
	 * audio event listeners.
	 */
	protected ChromecastOnDemandListener odListener;
	private Handler mHandler;
	private Timer mProgresssTimer;
	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	/**
	 * True from the cast manager's connect callback until the receiver application connects; a
	 * NoConnectionException in that window shows a getting-ready toast instead of an error.
	 */
	private boolean gettingReady = false;

	/**
	 * Items cast by castOnDemand and addressed by playlistIdx; the setSelectedStream methods
	 * replace it wholesale, and a pre-roll swaps it out for a while.
	 */
	protected ArrayList<OnDemandItem> playlist = null;
	protected int playlistIdx = 0;

	/**
	 * Set at the end of initialise, even when starting the notification service threw.
	 */
	public boolean initialised = false;

	/**
	 * When true, next wraps from the last item to 0 and previous wraps from 0 to the last item.
	 */
	private boolean loop = false;

	/**
	 * With ignorePlayed set, next and previous skip items whose stored position is at least
	 * playedPercent of their duration.
	 */
	private boolean ignorePlayed = false;
	private int playedPercent = 90;

	private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION;
	private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION;

	/**
	 * True for live streams; cast sets it and castOnDemand clears it afterwards. isLive also
	 * reports true during a pre-roll, which turns off pausing and seeking.
	 */
	protected boolean streamIsLive = true;

	/**
	 * Marks that this sender has just started or taken over playback, so a metadata update that
	 * still shows another sender's media is not treated as a hijack.
	 */
	private boolean takingControl;
	/**
	 * Set just before loadMedia and cleared by the next playing, paused or buffering status or by
	 * a disconnect, so idle statuses that arrive during a load are ignored.
	 */
	private boolean streamIsStarting;

	/**
	 * Turns repeated stop calls into no-ops until the receiver reports idle or playbackComplete
	 * runs.
	 */
	private boolean isStopping;

	/**
	 * Extra message namespace; it is used only when set before initialise builds the cast
	 * configuration.
	 */
	private String namespace;

	/**
	 * Random id assigned by getInstance and written into the custom data of each cast call that
	 * goes ahead.
	 */
	private String sessionGuid = null;

	protected Context context;

	public OnDemandInfoManager infoManager;

	protected AudioServiceListener listener;

	private MediaButtonConfig mediaButtonConfig;

	protected AimPlayerNotification.Builder notificationBuilder;

	private MediaButtonConfig mediaButtonOnDemandConfig;

	private MediaRouter mMediaRouter;

	protected String selectedRoutName;
	protected PlayerState mPlaybackState;

	/**
	 * The copy-on-write list lets the main-thread handler iterate over a snapshot while other
	 * threads add or remove listeners.
	 */
	protected final CopyOnWriteArrayList<AudioEventListener> listeners;

	private AimChromecastService mChromecastService;
	/**
	 * Binding is asynchronous, so the notification methods check mServiceBound and do nothing
	 * until this callback has run; the builder chosen so far is handed to the service here.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AimChromecastService.ChromecastBinder binder = (AimChromecastService.ChromecastBinder) service;
			mChromecastService = binder.getService();
			mChromecastService.setNotificationBuilder(notificationBuilder);
			mServiceBound = true;
		}
	};
	/**
	 * Set only by the service connection callbacks and cleared by cleanUp.
	 */
	private boolean mServiceBound;

	private VideoCastManager mCastManager;
	private AimCastConsumer mCastConsumer;

	/**
	 * Route callbacks registered by initialise: added and changed routes may auto-select a
	 * remembered route, and a selection remembers its id and name.
	 */
	private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			super.onRouteAdded(router, route);
			handleRouteDetection(route);

		}

		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo route) {
			handleRouteDetection(route);
		}

		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			super.onRouteSelected(router, route);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Name and id are read from the router's selected route, not from the callback
			// argument; the id is saved so handleRouteDetection can select the route again.
			selectedRoutName = router.getSelectedRoute().getName();
			settings.edit()
					.putString(KEY_LAST_SELECTED_ROUTE,
							router.getSelectedRoute().getId()).apply();
		}

	};
	private String chromecastApplicationId;

	/**
	 * Set by setPreRollUrl and used up by the next cast, which nulls it so the pre-roll plays
	 * once.
	 */
	protected String preRollUrl = null;
	/**
	 * True from the pre-roll branch of cast until the receiver goes idle after the pre-roll; while
	 * it is set, isLive is true but duration and position reads and the progress timer still work.
	 */
	protected boolean preRollPlaying = false;
	/**
	 * Tracks the quartile events already posted for the current pre-roll; the progress task moves
	 * it forward one step at a time.
	 */
	private PlayerState preRollState = PlayerState.IDLE;

	/**
	 * Arguments of the cast call that a pre-roll delayed; updatePlayerStatus replays them when the
	 * pre-roll goes idle.
	 */
	protected MediaInfo pendingMedia = null;
	protected JSONObject pendingCustomData = null;

	protected int pendingStartPoint;

	protected boolean pendingShouldStartPlayback;

	/**
	 * Playlist and index that were active before the pre-roll replaced them.
	 */
	protected ArrayList<OnDemandItem> pendingPlaylist = null;
	protected int pendingPlaylistIdx;

	private PreRollListener preRollListener;

	@Override
	public AimChromecastService getChromecastService() {
		return mChromecastService;
	}

	/**
	 * Protected, so instances come from getInstance or a subclass.
	 */
	protected AimChromecast() {
		listeners = new CopyOnWriteArrayList<AudioEventListener>();
	}

	@Override
	public void setNamespace(String namespace) {
		this.namespace = namespace;

	}

	@Override
	public void setMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonConfig = mediaButtonConfig;

	}

	@Override
	public void setMediaButtonOnDemandConfig(MediaButtonConfig mediaButtonOnDemandConfig) {
		this.mediaButtonOnDemandConfig = mediaButtonOnDemandConfig;

	}

	/**
	 * While the service is unbound, notification updates are dropped rather than queued.
	 */
	@Override
	public void updateNotification(String title) {
		if (mServiceBound)
			mChromecastService.updateNotification(title);
	}

	@Override
	public void updateNotification(int iconRes, Bitmap artwork) {
		if (mServiceBound)
			mChromecastService.updateNotification(iconRes, artwork);
	}

	@Override
	public void updateNotification(int playRes, Bitmap artwork, String title, String message) {
		if (mServiceBound)
			mChromecastService.updateNotification(playRes,artwork,title,message);
		
	}

	@Override
	public void updateNotification(int playRes, String artworkUrl, String title, String message) {
		if (mServiceBound)
			mChromecastService.updateNotification(playRes,artworkUrl,title,message);
		
	}

	@Override
	public void updateNotification(int playRes, String title) {
		if (mServiceBound)
			mChromecastService.updateNotification(playRes,title);
		
	}

	

	@Override
	public void updateNotification(int playRes, Bitmap artwork, String title, String album, String message) {
		if (mServiceBound)
			mChromecastService.updateNotification(playRes, artwork, title,album, message);
		
	}

	@Override
	public void updateNotification() {
		if (mServiceBound)
			mChromecastService.updateNotification();
		
	}

	/**
	 * Returns null until the service is bound.
	 */
	@Override
	public AimPlayerNotificationProtocol getNotification() {
		if (mServiceBound)
			return mChromecastService.getNotification();
		return null;
	}

	
	/**
	 * Adds the live media button config to the service before the notification is built.
	 */
	@SuppressWarnings("rawtypes")
	public void initNotification(Class classToBeLaunched, String title,
			Object artwork, boolean showPrevious) {
		if (mServiceBound) {
			mChromecastService.addMediaButtons(mediaButtonConfig);
			mChromecastService.initNotification(classToBeLaunched, title,
					artwork, showPrevious);
		}
	}

	@SuppressWarnings("rawtypes")
	public void initNotification(Class classToBeLaunched, String title,
			Object artwork, boolean showPrevious, boolean requiresReset) {
		if (mServiceBound) {
			mChromecastService.addMediaButtons(mediaButtonConfig);
			mChromecastService.initNotification(classToBeLaunched, title,
					artwork, showPrevious, requiresReset);
		}
	}

	@SuppressWarnings("rawtypes")
	public void initNotification(Class classToBeLaunched, String title,
			Object artwork) {
		if (mServiceBound) {
			mChromecastService.addMediaButtons(mediaButtonConfig);
			mChromecastService.initNotification(classToBeLaunched, title,
					artwork);
		}
	}

	/*
	 * On Demand init
	 */
	@SuppressWarnings("rawtypes")
	public void initNotificationOnDemand(Class classToBeLaunched, String title,
			Object artwork, boolean showNext) {
		// The on-demand variants use the separate on-demand button config.
		if (mServiceBound) {
			mChromecastService
					.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
			mChromecastService.initNotificationOnDemand(classToBeLaunched,
					title, artwork, showNext);
		}
	}

	@SuppressWarnings("rawtypes")
	public void initNotificationOnDemand(Class classToBeLaunched, String title,
			Object artwork, boolean showNext, boolean requiresReset) {
		if (mServiceBound) {
			mChromecastService
					.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
			mChromecastService.initNotificationOnDemand(classToBeLaunched,
					title, artwork, showNext, requiresReset);
		}
	}

	@SuppressWarnings("rawtypes")
	public void initNotificationOnDemand(Class classToBeLaunched, String title,
			Object artwork) {
		if (mServiceBound) {
			mChromecastService
					.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
			mChromecastService.initNotificationOnDemand(classToBeLaunched,
					title, artwork);
		}
	}

	
	/**
	 * Shows the notification only while remote media is playing; in any other state the
	 * notification is cancelled.
	 */
	public void showNotification(String reason) {
		if (!mServiceBound)
			return;
		if (isPlaying())
			mChromecastService.showNotification(reason);
		else
			cancelNotification();
	}

	/**
	 * Posted to the main looper so binder callbacks and the load thread can call it; mServiceBound
	 * is checked when the post runs, which may be after cleanUp has unbound.
	 */
	private void cancelNotification() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mServiceBound)
					mChromecastService.cancelNotification();
			}
		});
	}

	
	public void hideNotification() {
		cancelNotification();
	}

	
	/**
	 * These consumer, route-button and discovery helpers do nothing until initialise has created
	 * the cast manager.
	 */
	public void addBaseConsumer(BaseCastConsumer consumer) {
		if (mCastManager == null)
			return;
		mCastManager.addBaseCastConsumer(consumer);
	}

	public void removeBaseConsumer(BaseCastConsumer consumer) {
		if (mCastManager == null)
			return;
		mCastManager.removeBaseCastConsumer(consumer);
	}

	
	public void addMediaRouterButton(MediaRouteButton mediaRouteButton) {
		if (mCastManager == null || mediaRouteButton == null)
			return;
		mCastManager.addMediaRouterButton(mediaRouteButton);
	}

	
	public void addMediaRouterButton(Menu menu, int menuResourceId) {
		if (mCastManager == null || menu == null)
			return;
		mCastManager.addMediaRouterButton(menu, menuResourceId);
	}

	
	public void startCastDiscovery() {
		if (mCastManager == null)
			return;
		mCastManager.startCastDiscovery();
	}

	public boolean isInitialised() {
		return initialised;
	}

	@Override
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;

	}

	@Override
	public String getSessionGuid() {
		return sessionGuid;
	}

	/**
	 * Creates the instance on the first call, choosing the subclass from castVersion and a random
	 * UUID as session guid; later calls return the same instance and guid.
	 */
	public static AimChromecastType getInstance() {

		if (instance == null) {
			if (castVersion == CastVersionType.V3) {
				instance = new AimChromecastV3();
			} else {
				instance = new AimChromecast();
			}
			instance.setSessionGuid(UUID.randomUUID().toString());
			Log.d(TAG, "sessionGuid: " + instance.getSessionGuid());
		}

		return instance;
	}

	/*
	 * 
	 * Listener management ------------------------------------------------------
	 * ---------------------------------------------------------
	 */

	@Override
	public void addAudioEventListener(final AudioEventListener listener) {
		// Duplicate registrations are ignored, so each listener gets each event once.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	@Override
	public void removeAudioEventListener(AudioEventListener listener) {
		listeners.remove(listener);
	}

	
	public void setOnDemandListener(ChromecastOnDemandListener odListener) {
		Log.d(TAG, "setOnDemandListener(" + odListener + ")");
		this.odListener = odListener;
	}

	public ChromecastOnDemandListener getOnDemandListener() {
		Log.d(TAG, "setOnDemandListener(" + odListener + ")");
		return odListener;
	}

	/*
	 * 
	 * Initialisation -----------------------------------------------------------
	 * -------------------------------------------------------
	 */

	@Override
	public void initialise(AudioServiceListener listener,
			String chromecastApplicationId, Class serviceClass) {
		// Must run before any cast control. It takes the context from the listener, opens the
		// on-demand info database and builds the cast configuration, using a fixed fallback
		// application id when none is given; setNamespace must be called earlier for its namespace
		// to be included.
		Log.d(TAG, "initialise()");

		/*
		 * Init AIM Player base setup
		 */
		this.context = listener.getContext();
		infoManager = OnDemandInfoManager.getInstance(context);
		infoManager.openDb();

		notificationBuilder = new AimPlayerNotification.Builder();

		/*
		 * Init Cast Application
		 */
		CastConfiguration.Builder optionsBuilder = new CastConfiguration.Builder(
				chromecastApplicationId != null ? chromecastApplicationId
						: "CC1AD845").enableDebug().enableNotification();

		if (namespace != null)
			optionsBuilder.addNamespace(namespace);

		CastConfiguration options = optionsBuilder.build();

		this.chromecastApplicationId = chromecastApplicationId;

		// The cast manager is created here; the methods that check mCastManager for null do
		// nothing before this point.
		mCastManager = VideoCastManager.initialize(this.context, options);
		mCastConsumer = new AimCastConsumer();
		mCastManager.addVideoCastConsumer(mCastConsumer);

		/*
		 * Setup
		 */

		this.listener = listener;

		/*
		 * Init the route
		 */

		mMediaRouter = MediaRouter.getInstance(context);
		// The selector uses the same application id, or the same fallback, as the cast
		// configuration, so the routes found are those that can run that receiver application.
		MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(
						CastMediaControlIntent
								.categoryForCast(chromecastApplicationId != null ? chromecastApplicationId
										: "CC1AD845")).build();

		// Route additions and changes from the active scan go to handleRouteDetection.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

		/*
		 * State
		 */
		mPlaybackState = PlayerState.IDLE;

		/*
		 * Start the AimChromecastService (Needed for notifications)
		 */
		Intent startServiceLaunch;
		// A custom service class may be supplied, otherwise AimChromecastService is used; binding
		// hands the service to mServiceConnection.
		if (serviceClass == null) {
			startServiceLaunch = new Intent(context,
					AimChromecastService.class);
		} else {
			startServiceLaunch = new Intent(context, serviceClass);
		}
		try {
			this.context.startService(startServiceLaunch);
			this.context.bindService(startServiceLaunch, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		initialised = true;
	}

	/**
	 * Use a custom notification builder.
	 */
	
	public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
		// Also forwarded to a service that is already bound; otherwise onServiceConnected hands it
		// over later.
		this.notificationBuilder = notificationBuilder;
		if (this.mChromecastService != null)
			this.mChromecastService.setNotificationBuilder(this.notificationBuilder);
	}
	
	public AimPlayerNotification.Builder getNotificationBuilder() {
		return notificationBuilder;
	}

	
	public boolean isRouteAvailable() {
		if (mCastManager == null)
			return false;
		return mCastManager.isAnyRouteAvailable();
	}

	
	public String getSelectedCastRoutName() {
		return selectedRoutName;
	}

	/*
	 * 
	 * Cast session handling
	 * -------------------------------------------------------------
	 * --------------------------------
	 */

	private void handleRouteDetection(RouteInfo routeInfo) {
		// Auto-selects a route only when its id matches the saved route, KEY_CONNECTED is true and
		// its description contains "ready to cast" or "now casting" in any letter case. DETECTED
		// is announced for every non-null route either way.
		if (routeInfo == null)
			return;

		// Auto connect
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String val = settings.getString(KEY_LAST_SELECTED_ROUTE, null);
		boolean connectedToCast = settings.getBoolean(KEY_CONNECTED, false);

		if (val != null && connectedToCast == true) {

			String desc = routeInfo.getDescription();

			if (routeInfo.getId().equals(val)) {
				if (desc != null
						&& (desc.toLowerCase().contains("ready to cast") || desc
								.toLowerCase().contains("now casting")))
					mMediaRouter.selectRoute(routeInfo);
			}

		}

		// setChanged is required, because Observable.notifyObservers sends nothing without it.
		setChanged();
		notifyObservers(ConnectionState.DETECTED);
	}

	/*
	 * 
	 * Cast control methods ------------------------------------------
	 * ------------------------------------------
	 */

	private class UpdateProgressTask extends TimerTask {
		/**
		 * Runs once a second on the Timer thread. It skips buffering, disconnected and
		 * unknown-length media, then posts PROGRESS, passes the percent to the on-demand and
		 * pre-roll listeners, fires pre-roll quartiles and stores the position.
		 */
		@Override
		public void run() {

			/*
			 * No updates on buffering
			 */
			if (mPlaybackState == PlayerState.BUFFERING) {
				return;
			}
			/*
			 * No updates if disconnected
			 */
			if (!isConnected()) {
				return;
			}
			/*
			 * Get the duration
			 */
			final int duration = getOnDemandDuration();

			// Duration is -1 when the cast manager throws, and Integer.MAX_VALUE when no on-demand
			// media is loaded, which makes the percent round down to 0.
			if (duration <= 0) {
				return;
			}

			try {
				/*
				 * Get the position
				 */
				long position = getOnDemandPosition();

				/*
				 * Update UI
				 */
				int progressPercent = (int) ((float) position
						/ (float) duration * 100);

				// Example: position 30000 ms of a 120000 ms track gives progressPercent 25;
				// bufferedPercent is always 0 here.
				Bundle extras = new Bundle();
				extras.putInt("bufferedPercent", 0);
				extras.putInt("progressPercent", progressPercent);
				extras.putInt("progressMs", (int) position);
				extras.putInt("durationMs", duration);

				updateAndPostState(PlayerState.PROGRESS, "", extras);

				/*
				 * Set on demand data
				 */
				if (odListener != null) {
					odListener.setProgressPercent(progressPercent);
				}

				// Because of the else-if chain only one quartile can advance per tick, and the
				// limits are strict: at exactly 25 percent the state stays PRE_ROLL_STARTED until
				// a later tick goes past 25.
				if (preRollPlaying) {
					if (preRollListener != null)
						preRollListener.setProgressPercent(progressPercent);

					/*
					 * Firing IMA events
					 */
					if (preRollState == PlayerState.PRE_ROLL_STARTED
							&& progressPercent > 25) {
						preRollState = PlayerState.PRE_ROLL_1ST_QUARTILE;
						updateAndPostState(preRollState, "");
					} else if (preRollState == PlayerState.PRE_ROLL_1ST_QUARTILE
							&& progressPercent > 50) {
						preRollState = PlayerState.PRE_ROLL_MIDPOINT;
						updateAndPostState(preRollState, "");
					} else if (preRollState == PlayerState.PRE_ROLL_MIDPOINT
							&& progressPercent > 75) {
						preRollState = PlayerState.PRE_ROLL_3RD_QUARTILE;
						updateAndPostState(preRollState, "");
					}

				}

				// Stores position and duration under the media id metadata, or the content id, so
				// isPlayed can later judge whether an item was played.
				if (infoManager != null && isPlaying()) {
					String mediaId = mSelectedMedia.getMetadata().getString(
							KEY_MEDIA_ID);
					infoManager.updateOnDemandInfo(
							mediaId == null ? mSelectedMedia.getContentId()
									: mediaId, (int) position, duration);
				}
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Starts a fresh progress timer, first run after 100 ms and then every 1000 ms; live streams
	 * without a pre-roll get none. Any earlier timer is cancelled first, so only one runs.
	 */
	protected void restartTrickplayTimer() {
		Log.d(TAG, "restartTrickplayTimer()");

		/*
		 * Live/On Demand
		 */
		if (isLive() && !isPreRollPlaying())
			return;

		stopTrickplayTimer();
		mProgresssTimer = new Timer();
		mProgresssTimer.scheduleAtFixedRate(new UpdateProgressTask(), 100, 1000);
	}

	/**
	 * Cancelling leaves the field set; Timer.cancel on a timer that is already cancelled has no
	 * effect.
	 */
	protected void stopTrickplayTimer() {
		if (mProgresssTimer != null)
			mProgresssTimer.cancel();
	}

	/**
	 * Receives session and media callbacks from the cast manager and turns them into stored
	 * connection flags, Observer notices and player states.
	 */
	private class AimCastConsumer extends VideoCastConsumerImpl {

		@Override
		public void onConnected() {
			// gettingReady lasts until the receiver application connects, and takingControl keeps
			// the first metadata update from being read as a hijack.
			gettingReady = true;
			takingControl = true;
		}

		@Override
		public void onApplicationConnected(ApplicationMetadata appMetadata,
				String sessionId, boolean wasLaunched) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Stored so a later route detection can select this route again.
			settings.edit().putBoolean(KEY_CONNECTED, true).apply();
			connectionState = ConnectionState.CONNECTED;
			cancelNotification();
			setChanged();
			notifyObservers(connectionState);
			gettingReady = false;
		}

		@Override
		public void onApplicationDisconnected(int errorCode) {
			// An application disconnect is reported as an error, then playbackComplete stops
			// progress and posts STOPPED.
			updateAndPostState(PlayerState.ERROR,
					getString(R.string.unexpected_chromecast_disconnect));
			playbackComplete();
			gettingReady = false;
			streamIsStarting = false;
		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onDisconnectionReason(int reason) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Reason 1 keeps the auto-reconnect flag set; any other reason clears it.
			if (reason == 1) {
				settings.edit().putBoolean(KEY_CONNECTED, true).apply();
			} else {
				settings.edit().putBoolean(KEY_CONNECTED, false).apply();
			}
			playbackComplete();
			connectionState = ConnectionState.DISCONNECTED;

			setChanged();
			notifyObservers(connectionState);
			cancelNotification();
			gettingReady = false;
			streamIsStarting = false;
		}

		@Override
		public void onRemoteMediaPlayerMetadataUpdated() {
			Log.d(TAG, "onRemoteMediaPlayerMetadataUpdated()");
			try {
				// The remote media is read again so isMulticastSession sees the receiver's current
				// custom data. Foreign media while not taking control counts as a hijack:
				// CHROMECAST_HIJACK, which passes the multicast filter, is posted and this sender
				// disconnects. While taking control, the flag stays set only as long as the media
				// still looks foreign, so it clears once this sender's media arrives.
				mSelectedMedia = mCastManager.getRemoteMediaInformation();

				if (isMulticastSession() && !takingControl) {
					updateAndPostState(PlayerState.CHROMECAST_HIJACK, "");
					disconnect();
				} else if (takingControl) {
					takingControl = isMulticastSession();
				}

			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (NoConnectionException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onMediaQueueOperationResult(int operationId, int status) {
			Log.d(TAG, "onMediaQueueOperationResult(" + operationId + ","
					+ status + ")");
		}

		@Override
		public void onMediaLoadResult(int statusCode) {
			// Any non-zero load status is reported as an unsupported format error, which also
			// sends stop.
			if (statusCode != 0)
				onCastFailed(R.string.chromecast_unsupported_format);
		}

		@Override
		public void onFailed(int resourceId, int statusCode) {
			onCastFailed(resourceId);
		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated() {
			// Each remote status change goes through updatePlayerStatus, which reads the manager's
			// current playback status.
			updatePlayerStatus();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// A suspended connection ends the local playback state; onConnectivityRecovered only
			// announces CONNECTED again.
			playbackComplete();
		}

		@Override
		public void onConnectivityRecovered() {
			cancelNotification();
			setChanged();
			notifyObservers(ConnectionState.CONNECTED);
		}

		@Override
		public void onCastAvailabilityChanged(boolean castPresent) {

			setChanged();
			if (castPresent) {
				notifyObservers(ConnectionState.CAST_DEVICES_PRESENT);
			} else {
				notifyObservers(ConnectionState.NO_CAST_DEVICES_PRESENT);
			}
		}

		@Override
		public void onDataMessageReceived(String message) {
			Log.d(TAG, "onDataMessageReceived(" + message + ")");
			// Receiver messages go out as a METADATA state with the raw text under
			// metadata_chromecast; METADATA is exempt from duplicate suppression.
			Bundle extras = new Bundle();
			extras.putString("metadata_chromecast", message);
			updateAndPostState(PlayerState.METADATA, "", extras);
		}

	}

	@Override
	public void cast(MediaInfo mediaInfo, boolean shouldStartPlayback,
			final int startPoint, final JSONObject customData) {

		// Does nothing without a connection or with null custom data, so callers must pass at
		// least an empty JSON object; the session guid is added to that object in place.
		if (mCastManager == null || !isConnected() || customData == null)
			return;

		Log.d(TAG, "cast()");

		try {
			customData.put(KEY_SESSION_GUID, sessionGuid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (preRollUrl != null) {
			try {
				Log.d(TAG, "preRollUrl: " + preRollUrl);

				// The playlist is kept aside while the pre-roll plays as the first entry of its own.
				pendingPlaylist = playlist;
				pendingPlaylistIdx = playlistIdx;
				playlist = new ArrayList<OnDemandItem>();
				playlistIdx = 0;
				OnDemandItem item = new OnDemandItem();
				playlist.add(item);

				// The pre-roll item copies the main media's title, subtitle and first image.
				item.id = preRollUrl;

				/*
				 * Set metadata
				 */
				MediaMetadata metadata = mediaInfo.getMetadata();
				if (metadata != null) {
					item.title = metadata
							.getString(MediaMetadata.KEY_TITLE);
					item.description = metadata
							.getString(MediaMetadata.KEY_SUBTITLE);
					List<WebImage> images = metadata.getImages();
					if (images != null) {
						if (images.size() > 0)
							item.imageUrl = mediaInfo.getMetadata()
									.getImages().get(0).getUrl().toString();
					}
				}

				item.lqUrl = preRollUrl;
				item.hqUrl = preRollUrl;
				// The pre-roll is always sent as audio/mp3 with its url as both qualities, because
				// castOnDemand casts hqUrl.
				item.mimeType = "audio/mp3";

				// Clear the pre-roll url to prevent loop logic
				preRollUrl = null;
				preRollPlaying = true;

				// Kept for updatePlayerStatus, which replays this cast once the pre-roll reports
				// idle.
				pendingMedia = mediaInfo;
				pendingCustomData = customData;
				pendingShouldStartPlayback = shouldStartPlayback;
				pendingStartPoint = startPoint;

				// Enters cast again through castOnDemand; preRollUrl is null by now, so that call
				// takes the direct branch and loads the pre-roll item.
				castOnDemand(true, startPoint, customData);

			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				e.printStackTrace();
			}

		} else {
			Log.d(TAG, "preRollUrl: null");
			// Kept so play can restart a live stream with the same custom data.
			currentCustomData = customData;
			mSelectedMedia = mediaInfo;
			/*
			 * Load media
			 */
			if (castRunnable != null)
				castRunnable.kill();

			// Only the newest load thread acts, because the previous one is told to stop at its
			// next check. takingControl is raised unless the new media carries another sender's
			// guid, and stop is sent before the new load.
			if (!isMulticastSession())
				takingControl = true;

			stop();

			// The load runs on its own thread because it sleeps while polling and may open network
			// connections for playlist urls.
			castRunnable = new CastRunnable() {
				@Override
				public void run() {
					try {

						if (shouldStartPlayback) {

							updateAndPostState(PlayerState.BUFFERING, "");

							// Playlist-style sources (type audio/x-scpls, or content ids ending in
							// .m3u or .pls) are swapped for the first stream url GetStreamingUrl
							// returns, with a content type read over a URL connection that stays
							// null if that read fails. Other media is cast as given.
							if (mediaInfo.getContentType().equals(
									"audio/x-scpls")
									|| mediaInfo.getContentId().endsWith(
											".m3u")
									|| mediaInfo.getContentId().endsWith(
											".pls")) {
								GetStreamingUrl streamer = new GetStreamingUrl(
										context.getApplicationContext());
								for (String streamingUrl : streamer
										.getStreamingUrl(mediaInfo
												.getContentId())) {

									String mediaType = null;
									try {
										mediaType = new URL(streamingUrl)
												.openConnection()
												.getContentType();
									} catch (IOException e) {
										e.printStackTrace();
									}

									MediaInfo newInfo = new MediaInfo.Builder(
											streamingUrl)
											.setContentType(mediaType)
											.setStreamType(
													mediaInfo.getStreamType())
											.setMetadata(
													mediaInfo.getMetadata())
											.setCustomData(
													mediaInfo.getCustomData())
											.build();

									mSelectedMedia = newInfo;
									break;
								}

							}

							/*
							 * Loop until ready
							 */

							while (mCastManager.getPlaybackStatus() != 1
									&& isAlive()) {
								Log.d(TAG,
										"Waiting for idle state before cast...");
								Thread.sleep(250);
							}

							// The wait loop above polls every 250 ms until the playback status
							// reads 1 or the runnable is killed; a killed runnable never loads, so
							// the newest cast wins.
							if (isAlive()) {
								streamIsStarting = true;
								mCastManager.loadMedia(mSelectedMedia, true,
										startPoint, customData);
							}

						} else {

							// Without shouldStartPlayback nothing is loaded; the current remote
							// state is only reported as PLAYING or STOPPED.
							if (mCastManager.isRemoteMediaPlaying()) {
								updateAndPostState(PlayerState.PLAYING, "");
							} else {
								playbackComplete();
							}

						}

					} catch (NoConnectionException e) {
						e.printStackTrace();
						// While the receiver application is still connecting, a
						// NoConnectionException shows a short toast instead of an error state.
						if (gettingReady)
							toastMessage(R.string.chromecast_getting_ready);
						else
							onCastFailed(R.string.chromecast_no_connection);
						playbackComplete();
					} catch (Exception e) {
						e.printStackTrace();
						onCastFailed(R.string.chromecast_unknown_exception);
						playbackComplete();
					}
				}
			};
			new Thread(castRunnable).start();

		}

		// Runs on both branches, so a direct cast always marks the stream live; castOnDemand sets
		// it back to false after its call returns, and after the pre-roll branch it stays true.
		streamIsLive = true;
	}

	/**
	 * Runnable of the newest load thread, killed by the next cast and by cleanUp.
	 */
	protected CastRunnable castRunnable;

	private JSONObject currentCustomData;

	/**
	 * Cancellation only sets a flag, which the load loop checks between sleeps and once more
	 * before loadMedia.
	 */
	public abstract class CastRunnable implements Runnable {
		private boolean kill = false;

		public boolean isAlive() {
			return !kill;
		}

		public void kill() {
			this.kill = true;
		}
	}

	@Override
	public void castOnDemand(boolean shouldStartPlayback, int startPoint,
			JSONObject customData) {
		if (!isConnected())
			return;

		Log.d(TAG, "castOnDemand()");

		// Casts the item at playlistIdx; the playlist must be set and the index valid, because
		// neither is checked here.
		OnDemandItem item = playlist.get(playlistIdx);
		/*
		 * Set metadata
		 */
		if (item.chromecastCustomData != null) {
			// The item's own custom data replaces the argument entirely, and cast still adds the
			// session guid to it.
			customData = item.chromecastCustomData;
			try {
				Log.d(TAG, "customData: " + customData.toString(2));
			} catch (Exception e) {

			}
		}

		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		metadata.putString(KEY_MEDIA_ID, item.id);
		metadata.putString(MediaMetadata.KEY_TITLE, item.title);
		metadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);

		// Copy the item's custom metadata entries into the cast metadata
		if (item.chromecastCustomMetadata != null) {
			Log.d(TAG, "chromecastCustomMetadata: "
					+ item.chromecastCustomMetadata.toString());

			// Entries are removed as they are copied, so after its first cast the item's custom
			// metadata map is empty and a later cast of the same item sends none of it.
			Iterator<Map.Entry<String, String>> iter = item.chromecastCustomMetadata
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				metadata.putString(entry.getKey(), entry.getValue());
				iter.remove();
			}
		}

		if (item.imageUrl != null)
			metadata.addImage(new WebImage(Uri.parse(item.imageUrl)));

		// The high-quality url is cast as buffered media with the normalised mime type; cast sets
		// streamIsLive to true, and the next line sets it back to false.
		cast(new MediaInfo.Builder(item.hqUrl)
				.setContentType(generateChromcastMimeType(item.mimeType))
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(metadata).setCustomData(customData).build(),
				shouldStartPlayback, startPoint, customData);
		streamIsLive = false;
	}

	// Any x-mpegurl variant (e.g. with a charset suffix) is sent as plain
	// 'application/x-mpegurl'
	private String generateChromcastMimeType(String mimeType) {

		// A null type becomes an empty string. Example: "audio/x-mpegURL" matches once lowercased
		// and is sent as "application/x-mpegurl", while "audio/mpeg" passes through unchanged.
		if (mimeType == null)
			return "";

		if (mimeType.toLowerCase().contains("x-mpegurl"))
			return "application/x-mpegurl";

		return mimeType;
	}

	private void toastMessage(final int res) {
		// Negative resource ids are ignored; the toast is posted to the main looper because the
		// load thread is among the callers.
		if (res < 0)
			return;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
			}
		};

		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setLockScreenImageEnabled(Boolean value) {
		if (mCastManager == null)
			return;
		// The manager's flag is inverted, so passing true turns the lock screen image on.
		mCastManager.setDisableLockScreenImage(!value.booleanValue());
	}

	public void clearOnDemandInfo() {
		if (infoManager != null)
			infoManager.reset();
	}

	public OnDemandInfo getOnDemandInfo(String contentId) {
		if (infoManager != null)
			return infoManager.getOnDemandInfo(contentId);
		return null;
	}

	@Override
	public void pauseResumeOnDemand() {
		Log.d(TAG, "pauseResumeOnDemand()");
		// Toggles according to the current remote state; live streams and pre-rolls, which count
		// as live, are ignored.
		if (!isMediaLoaded() || isLive())
			return;
		try {
			if (isPlaying()) {
				mCastManager.pause();
			} else {
				mCastManager.play();
			}
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		} catch (CastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void next() {
		next(0);
	}

	@Override
	public void next(final int startPoint) {
		Log.d(TAG, "next()");
		try {
			// A live stream only posts NEXT for listeners to act on. On demand, -1 from the index
			// search means there is no item to move to, and nothing is posted.
			if (isLive()) {
				updateAndPostState(PlayerState.NEXT, "");
			} else {
				int nextPlaylistIdx = getOnDemandNextPlaylistIdx();
				if (nextPlaylistIdx > -1) {
					playlistIdx = nextPlaylistIdx;

					updateAndPostState(PlayerState.NEXT, "");
					updateAndPostState(PlayerState.STOPPED, "");
					// NEXT and STOPPED are posted before the new item is cast with an empty custom
					// data object, which passes cast's null check.
					castOnDemand(true, startPoint, new JSONObject());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void previous() {
		previous(0);
	}

	@Override
	public void previous(final int startPoint) {
		Log.d(TAG, "previous()");
		try {
			if (isLive()) {
				updateAndPostState(PlayerState.PREVIOUS, "");
			} else {
				// Mirrors next: -1 means there is no earlier item, or wrapping would land on the
				// current one.
				int previousPlaylistIdx = getOnDemandPreviousPlaylistIdx();
				if (previousPlaylistIdx > -1) {
					playlistIdx = previousPlaylistIdx;

					updateAndPostState(PlayerState.PREVIOUS, "");
					updateAndPostState(PlayerState.STOPPED, "");
					castOnDemand(true, startPoint, new JSONObject());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rewind() {
		Log.d(TAG, "rewind()");
		if (!isMediaLoaded() || isLive())
			return;
		try {
			long position = getOnDemandPosition();
			// Example: at 10000 ms with the default 15000 ms step the target is -5000, so playback
			// seeks to 0.
			long seekPosition = (position - rewindSeekDuration);
			if (seekPosition > 0)
				seekTo((int) seekPosition);
			else
				seekTo(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void forward() {
		Log.d(TAG, "forward()");
		if (!isMediaLoaded() || isLive())
			return;
		try {
			long position = getOnDemandPosition();
			long seekPosition = (position + forwardSeekDuration);
			// Example: at 100000 ms with the default 300000 ms step the target is 400000; on a
			// 360000 ms track that is past the end, so next is called instead of a seek.
			if (seekPosition < getOnDemandDuration())
				seekTo((int) seekPosition);
			else
				next();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void seekTo(int ms) {
		Log.d(TAG, "seekTo(" + ms + ")");
		// Seeks are ignored for live streams and pre-rolls.
		if (!isMediaLoaded() || isLive())
			return;
		try {
			mCastManager.seek(ms);
		} catch (TransientNetworkDisconnectionException e) {

			e.printStackTrace();
		} catch (NoConnectionException e) {

			e.printStackTrace();
		}
	}

	@Override
	public PlayerState getOnDemandState() {
		if (!isMediaLoaded() || isLive())
			return PlayerState.IDLE;
		return mPlaybackState;
	}

	@Override
	public int getOnDemandDuration() {
		// Integer.MAX_VALUE stands for no usable duration; -1 means the cast manager threw.
		if (!isMediaLoaded() || (isLive() && !isPreRollPlaying())
				|| mSelectedMedia == null)
			return Integer.MAX_VALUE;
		try {
			return (int) mCastManager.getMediaDuration();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int getOnDemandPosition() {
		// Position reads 0 when nothing is loaded, for live streams without a pre-roll, and when
		// the manager throws.
		if (!isMediaLoaded() || (isLive() && !isPreRollPlaying()))
			return 0;
		try {
			return (int) mCastManager.getCurrentMediaPosition();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		return 0;
	}

	
	public boolean isStopped() {
		// False when disconnected, so stopped means connected but neither playing nor paused.
		if (!isConnected())
			return false;
		return !isPlaying() && !isPaused();
	}

	@Override
	public boolean isOnDemandPlaying() {
		if (isLive())
			return false;
		return isPlaying();
	}

	@Override
	public boolean isLivePlaying() {
		if (!isLive())
			return false;
		return isPlaying();
	}

	@Override
	public boolean isPlaying() {
		if (!isMediaLoaded())
			return false;
		try {
			return mCastManager.isRemoteMediaPlaying();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void play() {
		Log.d(TAG, "play()");
		if (!isConnected())
			return;
		// A live stream is restarted by casting the last media again with its saved custom data;
		// on-demand media only resumes when paused.
		if (isLive() && mSelectedMedia != null) {
			cast(mSelectedMedia, true, 0, currentCustomData);
		} else if (isPaused()) {
			try {
				mCastManager.play();
			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (NoConnectionException e) {
				e.printStackTrace();
			} catch (CastException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isPaused() {
		if (!isMediaLoaded() || isLive())
			return false;

		try {
			return mCastManager.isRemoteMediaPaused();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop()");
		// While a stop is in flight, further calls do nothing until an idle status or
		// playbackComplete clears isStopping.
		if (!isMediaLoaded() || isStopping)
			return;
		try {
			isStopping = true;
			mCastManager.stop();
		} catch (CastException e) {
			e.printStackTrace();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnect() {
		if (mCastManager == null)
			return;
		mCastManager.disconnect();
	}

	@Override
	public boolean isLive() {
		// A pre-roll always counts as live, whatever the stream type.
		if (isPreRollPlaying())
			return true;
		return streamIsLive;
	}

	@Override
	public boolean isMediaLoaded() {
		if (!isConnected())
			return false;
		try {
			return mCastManager.isRemoteMediaLoaded();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		if (mCastManager == null)
			return false;
		return mCastManager.isConnected();
	}

	/**
	 * Media most recently cast or reported by the receiver; it feeds the multicast check, the
	 * progress storage key and the live restart in play.
	 */
	private MediaInfo mSelectedMedia;

	/**
	 * 0 when the cast manager does not exist.
	 */
	protected int getIdleReason() {
		if(mCastManager == null)
			return 0;
		return mCastManager.getIdleReason();
	}

	public MediaInfo getMediaInfo() {
		if (mCastManager == null)
			return null;
		try {
			return mCastManager.getRemoteMediaInformation();
		} catch (TransientNetworkDisconnectionException e1) {
			e1.printStackTrace();
		} catch (NoConnectionException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	
	public void resetPlayer() {
		stop();
		clearQueue();
	}

	
	public void clearQueue() {
		if (mCastManager == null)
			return;
		try {
			mCastManager.queueClear(null);
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 
	 * Utils ---------------------------------------------------------------------
	 * -----------------------------------------------------
	 */

	private void playbackComplete() {
		// Shared end-of-playback step: stops the progress timer, lets the next stop call through
		// again and posts STOPPED.
		stopTrickplayTimer();
		isStopping = false;
		updateAndPostState(PlayerState.STOPPED, "");
	}

	private String getString(int res) {
		if (context == null)
			return "";
		else
			return context.getString(res);
	}

	/**
	 * The error text is posted before stop is sent.
	 */
	private void onCastFailed(int code) {
		updateAndPostState(PlayerState.ERROR, getString(code));
		stop();
	}

	public void updateAndPostState(PlayerState state, String message) {
		updateAndPostState(state, message, null);
	}

	public void updateAndPostState(PlayerState state, String message,
			Bundle extras) {
		// States are dropped while disconnected. While the media belongs to another sender, only
		// CHROMECAST_HIJACK gets through, unless setPostMulticastSessionStates(true) was called.
		if (!isConnected())
			return;

		if (state != PlayerState.CHROMECAST_HIJACK
				&& !postMulticastSessionStates && isMulticastSession())
			return;
		// Set at once even though delivery is asynchronous, so getOnDemandState and the progress
		// task see the new state straight away.
		mPlaybackState = state;

		updateNotification();

		// A new main-looper handler is built for each state, holding weak references to the
		// listeners at this moment. The live flag decides which of the two listeners gets the
		// state, and the extras are merged last, so they can overwrite the state, live or error
		// entries.
		Message msg = new StateUpdateHandler(Looper.getMainLooper(), listener,
				odListener, listeners).obtainMessage();
		Bundle data = new Bundle();
		data.putInt("state", PlayerState.getValue(state));
		data.putBoolean("live", isLive());
		data.putString("error", message);
		if (extras != null)
			data.putAll(extras);
		msg.setData(data);
		msg.sendToTarget();

	}

	/**
	 * Static, so duplicate suppression spans every handler ever built rather than one sequence per
	 * instance.
	 */
	private static PlayerState lastState;

	/**
	 * Delivers posted states on the main thread to the service listener, the on-demand listener
	 * and the audio event listeners.
	 */
	static class StateUpdateHandler extends Handler {
		private final WeakReference<AudioServiceListener> listener;
		private final WeakReference<ChromecastOnDemandListener> odListener;
		private final WeakReference<CopyOnWriteArrayList<AudioEventListener>> audioEventListeners;

		StateUpdateHandler(Looper looper, AudioServiceListener listener,
				ChromecastOnDemandListener odListener,
				CopyOnWriteArrayList<AudioEventListener> audioEventListeners) {
			super(looper);
			this.listener = new WeakReference<AudioServiceListener>(listener);
			this.odListener = new WeakReference<ChromecastOnDemandListener>(
					odListener);
			this.audioEventListeners = new WeakReference<CopyOnWriteArrayList<AudioEventListener>>(
					audioEventListeners);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				Bundle data = message.getData();
				if (data == null)
					return;
				// The state was stored with putInt; reading it back through getSerializable yields
				// an Integer.
				int val = ((Integer) data.getSerializable("state")).intValue();
				PlayerState state = PlayerState.valueOf(val);
				String msg = (String) data.get("error");

				// Live states go only to the service listener and on-demand states only to
				// odListener; on ERROR each also gets the error text.
				if (listener != null
						&& listener.get() != null
						&& data.getBoolean("live", false) == true) {
					listener.get().setState(state);
					if (state == PlayerState.ERROR)
						listener.get().setError(msg);
				}
				if (odListener != null
						&& odListener.get() != null
						&& data.getBoolean("live", false) == false) {
					odListener.get().setState(state);
					if (state == PlayerState.ERROR) {
						odListener.get().setError(msg);
					}
				}

				fireAudioEvent(state, data.getBoolean("live", false), data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void fireAudioEvent(PlayerState state, boolean live,
				Bundle data) {
			Log.d(TAG, "fireAudioEvent(" + state.name() + ", " + live + ")");
			// Example: PLAYING, PLAYING, PROGRESS, PROGRESS delivers PLAYING once and both
			// PROGRESS events to the audio event listeners; the two listeners above still get
			// every state.
			if (lastState == state
					&& (state != PlayerState.PROGRESS && state != PlayerState.METADATA)) {
				// Do not send multiple successive events of the same state,
				// except for PlayerState.PROGRESS and PlayerState.METADATA
				// events.
				return;
			}

			lastState = state;

			AudioEvent event = new AudioEvent(this, state, live ? AudioEvent.AudioType.LIVE
					: AudioEvent.AudioType.ON_DEMAND, data);
			for (AudioEventListener listener : audioEventListeners.get()) {
				if (listener != null) {
					listener.audioEventReceived(event);
				}
			}
		}

	}

	protected void updatePlayerStatus() {
		if (mCastManager == null)
			return;
		updatePlayerStatus(mCastManager.getPlaybackStatus());
	}

	/**
	 * Maps the receiver's player state to a PlayerState; unknown values are only logged.
	 */
	protected void updatePlayerStatus(int mediaStatus) {
		Log.d(TAG, "updatePlayerStatus()");
		switch (mediaStatus) {
		case MediaStatus.PLAYER_STATE_IDLE:
			Log.d(TAG, "MediaStatus.PLAYER_STATE_IDLE");
			isStopping = false;
			stopTrickplayTimer();
			// Any idle status stops the progress timer and resets isStopping; an interrupted
			// session is only logged.
			int idleReason = getIdleReason();
			
			if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED) {
				Log.d(TAG, "session was interrupted");
			} 
			
			// An idle status during a pending load is not posted and triggers neither the pre-roll
			// handover nor the move to the next item.
			if (!streamIsStarting) {
				updateAndPostState(PlayerState.IDLE, "");
				
				// pendingMedia is only set while a pre-roll is playing. When the pre-roll goes
				// idle, the queued main media is cast with its saved arguments, and the playlist it
				// came from is back. pendingMedia and preRollPlaying are cleared after the cast call.
				// Because preRollUrl was already nulled, cast takes its direct path and does not loop
				// back into a pre-roll. cast marks the stream live; the queued media keeps its kind.
				if (pendingMedia != null) {
					updateAndPostState(PlayerState.PRE_ROLL_STOPPED, "");
					updateAndPostState(PlayerState.PRE_ROLL_COMPLETE, "");
					playlist = pendingPlaylist;
					playlistIdx = pendingPlaylistIdx;
					cast(pendingMedia, pendingShouldStartPlayback,
							pendingStartPoint, pendingCustomData);
					streamIsLive = pendingMedia.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
					pendingMedia = null;
					preRollPlaying = false;
					preRollState = PlayerState.IDLE;
				} else {
					if (idleReason == MediaStatus.IDLE_REASON_FINISHED) { // our video / audio has completed
						// Finished on-demand media moves to the next playlist item; for a live
						// stream next only posts NEXT.
						next();
					}
				}
				
			}
			break;
		case MediaStatus.PLAYER_STATE_PLAYING:

			Log.d(TAG, "MediaStatus.PLAYER_STATE_PLAYING");
			updateAndPostState(PlayerState.PLAYING, "");

			// The timer restart skips live streams, so progress runs only for on-demand media and
			// pre-rolls.
			restartTrickplayTimer();

			if (preRollPlaying) {
				// Setting PRE_ROLL_STARTED starts the quartile chain in the progress task.
				preRollState = PlayerState.PRE_ROLL_STARTED;
				updateAndPostState(PlayerState.PRE_ROLL_STARTED, "");
			}
			streamIsStarting = false;
			break;
		case MediaStatus.PLAYER_STATE_PAUSED:
			Log.d(TAG, "MediaStatus.PLAYER_STATE_PAUSED");
			updateAndPostState(PlayerState.PAUSED, "");
			stopTrickplayTimer();
			streamIsStarting = false;
			break;
		case MediaStatus.PLAYER_STATE_BUFFERING:
			Log.d(TAG, "MediaStatus.PLAYER_STATE_BUFFERING");
			updateAndPostState(PlayerState.BUFFERING, "");
			streamIsStarting = false;
			break;

		default:
			Log.d(TAG, "MediaStatus.???");
			break;
		}

	}

	/**
	 * Kills the load thread's flag, cancels the notification and unbinds the service, detaches the
	 * cast consumer, stops the timer and closes the info database. infoManager is set to null, so
	 * later storage and lookups are skipped; any exception is only logged.
	 */
	public void cleanUp() {
		try {
			if (castRunnable != null)
				castRunnable.kill();
			if (mServiceBound) {
				mChromecastService.cancelNotification();
				context.unbindService(mServiceConnection);
				mServiceBound = false;
			}
			if (mCastManager != null) {
				mCastManager.removeVideoCastConsumer(mCastConsumer);
			}

			stopTrickplayTimer();
			if (infoManager != null) {
				infoManager.closeDb();
				infoManager = null;
			}

		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}

	}

	@Override
	public void setSelectedStream(String lqUrl, String title, String description) {
		// Replaces the playlist with one item whose lq url also serves as the hq url, which is the
		// url castOnDemand casts; looping is turned off and playlistIdx is left as it is.
		Log.d(TAG, "setSelectedStream ()");
		
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);

		item.title = title;
		item.description = description;
		item.lqUrl = lqUrl;
		item.hqUrl = lqUrl;

		loop = false;
	}

	@Override
	public void setSelectedStream(String id, String lqUrl, String title,
			String description) {
		Log.d(TAG, "setSelectedStream ()");
		
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);

		item.id = id;
		item.title = title;
		item.description = description;
		item.lqUrl = lqUrl;
		item.hqUrl = lqUrl;

		loop = false;
	}

	@Override
	public void setSelectedStream(String id, String lqUrl, String hqUrl,
			String title, String description, String imageUrl) {
		Log.d(TAG, "setSelectedStream ()");
		
		// Separate urls are kept here, so castOnDemand casts hqUrl.
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);

		item.id = id;
		item.title = title;
		item.description = description;
		item.lqUrl = lqUrl;
		item.hqUrl = hqUrl;
		item.imageUrl = imageUrl;

		loop = false;
	}

	@Override
	public void setSelectedStream(OnDemandItem item) {
		Log.d(TAG, "setSelectedStream ()");
		// A null item is ignored and the previous playlist stays.
		if (item == null)
			return;
		playlist = new ArrayList<OnDemandItem>();
		playlist.add(item);

		loop = false;
	}

	@Override
	public void setSelectedStreamList(OnDemandItem[] items, int playlistIdx,
			boolean loop) {
		Log.d(TAG, "setSelectedStreamList ()");
		// The array is copied into a new list; an index past the end falls back to 0.
		playlist = new ArrayList<OnDemandItem>(Arrays.asList(items));
		this.playlistIdx = playlistIdx;
		if (this.playlistIdx >= playlist.size())
			this.playlistIdx = 0;

		this.loop = loop;
	}

	@Override
	public void setSelectedStreamList(ArrayList<? super OnDemandItem> playlist,
			int playlistIdx, boolean loop) {
		Log.d(TAG, "setSelectedStreamList ()");
		// The given list is kept by reference, not copied, so the caller's later changes change
		// the playlist; an index past the end falls back to 0.
		this.playlist = (ArrayList<OnDemandItem>) playlist;
		this.playlistIdx = playlistIdx;
		if (this.playlistIdx >= this.playlist.size())
			this.playlistIdx = 0;

		this.loop = loop;
	}

	@Override
	public OnDemandItem getSelectedStream() {
		// Needs a playlist and a valid index.
		return playlist.get(playlistIdx);
	}

	public int getOnDemandPlaylistIdx() {
		return playlistIdx;
	}

	public void setOnDemandPlaylistIdx(int idx) {
		// Acts only when idx differs from the current index and the current index lies inside the
		// list; it then posts STOPPED if media is playing and casts the new item from the start.
		if (playlist != null
				&& (playlistIdx != idx && playlistIdx < playlist.size())) {
			playlistIdx = idx;

			if (isPlaying()) {
				updateAndPostState(PlayerState.STOPPED, "");
			}
			castOnDemand(true, 0, new JSONObject());
		}
	}

	public void updateOnDemandPlaylistIdx(int idx) {
		// Same check as setOnDemandPlaylistIdx, but it only moves the index and casts nothing.
		if (playlist != null
				&& (playlistIdx != idx && playlistIdx < playlist.size()))
			playlistIdx = idx;
	}

	public int getOnDemandNextPlaylistIdx() {
		return getOnDemandNextPlaylistIdx(playlistIdx);
	}

	/**
	 * Example with 3 items and loop on: index 1 gives 2, and index 2 wraps to 0, but the result is
	 * -1 if 0 is the current index; without loop, index 2 gives -1. With ignorePlayed, a played
	 * candidate makes the search continue from it, ending at -1 if it comes back to the current
	 * index.
	 */
	public int getOnDemandNextPlaylistIdx(int idx) {
		int result = -1;
		if (idx < (playlist.size() - 1)) {
			result = idx + 1;
		} else if (loop == true && (idx == playlist.size() - 1)) {
			result = 0;
		}

		if (result == playlistIdx)
			result = -1;

		if (result != -1) { // Will be -1 if no change
			if (ignorePlayed) {
				if (isPlayed(result)) {
					result = getOnDemandNextPlaylistIdx(result);
				}
			}
		}
		return result;
	}

	public int getOnDemandPreviousPlaylistIdx() {
		return getOnDemandPreviousPlaylistIdx(playlistIdx);
	}

	/**
	 * Mirror of the next search: index 0 wraps to the last item only when loop is on.
	 */
	public int getOnDemandPreviousPlaylistIdx(int idx) {
		int result = -1;
		if (idx > 0) {
			result = idx - 1;
		} else if (loop == true && (idx == 0)) {
			result = playlist.size() - 1;
		}

		if (result == playlistIdx)
			result = -1;

		if (result != -1) { // Will be -1 if no change
			if (ignorePlayed) {
				if (isPlayed(result)) {
					result = getOnDemandPreviousPlaylistIdx(result);
				}
			}
		}

		return result;
	}

	/**
	 * playedPercent is compared against the stored position as a whole-number percentage.
	 */
	public void setOnDemandIgnorePlayed(boolean ignorePlayed, int playedPercent) {
		this.ignorePlayed = ignorePlayed;
		this.playedPercent = playedPercent;
	}

	/**
	 * Example: a stored position of 2700000 ms out of 3000000 ms gives 90, which counts as played
	 * at the default 90. Integer division truncates, so 89.9 percent reads as 89; a zero duration
	 * throws into the catch and counts as unplayed, and so does an item with no stored info.
	 */
	private boolean isPlayed(int idx) {
		boolean result = false;
		OnDemandInfo info = getOnDemandInfo(playlist.get(idx).id); // stored playback info
		if (info != null) {
			try {
				int percent = (info.position * 100 / info.duration);
				if (percent >= playedPercent) {
					result = true;
				}
			} catch (Exception e) {

			}
		}
		return result;
	}

	@Override
	public void setForwardSeekDuration(int forwardSeekDuration) {
		this.forwardSeekDuration = forwardSeekDuration;

	}

	@Override
	public void setRewindSeekDuration(int rewindSeekDuration) {
		this.rewindSeekDuration = rewindSeekDuration;

	}

	@Override
	public void setPreRollUrl(String preRollUrl) {
		Log.d(TAG, "setPreRollUrl (" + preRollUrl + ")");
		// Sets up a pre-roll for the next cast call and clears any pre-roll flag left over from
		// before.
		this.preRollUrl = preRollUrl;
		preRollPlaying = false;
	}

	@Override
	public void setPreRollListener(PreRollListener preRollListener) {
		Log.d(TAG, "setPreRollListener ()");
		this.preRollListener = preRollListener;
	}

	@Override
	public boolean isPreRollPlaying() {
		return preRollPlaying;
	}

	@Override
	public void stopPreRoll() {
		Log.d(TAG, "stopPreRoll ()");
	}

	/**
	 * When true, states are posted even while another sender owns the media.
	 */
	private boolean postMulticastSessionStates = false;

	/*
	 * The media is owned by another sender when its custom data carries a
	 * session guid different from ours.
	 */
	private boolean isMulticastSession() {
		Log.d(TAG, "isMulticastSession()");
		Log.d(TAG, "sessionGuid: " + sessionGuid);
		// Media with no custom data or no guid key, or no selected media at all, counts as this
		// sender's own; a JSON error also yields false.
		if (mSelectedMedia != null) {
			JSONObject json = mSelectedMedia.getCustomData();
			if (json != null && json.has(KEY_SESSION_GUID)) {
				try {
					String metadataSessionGuid = json.getString(KEY_SESSION_GUID);
					Log.d(TAG, "metadataSessionGuid: " + metadataSessionGuid);
					if (metadataSessionGuid != null
							&& !metadataSessionGuid.equals(sessionGuid)) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public void setPostMulticastSessionStates(boolean postMulticastSessionStates) {
		this.postMulticastSessionStates = postMulticastSessionStates;
	}

	/**
	 * Chooses the implementation that getInstance builds.
	 */
	public enum CastVersionType {
		V2, V3
	}

}
