/*
 * Picks and plays a pre-roll advert before live streaming or on-demand playback, and reports its
 * progress to tracking URLs. A caller sets the feed, its URL and a pre-roll ad unit ID or type,
 * then calls a start method. Either the feed is reloaded and update() picks an advert when it
 * arrives, or an advert already in the feed is chosen at once and only its audio is requested.
 * update() hands the loaded audio URL to the application and resumes playback, and audio events
 * then drive impression tracking and listener callbacks until the pre-roll stops. The onDemand
 * flag and preRollAdvert carry state between these steps.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class AimAdvertManager extends Observable implements Observer, AudioEventListener{
	
	private static final String TAG = "AimAdvertManager";
	private MainApplication app;
	/**
	 * Told when a pre-roll starts and stops; any exception it throws is caught and logged, so it
	 * cannot break tracking.
	 */
	private AimAdvertManagerListener listener;
	
	/**
	 * Matched, ignoring case, against each tracking event's type in sendTrackingEvents; there is
	 * one name per playback milestone.
	 */
	public static final String TRACKING_IMPRESSION_TYPE = "impression";
	public static final String TRACKING_IMPRESSION_START_TYPE = "impression.start";
	public static final String TRACKING_IMPRESSION_1ST_QUARTILE_TYPE = "impression.firstQuartile";
	public static final String TRACKING_IMPRESSION_MIDPOINT_TYPE = "impression.midpoint";
	public static final String TRACKING_IMPRESSION_3RD_QUARTILE_TYPE = "impression.thirdQuartile";
	public static final String TRACKING_IMPRESSION_COMPLETE_TYPE = "impression.complete";
	public static final String TRACKING_CLICK_TYPE = "click";
	
	public interface AimAdvertManagerListener {
		void onPreRollStarted(AimAdvert ad);
		void onPreRollStopped(AimAdvert ad);
	}
	
	private AimAdvertFeed aimAdvertFeed;
	/**
	 * Only one of these two is set at a time, because each setter clears the other; update() uses
	 * the ID when it is non-null and otherwise the type.
	 */
	private String preRollAdUnitId;
	private String preRollAdType;
	/**
	 * The advert chosen for the current pre-roll. Audio events and preRollStarted read its
	 * tracking events, so it must be set before they fire.
	 */
	private AimAdvert preRollAdvert;
	/**
	 * Decides whether the pre-roll is followed by on-demand playback or live streaming, and which
	 * pre-roll URL setter on the application is used.
	 */
	private boolean onDemand = false;
	/**
	 * When false, getAdvert returns the first advert of a matching unit without calling isValid;
	 * the other lookups always check validity.
	 */
	private boolean checkAdValidity = true;
	/**
	 * Built on the first tracking request and reused after that.
	 */
	private OkHttpClient client;
	
	// Static AimAdvertManager object
	private static AimAdvertManager instance;

	// Protected constructor
	protected AimAdvertManager() {
		app = MainApplication.getInstance();
	}

	// Get singleton instance of AimAdvertManager
	public static AimAdvertManager getInstance() {
		// Created lazily on first use, with no synchronisation; the application instance is
		// captured once in the constructor.
		if (instance == null) {
			instance = new AimAdvertManager();
		}
		return instance;
	}
	
	public void setAdvertFeed(AimAdvertFeed aimAdvertFeed) {
		Log.d(TAG, "setAdvertFeed()");
		this.aimAdvertFeed = aimAdvertFeed;
	}
	
	/**
	 * Fills placeholders in the feed URL template. #AD_UNIT_IDS# is replaced only when adUnitIds
	 * is non-null. #AAID# and #AAID_LIMIT_TRACKING# are replaced only when an advertising ID is
	 * available, and otherwise stay in the URL as they are.
	 */
	public void setAdvertFeedUrl(String advertFeedUrl, String adUnitIds) {
		
		Log.d(TAG, "setAdvertFeed(" + advertFeedUrl + ")");
		// Default country
        String country = Locale.getDefault().getCountry();
        
        // Get country code from telephony manager
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
        	String networkCountry = telephonyManager.getSimCountryIso();
        	// The SIM country comes first. The network country is used when the SIM value is
        	// missing or not two letters, and the locale country is kept if neither is a
        	// two-letter code; for example, a SIM value of "gb" gives #COUNTRY# = gb.
        	if (networkCountry == null || networkCountry.length() != 2) networkCountry = telephonyManager.getNetworkCountryIso();
        	if (networkCountry != null && networkCountry.length() == 2) country = networkCountry;
        }
		
		String advertsUrl = (adUnitIds != null) ? advertFeedUrl.replace("#AD_UNIT_IDS#", adUnitIds) : advertFeedUrl;
		advertsUrl = advertsUrl.replace("#COUNTRY#", country.toLowerCase())
						       .replace("#BUNDLE_ID#", app.getPackageName());
		AdvertisingIdClient.Info aaid = app.getAndroidAdvertisingId();
		if (aaid != null) {
			advertsUrl = advertsUrl.replace("#AAID#", aaid.getId())
								   .replace("#AAID_LIMIT_TRACKING#", String.valueOf(aaid.isLimitAdTrackingEnabled()));
		}
		Log.d(TAG, "aimAdvertsUrl: " + advertsUrl);
		
		// The URL is stored only if setAdvertFeed was called first; otherwise it is dropped with
		// an error log.
		if (aimAdvertFeed != null) {
			aimAdvertFeed.setUrl(advertsUrl);
		} else {
			Log.e(TAG, "AIM Adverts feed not set up");
		}
	}
	
	public String getAdvertFeedUrl() {
		if (aimAdvertFeed != null) return aimAdvertFeed.getUrl();
		return null;
	}
	
	/**
	 * One timeout applies to loading, reading and connecting the feed itself, and a second one to
	 * the advert audio download; with no feed set, nothing happens.
	 */
	public void setAdvertFeedTimeout(int timeout, int audioLoadTimeout) {
		if (aimAdvertFeed != null) {
			aimAdvertFeed.setLoadTimeout(timeout);
			aimAdvertFeed.setReadTimeout(timeout);
			aimAdvertFeed.setConnectTimeout(timeout);
			aimAdvertFeed.setAimAdvertAudioLoadTimeout(audioLoadTimeout);
			aimAdvertFeed.setAimAdvertAudioReadTimeout(audioLoadTimeout);
			aimAdvertFeed.setAimAdvertAudioConnectTimeout(audioLoadTimeout);
		}
	}
	
	public void setListener(AimAdvertManagerListener listener) {
		Log.d(TAG, "setListener()");
		this.listener = listener;
	}
	
	public void setPreRollAdUnitId(String preRollAdUnitId) {
		Log.d(TAG, "setPreRollAdUnitId()");
		this.preRollAdUnitId = preRollAdUnitId;
		this.preRollAdType = null;
	}
	
	public void setPreRollAdType(String preRollAdType) {
		Log.d(TAG, "setPreRollAdType()");
		this.preRollAdType = preRollAdType;
		this.preRollAdUnitId = null;
	}
	
	public boolean isCheckAdValidity() {
		return checkAdValidity;
	}
	
	public void setCheckAdValidity(boolean checkAdValidity) {
		this.checkAdValidity = checkAdValidity;
	}
	
	/**
	 * Reloads the feed in the background and subscribes to it, so update() picks the advert and
	 * then starts streaming. With no feed, streaming starts straight away with no pre-roll.
	 */
	public void startStreamingWithPreRoll() {
		Log.d(TAG, "startStreamingWithPreRoll()");
		onDemand = false;
		if (aimAdvertFeed != null) {
			aimAdvertFeed.stopFeed();
			aimAdvertFeed.addObserver(this);
			aimAdvertFeed.setBackgroundUpdate(true);
			aimAdvertFeed.startFeed();
		} else {
			MainApplication.getInstance().startStreaming();
		}
	}
    
    /**
     * Uses the adverts already in the feed instead of reloading it. If a valid advert with audio
     * is found, only its audio is requested and update() later receives the audio URL; otherwise
     * the pre-roll URL is cleared and streaming starts now.
     */
    public void startStreamingWithPreRollId(String preRollAdUnitId) {
		if (app == null) return;
		Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
		onDemand = false;
		setPreRollAdUnitId(preRollAdUnitId);
		AimAdvert ad = getAdvert(preRollAdUnitId);
		
		Log.d(TAG, "ad: " + ad);
		if (ad != null && ad.getAudioUrl() != null && aimAdvertFeed != null) {
			// Set pre-roll ad
			preRollAdvert = ad;
			Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
			aimAdvertFeed.addObserver(AimAdvertManager.this);
			aimAdvertFeed.requestAudio(ad.getAudioUrl());
			
		} else {
			Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
			// No pre-roll content
			app.setPreRollUrl(null);
			// Start AIMRadio streaming
			Log.d(TAG, "app.startStreaming();");
			app.startStreaming();
		}
		
	}
    
    /**
     * Matches the ad unit by type through getAdvertByType, which always checks validity, and
     * otherwise follows the same steps as startStreamingWithPreRollId.
     */
    public void startStreamingWithPreRollType(String preRollAdType) {
		Log.d(TAG, "startStreamingWithPreRoll(String preRollAdUnitId)");
		onDemand = false;
		setPreRollAdType(preRollAdType);
		AimAdvert ad = getAdvertByType(this.preRollAdType);
		
		Log.d(TAG, "ad: " + ad);
		if (ad != null && ad.getAudioUrl() != null) {
			// Set pre-roll ad
			preRollAdvert = ad;
			Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
			aimAdvertFeed.addObserver(AimAdvertManager.this);
			aimAdvertFeed.requestAudio(ad.getAudioUrl());
			
		} else {
			Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
			// No pre-roll content
			app.setPreRollUrl(null);
			// Start AIMRadio streaming
			Log.d(TAG, "app.startStreaming();");
			app.startStreaming();
		}
		
	}
	
	/**
	 * The on-demand counterpart of startStreamingWithPreRoll; it reloads the feed without turning
	 * on background updates.
	 */
	public void startOnDemandWithPreRoll() {
		Log.d(TAG, "startOnDemandWithPreRoll()");
		onDemand = true;
		if (aimAdvertFeed != null) {
			aimAdvertFeed.stopFeed();
			aimAdvertFeed.addObserver(this);
			aimAdvertFeed.startFeed();
		} else {
			MainApplication.getInstance().startOnDemand();
		}
	}
    
    /**
     * The on-demand counterpart of startStreamingWithPreRollId: when no advert with audio is
     * found, it clears the on-demand pre-roll URL and starts on-demand playback.
     */
    public void startOnDemandWithPreRollId(String preRollAdUnitId) {
		Log.d(TAG, "startOnDemandWithPreRollId(String preRollAdUnitId)");
		onDemand = true;
		setPreRollAdUnitId(preRollAdUnitId);
		AimAdvert ad = getAdvert(preRollAdUnitId);
		
		Log.d(TAG, "ad: " + ad);
		if (ad != null && ad.getAudioUrl() != null) {
			// Set pre-roll ad
			preRollAdvert = ad;
			Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
			aimAdvertFeed.addObserver(AimAdvertManager.this);
			aimAdvertFeed.requestAudio(ad.getAudioUrl());
			
		} else {
			Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
			// No pre-roll content
			app.setPreRollOnDemandUrl(null);
			// Start on demand playback
			Log.d(TAG, "app.startOnDemand();");
			app.startOnDemand();
		}
	}
    
    public void startOnDemandWithPreRollType(String preRollAdType) {
		Log.d(TAG, "startOnDemandWithPreRoll(String preRollAdUnitId)");
		onDemand = true;
		setPreRollAdType(preRollAdType);
		AimAdvert ad = getAdvertByType(this.preRollAdType);
		
		Log.d(TAG, "ad: " + ad);
		if (ad != null && ad.getAudioUrl() != null) {
			// Set pre-roll ad
			preRollAdvert = ad;
			Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
			aimAdvertFeed.addObserver(AimAdvertManager.this);
			aimAdvertFeed.requestAudio(ad.getAudioUrl());
			
		} else {
			Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
			// No pre-roll content
			app.setPreRollOnDemandUrl(null);
			// Start on demand playback
			Log.d(TAG, "app.startOnDemand();");
			app.startOnDemand();
		}
	}
	
	/**
	 * Returns the first advert that passes isValid in a unit whose ID equals adUnitId; if
	 * checkAdValidity is false, the first advert is returned without the check. Further units with
	 * the same ID are searched only when an earlier one yields nothing. The result is null with no
	 * feed or no match.
	 */
	public AimAdvert getAdvert(String adUnitId) {
		Log.d(TAG, "getAdvert(" + adUnitId + ")");
		if (aimAdvertFeed != null) {
			for (AimAdvertAdUnit adUnit : aimAdvertFeed.getAdUnits()) {
				if (adUnit.getId().equals(adUnitId)) {
					for (AimAdvert ad : adUnit.getAdverts()) {
						if (!checkAdValidity || ad.isValid(aimAdvertFeed.adSettings, true)) {
							Log.d(TAG, "Valid ad found: " + ad.getId());
							return ad;
						}
					}
				}
			}
		}
		return null;
	}
	
	public AimAdvert getAdvertByType(String adType) {
		Log.d(TAG, "getAdvertByType(" + adType + ")");
		if (aimAdvertFeed != null) {
			for (AimAdvertAdUnit adUnit : aimAdvertFeed.getAdUnits()) {
				if (adUnit.getType().equals(adType)) {
					for (AimAdvert ad : adUnit.getAdverts()) {
						if (ad.isValid(aimAdvertFeed.adSettings, true)) {
							Log.d(TAG, "Valid ad found: " + ad.getId());
							return ad;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike getAdvert, stops at the first unit with a matching ID and returns its valid adverts,
	 * which may be an empty list; null means no feed or no unit with that ID.
	 */
	public ArrayList<AimAdvert> getAdverts(String adUnitId) {
		Log.d(TAG, "getAdverts(" + adUnitId + ")");
		if (aimAdvertFeed != null) {
			for (AimAdvertAdUnit adUnit : aimAdvertFeed.getAdUnits()) {
				if (adUnit.getId().equals(adUnitId)) {
					ArrayList<AimAdvert> allAds = adUnit.getAdverts();
					ArrayList<AimAdvert> validAds = new ArrayList<>();
					for (AimAdvert ad : allAds) {
						if (ad.isValid(aimAdvertFeed.adSettings, true)) {
							Log.d(TAG, "Valid ad found: " + ad.getId());
							validAds.add(ad);
						}
					}
					return validAds;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same as getAdverts, but the first unit whose type equals adType is used.
	 */
	public ArrayList<AimAdvert> getAdvertsByType(String adType) {
		Log.d(TAG, "getAdvertsByType(" + adType + ")");
		if (aimAdvertFeed != null) {
			for (AimAdvertAdUnit adUnit : aimAdvertFeed.getAdUnits()) {
				if (adUnit.getType().equals(adType)) {
					ArrayList<AimAdvert> allAds = adUnit.getAdverts();
					ArrayList<AimAdvert> validAds = new ArrayList<>();
					for (AimAdvert ad : allAds) {
						if (ad.isValid(aimAdvertFeed.adSettings, true)) {
							Log.d(TAG, "Valid ad found: " + ad.getId());
							validAds.add(ad);
						}
					}
					return validAds;
				}
			}
		}
		return null;
	}

	/**
	 * Dispatches on the notification payload. A JSONArray is handled as a refreshed advert list
	 * and a String as a loaded audio URL; any other value, including null, is treated as a failed
	 * audio load.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// AIM Adverts update
		if (observable == aimAdvertFeed) {
			Log.d(TAG, "AIM Adverts updated");
			
			// Playback is stopped first so that it can be restarted at the end with the pre-roll
			// URL that was just set.
			if (app.isPlaying()) app.stopStreaming();
			if (app.isOnDemandPlaying()) app.stopOnDemand();
			
			if (data != null && data.getClass() == JSONArray.class) {
				
				AimAdvert ad = null;
				if (preRollAdUnitId != null) {
					Log.d(TAG, "Getting ads for " + preRollAdUnitId + " ad unit ID");
					ad = getAdvert(preRollAdUnitId);
				} else {
					Log.d(TAG, "Getting ads for " + preRollAdType);
					ad = getAdvertByType(preRollAdType);
				}
				Log.d(TAG, "ad: " + ad);
				
				// An advert with nothing to play or show counts as none.
				if (ad != null && (ad.hasAudio() || ad.hasImage() || ad.getCompanion() != null)) {
					preRollAdvert = ad;
					Log.d(TAG, "ad.hasAudio(): " + ad.hasAudio());
					// Adverts with audio return early and stay subscribed, so the feed's later
					// String notification with the audio URL reaches this method.
					if (ad.hasAudio()) {
						Log.d(TAG, "ad.getAudioUrl(): " + ad.getAudioUrl());
						aimAdvertFeed.requestAudio(ad.getAudioUrl());
						
					} else if (ad.hasImage() || ad.getCompanion() != null) {
						if (app != null && app.handler != null) {
							preRollStarted();
							// Image or companion adverts play no audio. Impressions are sent now,
							// and preRollBannerHide ends the pre-roll after the display time; for
							// example, a display time of "5" posts it 5000 ms later. A non-numeric
							// display time throws NumberFormatException here.
							int displayTimeSecs = Integer.valueOf(ad.getDisplayTime());
							Log.d(TAG, "displayTimeSecs: " + displayTimeSecs);
							app.handler.postDelayed(preRollBannerHide, displayTimeSecs * 1000);
							if (onDemand) {
								app.startOnDemand();
							} else {
								app.startStreaming();
							}
							aimAdvertFeed.deleteObserver(AimAdvertManager.this);
						}
					}
					// Returns before the common tail, so playback is not started a second time and
					// the subscription stays for audio adverts.
					return;
					
				} else {
					// With no usable advert, the matching pre-roll URL is cleared, and the tail
					// below then starts playback without a pre-roll.
					if (onDemand) {
						Log.d(TAG, "No pre-roll ad for on demand content");
						// No pre-roll content
						app.setPreRollOnDemandUrl(null);
					} else {
						Log.d(TAG, "No pre-roll ad for station " + ((app.currentStation != null) ? app.currentStation.getValue("id") : ""));
						// No pre-roll content
						app.setPreRollUrl(null);
					}
				}
			} else if (data != null && data.getClass() == String.class) {
				String audioUrl = (String) data;
				Log.d(TAG, "AIM Adverts audio loaded (" + audioUrl + ")");
				
				// Registers for both local and Chromecast audio events so that the quartile
				// tracking and preRollStopped follow; preRollStopped removes both registrations.
				app.addAudioEventListener(AimAdvertManager.this);
				AimChromecast.getInstance().addAudioEventListener(AimAdvertManager.this);
				
				if (onDemand) {
					// The advert audio URL is handed over before the tail below starts playback.
					app.setPreRollOnDemandUrl(audioUrl);
				} else {
					app.setPreRollUrl(audioUrl);
				}
				
			} else {
				Log.e(TAG, "AIM Adverts audio failed to load");
				
				// No pre-roll content
				if (onDemand) {
					app.setPreRollOnDemandUrl(null);
				} else {
					app.setPreRollUrl(null);
				}
			}
		}
		
		// Start AIMRadio streaming
		Log.d(TAG, "app.startStreaming();");
		// The common tail for every path except the early return. It starts the playback chosen by
		// onDemand and unsubscribes, so a later feed change does not restart playback.
		if (onDemand) {
			app.startOnDemand();
		} else {
			app.startStreaming();
		}
		aimAdvertFeed.deleteObserver(AimAdvertManager.this);
	}
	

	// Send tracking events
	@Deprecated
	public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents) {
		Log.d(TAG, "sendTrackingEvents()");
		sendTrackingEvents(trackingEvents, TRACKING_IMPRESSION_TYPE);
	}

	/**
	 * Runs on a new thread so the blocking HTTP calls stay off the caller's thread. For each event
	 * whose type matches event, ignoring case, and that has a URL, it sends a GET and logs the
	 * status. An IOException is swallowed and the loop moves on to the next event.
	 */
	public void sendTrackingEvents(final ArrayList<AimAdvertTrackingEvent> trackingEvents, final String event) {
		Log.d(TAG, "sendTrackingEvents()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (trackingEvents != null) {
					if (client == null) client = app.buildClient();
					for (AimAdvertTrackingEvent trackingEvent : trackingEvents) {
						if (trackingEvent.getType() != null && trackingEvent.getType().equalsIgnoreCase(event) && trackingEvent.getUrl() != null) {
							Log.d(TAG, "Request: " + trackingEvent.getUrl());
							Request request = new Request.Builder()
							.url(trackingEvent.getUrl())
							.build();
							
							try {
								Response response = client.newCall(request).execute();
								final int responseCode = response.code();
								
								if (response.code() == 200) {
									Log.d(TAG, "Response: " + responseCode);
								} else {
									Log.e(TAG, "Response: " + responseCode);
								}
								// Closing the response releases its connection back to the shared
								// client.
								response.close();
							} catch (IOException e) { }
						}
					}
				}
			}
		}).start();
	}
	
	@Override
	public void audioEventReceived(AudioEvent audioEvent) {
		Log.d(TAG, "audioEventReceived()");
		Log.d(TAG, "state: " + audioEvent.state.name());
		Log.d(TAG, "type: " + audioEvent.type.name());
		
		switch (audioEvent.state) {
		
		case PRE_ROLL_STARTED:
			preRollStarted();
			break;
			
		case PRE_ROLL_1ST_QUARTILE:
			sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_1ST_QUARTILE_TYPE);
			break;
			
		case PRE_ROLL_MIDPOINT:
			sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_MIDPOINT_TYPE);
			break;
			
		case PRE_ROLL_3RD_QUARTILE:
			sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_3RD_QUARTILE_TYPE);
			break;
			
		case PRE_ROLL_COMPLETE:
			sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_COMPLETE_TYPE);
			break;
			
		case PRE_ROLL_STOPPED:
			preRollStopped();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends analytics only when the advert has an ID, then the impression and start events and the
	 * companion's impression events, and finally notifies the listener.
	 */
	private void preRollStarted() {
		Log.d(TAG, "preRollStarted()");
		if (preRollAdvert.getId() != null) {
			Log.d(TAG, "sendAnalyticsAdvertAppear(" + preRollAdvert.getId() + ")");
			app.analytics.sendAnalyticsAdvertAppear(preRollAdvert.getId());
		}
		sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_TYPE);
		sendTrackingEvents(preRollAdvert.getTrackingEvents(), TRACKING_IMPRESSION_START_TYPE);
		if (preRollAdvert.getCompanion() != null) sendTrackingEvents(preRollAdvert.getCompanion().getTrackingEvents(), TRACKING_IMPRESSION_TYPE);
		try {
			if (listener != null) listener.onPreRollStarted(preRollAdvert);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Unregisters from both audio sources so that later audio events no longer send tracking for
	 * this advert.
	 */
	private void preRollStopped() {
		Log.d(TAG, "preRollStopped()");
		// Remove listeners
		app.removeAudioEventListener(AimAdvertManager.this);
		AimChromecast.getInstance().removeAudioEventListener(AimAdvertManager.this);
		try {
			if (listener != null) listener.onPreRollStopped(preRollAdvert);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Posted by update() for image or companion adverts to end the pre-roll once their display
	 * time has passed.
	 */
	private Runnable preRollBannerHide = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "preRollBannerHide()");
			preRollStopped();
		}
	};

}
