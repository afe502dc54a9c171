/*
 * Boots the app's streaming framework on a background thread, then routes every live-stream and
 * on-demand playback call either to a connected Chromecast session or to the inherited internal
 * player. Initialisation loads shared settings, then a config feed, then a stations feed, and
 * between these steps sets up analytics, adverts, crash reporting, push registration and casting.
 * It reports at most one InitStatus per registered listener through updateStatus, with a 60 second
 * timer as a fallback. Config, settings, analytics, currentStation and currentOnDemand live on the
 * single instance returned by getInstance. Foreground and background state comes from activity
 * lifecycle events and screen-off broadcasts, and drives analytics sessions and, optionally, a 500
 * ms timer that shows or hides playback notifications.
 */
package com.renvolia.framework.controller;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renvolia.framework.R;
import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.analytics.AudioMode;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.chromecast.AimChromecastService;
import com.renvolia.framework.chromecast.AimChromecastType;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.AimAdvertFeed;
import com.renvolia.framework.model.okhttp3.AimAdvertManager;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.model.Feed;
import com.renvolia.framework.model.PlayoutFeed;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;
import com.renvolia.framework.model.okhttp3.StationsFeed;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandServiceBinder;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingServiceBinder;
import com.renvolia.framework.utils.ActivityHistory;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Utils;
import com.renvolia.framework.utils.Version;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer lets update receive Chromecast connection changes once checkChromecast registers this
 * instance, and LifecycleObserver lets activityStarted and activityStopped count the activities
 * registered through registerLifeCycleManagement.
 */
@SuppressWarnings("WeakerAccess")
public class MainApplication extends StreamingApplication implements Observer, LifecycleObserver {

    /**
     * Every status is delivered through updateStatus with null data, except
     * STATUS_OTA_UPDATE_AVAILABLE, which carries a JSONObject. STATUS_TIMEOUT comes from the init
     * timer on the handler's thread, not from the loader thread.
     */
    public enum InitStatus {
        STATUS_NO_NETWORK,
        STATUS_NO_STATIONS,
        STATUS_NO_CONFIG,
        STATUS_OTA_UPDATE_AVAILABLE,
        STATUS_FORCE_UPDATE,
        STATUS_DISABLED,
        STATUS_INITIALISED,
        STATUS_TIMEOUT,
        STATUS_UNEXPECTED_ERROR
    }

    /**
     * The class stored here is passed to AimChromecast.initialise by checkChromecast, so it has to
     * be set before initFramework posts that step.
     */
    public Class getChromecastServiceClass() {
        return chromecastServiceClass;
    }

    public void setChromecastServiceClass(Class chromecastServiceClass) {
        this.chromecastServiceClass = chromecastServiceClass;
    }

    /**
     * Read when initFramework runs: it decides whether the notification timer starts and is copied
     * into the static flags of the streaming, on-demand and Chromecast services, so a later change
     * only reaches those services on the next initFramework.
     */
    public void setUseNewNotificationBehaviour(boolean useNewNotificationBehaviour) {
        this.useNewNotificationBehaviour = useNewNotificationBehaviour;
    }

    public boolean isUseNewNotificationBehaviour() {
        return useNewNotificationBehaviour;
    }

    /**
     * Unlike the behaviour flag, this value is read at each initNotification call, so a change
     * applies to the next notification that gets initialised.
     */
    public void setShowNewNotificationInForeground(boolean showNewNotificationInForeground) {
        this.showNewNotificationInForeground = showNewNotificationInForeground;
    }

    public boolean isShowNewNotificationInForeground() {
        return showNewNotificationInForeground;
    }

    /**
     * Called on whichever thread calls updateStatus, usually the loader thread started by
     * initFramework, so any UI work in an implementation has to be moved onto the main thread.
     */
    public interface FrameworkInitialisedListener {
        void onFrameworkInitialised(InitStatus status, Object data);
    }

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Key for the app versionCode stored next to the push registration id, compared in
     * getGcmRegistrationId to drop ids saved by another build.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Key for the absolute expiry time in milliseconds written by setRegistrationId; when it is
     * missing, isRegistrationExpired reads -1 and reports expired.
     */
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days; this fits in int range before being
     * widened to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    /**
     * setInitTimer multiplies this by 1000, so the timeout is posted 60,000 ms after initFramework
     * starts.
     */
    private static final int INIT_TIMEOUT_SECS = 60;

    /**
     * Applied to the read, write and connect timeouts of every client made by buildClient.
     */
    private static final int OKHTTP_TIMEOUT_SECS = 5;
    /**
     * Default location for shared settings, paired with the raw resource below as a fallback;
     * setSharedSettingsLocation replaces both and must be called before initFramework.
     */
    private static final String SHARED_SETTINGS_URL = "http://settings.example/startup/shared_settings_android.json.enc";
    /**
     * 1024 * 10 = 10,240 characters; stack traces are cut to this length both when stored and when
     * posted.
     */
    public static final int MAX_STACK_TRACE_SIZE = 1024 * 10;

    private static final int WAIT_FOR_WIFI_INTERVAL = 2000; // time between network checks in ms
    private static final int WAIT_FOR_WIFI_TIME = 10000; // time to wait for a network connection in ms

    /**
     * Used as both the initial delay and the period of the notification timer, so the foreground,
     * lock and notification check runs about twice a second.
     */
    private static final int NOTIFICATION_UPDATE_RATE = 500;

    // Chromecast receiver application id (set from the config)
    protected String chromecastApplicationId;

    /**
     * Public field read by the getter above and by checkChromecast; either way of setting it has
     * the same effect.
     */
    public Class chromecastServiceClass;

    /**
     * The handler in place before onCreate installs its own; handleUncaughtException always hands
     * the crash on to it, so the platform's normal crash behaviour still follows the stored
     * report.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Assigned at the start of onCreate, so getInstance returns null until the application object
     * has been created.
     */
    protected static MainApplication theApp = null;

    /**
     * Assigned in initGoogleCloudMessaging or lazily by the registration thread, whichever runs
     * first.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Holds the id from preferences, or the id returned by a new registration once
     * registerBackground succeeds.
     */
    private String regid;

    /**
     * Created only on the loader thread when a config location is set. Several methods check it
     * for null, but initStream, startStreaming and startOnDemand use it directly, so they expect a
     * completed initialisation with a config.
     */
    public Analytics analytics = null;

    private FrameworkInitialisedListener frameworkInitialisedListener;

    /**
     * App controller / settings static defs
     */
    public Handler handler = new Handler();

    public static MainApplication getInstance() {
        return theApp;
    }

    /**
     * Sent as custom data with every live and on-demand cast call; setLiveCustomChromecastData
     * replaces the whole object.
     */
    protected JSONObject customChromecastData = new JSONObject();
    /**
     * Each entry is copied into the cast MediaMetadata as a string by addCustomMediaMetadata when
     * a live stream is cast.
     */
    protected HashMap<String, String> customChromecastMetadata = new HashMap<>();

    public AudioManager audioManager = null;

    /**
     * True only after a STATUS_INITIALISED path of the loader thread; clean sets it back to false.
     */
    public boolean frameworkInitialised = false;
    /**
     * Set at the start of initFramework and cleared by updateStatus, including when the timeout
     * fires first.
     */
    public boolean frameworkInitialising = false;
    /**
     * Set by exit after clean has run; nothing here sets it back.
     */
    public boolean exiting = false;

    /**
     * Raw resource handed to AimAdvertFeed.load as the fallback when adverts are preloaded.
     */
    protected int aimAdvertsResourceId = R.raw.aim_adverts;

    // HTTP Basic Auth info (if required)
    protected String httpBasicAuthUsername = null;
    protected String httpBasicAuthPassword = null;

    /**
     * Returns the installed versionCode. The lookup uses this app's own package name, so the
     * NameNotFoundException branch is not expected; if it happens, it becomes a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Created by initFramework only when useNewNotificationBehaviour is set; stopTimers cancels it
     * and sets it to null.
     */
    private Timer notificationTimer;
    /**
     * Replaced by a fresh task on each initFramework, because a TimerTask that has been scheduled
     * once cannot be scheduled again.
     */
    private TimerTask notificationTimerTask;

    /**
     * A null URL makes the loader skip the config step, and with it analytics, adverts and crash
     * reporting.
     */
    private String configUrl = null;
    private int configResourceId = -1;

    /**
     * A null URL makes the loader skip the stations feed; -1 means no raw resource fallback has
     * been set.
     */
    private String stationsUrl = null;
    private int stationsResourceId = -1;

    private String sharedSettingsUrl = SHARED_SETTINGS_URL;// default shared settings
    private int sharedSettingsResourceId = R.raw.shared_settings_android_enc; // default shared settings

    /**
     * Applies to both live and on-demand notifications and to the Chromecast notification; see
     * setUseNewNotificationBehaviour for when it is read.
     */
    protected boolean useNewNotificationBehaviour;
    protected boolean showNewNotificationInForeground = false;

    /**
     * Builds the task run by notificationTimer on the Timer's own thread. Each call makes a new
     * task, so its notificationShowing flag starts false again after every initFramework.
     */
    private void initializeNotificationTimerTask() {

        notificationTimerTask = new TimerTask() {

            // Tracks whether this task last showed or hid the notifications, so show and hide
            // calls are only made on a change of state.
            public boolean notificationShowing;

            @Override
            public void run() {
                // inKeyguardRestrictedInputMode is true while the lock screen is up, which the
                // task treats like being in the background.
                final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isLocked = km.inKeyguardRestrictedInputMode();

                // Shows notifications once when the app goes to the background or the screen
                // locks, and hides them once when it is back in front and unlocked; every other
                // combination leaves things as they are. The flag becomes true even when neither
                // player is active, so playback started later while still hidden gets nothing from
                // this task until a hide has happened.
                if ((isBackground() || isLocked) && !isNotificationShowing()) {

                    if (isOnDemandPlaying()) {
                        showOnDemandNotification(currentOnDemand == null ? "" : currentOnDemand.title);
                    }

                    if (isPlaying()) {
                        showStreamingNotification(currentStation == null ? "" : currentStation.getValue("name"));
                    }

                    setNotificationShowing(true);
                } else if (!isBackground() && !isLocked && isNotificationShowing()) {
                    hideOnDemandNotification();
                    hideStreamingNotification();
                    setNotificationShowing(false);
                }
            }

            private boolean isNotificationShowing() {
                return notificationShowing;
            }

            public void setNotificationShowing(boolean notificationShowing) {
                this.notificationShowing = notificationShowing;
            }
        };
    }

    /**
     * Filled by setAndroidAdvertisingId during initialisation; stays null if the lookup fails or
     * the config step is skipped.
     */
    private AdvertisingIdClient.Info advertisingIdClientInfo;

    @Override
    public void onCreate() {
        // Assigned first so that getInstance already works inside loadSettings and super.onCreate.
        theApp = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Settings are loaded before the crash handler goes in, so a crash shortly after start can
        // already be stored; handleUncaughtException also loads them itself if they are still
        // null.
        loadSettings();

        // The previous handler is saved before being replaced, so the wrapper can forward each
        // crash to it after storing the report.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleUncaughtException(thread, throwable);
            }
        });

        Log.d("MainApplication", "Aim Framework v440");
        // The superclass setup runs last, after theApp, audioManager, settings and the crash
        // handler are in place.
        super.onCreate();
    }

    /**
     * A missing resource is only printed, which leaves settings as a new Settings object that was
     * never loaded instead of null.
     */
    protected void loadSettings() {
        settings = new Settings();
        try {
            settings.load(getApplicationContext(), getString(R.string.app_name));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * initFramework overwrites this listener with its own argument, so calling this is only useful
     * for changing the listener while an initialisation is running.
     */
    public void setInitialisedListener(FrameworkInitialisedListener frameworkInitialisedListener) {
        this.frameworkInitialisedListener = frameworkInitialisedListener;
    }

    /**
     * The loader thread reads these fields, so the call has to come before initFramework to take
     * effect on that run.
     */
    public void setSharedSettingsLocation(String sharedSettingsUrl, int sharedSettingsResourceId) {
        com.renvolia.framework.utils.Log.d("setSharedSettingsLocation(" + sharedSettingsUrl + ", " + sharedSettingsResourceId + ")");
        this.sharedSettingsUrl = sharedSettingsUrl;
        this.sharedSettingsResourceId = sharedSettingsResourceId;
    }

    /**
     * Same rule as the other location setters: call before initFramework. A null URL skips the
     * config step entirely.
     */
    public void setConfigLocation(String configUrl, int configResourceId) {
        com.renvolia.framework.utils.Log.d("setConfigLocation(" + configUrl + ", " + configResourceId + ")");
        this.configUrl = configUrl;
        this.configResourceId = configResourceId;
    }

    /**
     * A null URL skips the stations feed; a failed load ends initialisation with
     * STATUS_NO_STATIONS.
     */
    public void setStationsLocation(String stationsUrl, int stationsResourceId) {
        com.renvolia.framework.utils.Log.d("setStationsLocation(" + stationsUrl + ", " + stationsResourceId + ")");
        this.stationsUrl = stationsUrl;
        this.stationsResourceId = stationsResourceId;
    }

    /**
     * Passed to every initNotification call as the activity class for the notification, so it
     * should be set before playback starts.
     */
    public Class introActivityClass;

    /**
     * Stored only for other code to read through the getters below.
     */
    private Class alarmReceiverClass;
    private Class reminderReceiverClass;

    public void setIntroActivityClass(Class theClass) {
        introActivityClass = theClass;
    }

    public void setAlarmReceiverClass(Class theClass) {
        alarmReceiverClass = theClass;
    }

    public void setReminderReceiverClass(Class theClass) {
        reminderReceiverClass = theClass;
    }

    public Class getAlarmReceiverClass() {
        return alarmReceiverClass;
    }

    public Class getReminderReceiverClass() {
        return reminderReceiverClass;
    }

    /**
     * When true, the loader waits up to about 10 s for a connection and then reports
     * STATUS_NO_NETWORK; when false, it goes on straight away and can finish in offline mode.
     */
    private boolean networkRequired = true;
    /**
     * The loader sets this to true when it finishes without a network; the online path never sets
     * it back to false, so only setOfflineMode clears it.
     */
    private boolean offlineMode = false;

    public boolean locationPermissionAllow;
    public Location currentLocation;

    /**
     * Initialise the framework and then notify the listener if not null
     *
     * @param frameworkInitialisedListener to notify when the framework has initialised
     */
    public void initFramework(final FrameworkInitialisedListener frameworkInitialisedListener) {
        // Uses network-first loading, i.e. prioritiseCache is false.
        initFramework(frameworkInitialisedListener, false);
    }

    /**
     * Initialise the framework and then notify the listener if not null
     *
     * @param frameworkInitialisedListener to notify when the framework has initialised
     * @param prioritiseCache              load the shared settings and config from the cache first (offline first)
     */
    public void initFramework(final FrameworkInitialisedListener frameworkInitialisedListener, final boolean prioritiseCache) {

        // Any earlier notification timer is cancelled first, so calling initFramework more than
        // once does not leave two timers running.
        stopTimers();

        // The notification timer only exists with the new notification behaviour, so that flag
        // must be set before this call.
        if (useNewNotificationBehaviour) {
            initializeNotificationTimerTask();

            notificationTimer = new Timer();
            // Runs at a fixed delay: first after 500 ms, then 500 ms after each earlier run.
            notificationTimer.schedule(notificationTimerTask, NOTIFICATION_UPDATE_RATE, NOTIFICATION_UPDATE_RATE);
        }

        // This path always enables the standard analytics events.
        initFramework(frameworkInitialisedListener, true, prioritiseCache);
    }

    /**
     * Stop any running timers.
     */
    protected void stopTimers() {

        if (notificationTimer != null) {
            notificationTimer.cancel();
            notificationTimer = null;
        }
    }

    boolean useTitleAsPodcastId = false;

    /**
     * Main entry point for initialisation. It sets up state on the calling thread, arms a 60
     * second timeout, then does all feed loading on a new thread, and every way out of that thread
     * ends in an updateStatus call.
     */
    public void initFramework(final FrameworkInitialisedListener frameworkInitialisedListener, final boolean useStandardAnalytics, final boolean prioritiseCache) {

        // Cleared again by updateStatus, whichever status ends the run.
        frameworkInitialising = true;

        // Runs the superclass init before any feeds or services are configured here.
        init();

        // Replaces any listener set earlier; updateStatus sets it to null after the first status,
        // so each run notifies it at most once.
        this.frameworkInitialisedListener = frameworkInitialisedListener;

        // Copied into static fields so the services read the same behaviour as this class; these
        // copies only change on the next initFramework.
        StreamingServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        OnDemandServiceBinder.useNewNotificationBehaviour = useNewNotificationBehaviour;
        AimChromecastService.useNewNotificationBehaviour = useNewNotificationBehaviour;

        // New playout and EPG feeds replace any earlier ones without stopping them here; clean is
        // what stops and detaches the feeds.
        playoutFeed = new PlayoutFeed(handler, 0);
        epgFeed = new PlayoutFeed(handler, 0);

        // The timer is armed before the thread starts, so a hang at any later step still gives the
        // listener STATUS_TIMEOUT after 60 s.
        setInitTimer(INIT_TIMEOUT_SECS);

        // Host setup runs on the calling thread, before any feed is loaded by the loader thread.
        DynamicHostManager.getInstance().initHosts(this);

        new Thread() {

            @Override
            public void run() {

                try {

                    boolean networkAvailable = false;

                    Installation.id(MainApplication.this); // get the installation id

                    // Wait for a network connection only if the network required variable is set to true
                    if (networkRequired) {
                        // 10,000 / 2,000 gives 5 attempts with a 2,000 ms sleep after each failed
                        // one, so with no network the loop takes about 10 s before the final check
                        // below.
                        for (int i = 0; i < (WAIT_FOR_WIFI_TIME / WAIT_FOR_WIFI_INTERVAL); i++) {
                            networkAvailable = Utils.isNetworkConnected(getApplicationContext());

                            if (networkAvailable)
                                break;

                            try {
                                sleep(WAIT_FOR_WIFI_INTERVAL);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // Checked once more whether or not the wait ran, so networkAvailable reflects
                    // the current state even when networkRequired is false.
                    networkAvailable = Utils.isNetworkConnected(app);

                    // Only a required network ends the run here; otherwise the loader goes on with
                    // networkAvailable false and ends up in offline mode.
                    if (!networkAvailable && networkRequired) {
                        updateStatus(InitStatus.STATUS_NO_NETWORK, null);
                        return;
                    }

                    // The default user agent for the feeds comes from the http.agent system
                    // property.
                    Feed.setDefaultUserAgent(System.getProperty("http.agent"));

                    SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
                    // With prioritiseCache the load is told that there is no network, even when
                    // there is one; the network copy is fetched after initialisation succeeds,
                    // ready for the next launch.
                    if (!prioritiseCache) {
                        sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, networkAvailable);
                    } else {
                        com.renvolia.framework.utils.Log.d("Prioritise cache : loading shared settings");
                        sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, false);
                    }

                    if (configUrl != null) {

                        com.renvolia.framework.utils.Log.d("configUrl != null");

                        // Shared settings must already be loaded at this point, because the config
                        // feed takes its HTTP credentials from them.
                        config = new ConfigFeed();
                        config.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

                        boolean success;
                        // As with shared settings, cache-first mode passes false as the network
                        // flag.
                        if (!prioritiseCache) {
                            success = config.load(getApplicationContext(), configUrl, configResourceId, networkAvailable);
                        } else {
                            com.renvolia.framework.utils.Log.d("Prioritise cache : loading config");
                            success = config.load(getApplicationContext(), configUrl, configResourceId, false);
                        }

                        com.renvolia.framework.utils.Log.d("config load success: " + success);
                        // Every later config-based step needs a loaded config, so a failed load
                        // ends the run with STATUS_NO_CONFIG.
                        if (!success) {
                            updateStatus(InitStatus.STATUS_NO_CONFIG, null);
                            return;
                        }

                        // getNewAnalytics can be overridden; the app name, configuration and
                        // standard-event switch are applied in this order before any event is
                        // sent.
                        analytics = getNewAnalytics();
                        analytics.setAppName(appName);
                        analytics.configureAnalytics();
                        analytics.setStandardEvents(useStandardAnalytics);
                        // The session start and foreground events, and the enabled event types
                        // from the config, are only sent when the analytics object has an
                        // aimAnalytics instance.
                        if(analytics.aimAnalytics != null) {
                            analytics.aimAnalytics.initEnabledEventTypes(config.getValue("analytics", "aimAnalyticsEnabledEventTypes"));
                            analytics.aimAnalytics.sessionStart();
                            analytics.aimAnalytics.appEnterForeground();
                        }

                        // The force-update check runs before the disabled check, so a build that
                        // is both too old and disabled reports STATUS_FORCE_UPDATE.
                        if (checkAppUpdated()) {
                            updateStatus(InitStatus.STATUS_FORCE_UPDATE, null);
                            return;
                        }

                        if (checkAppDisabled()) {
                            updateStatus(InitStatus.STATUS_DISABLED, null);
                            return;
                        }

                        // Done here on the loader thread; setAndroidAdvertisingId swallows any
                        // failure and leaves the info unset.
                        setAndroidAdvertisingId();

                        // Adverts read their URL and preload switch from the config, so this has
                        // to come after the config load.
                        initAimAdverts(sharedSettingsManager);

                        // If we have a crash report which hasn't been sent, send it now..
                        if (settings.contains("CrashReportStackTrace")) {
                            // The report is posted on this thread, which delays initialisation by
                            // up to the client timeouts. The stored trace is deleted afterwards
                            // whether or not the post worked, because sendCrashReport catches
                            // every exception.
                            sendCrashReport(settings.getString("CrashReportStackTrace"), settings.getString("CrashReportTime"));

                            settings.delete("CrashReportStackTrace");
                            settings.save();
                        }
                    }

                    // Stations are loaded with the real network flag even in cache-first mode.
                    if (stationsUrl != null) {

                        com.renvolia.framework.utils.Log.d("stationsUrl != null");

                        // Uses the same shared-settings credentials as the config feed.
                        stations = new StationsFeed();
                        stations.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

                        if (!stations.load(getApplicationContext(), stationsUrl, stationsResourceId, networkAvailable)) {
                            updateStatus(InitStatus.STATUS_NO_STATIONS, null);
                            return;
                        }
                    }

                    // Set up the Chromecast on the main thread
                    checkStrictMode();
                    // Chromecast setup is posted to the main looper, so it can run after the
                    // listener has already been told the result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            checkChromecast();
                        }
                    });

                    // Enable WebView Debugging if the version is KitKat or above and it is enabled in the config
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && config.hasValue("misc", "webViewDebugEnable") && (config.getValue("misc", "webViewDebugEnable").equalsIgnoreCase("true"))) {

                        try {
                            // Debugging is only switched on when the listener is a
                            // FragmentActivity, because that activity's UI thread is used to make
                            // the call.
                            if (MainApplication.this.frameworkInitialisedListener != null
                                    && (MainApplication.this.frameworkInitialisedListener instanceof FragmentActivity)) {
                                ((FragmentActivity) MainApplication.this.frameworkInitialisedListener).runOnUiThread(new Runnable() {

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void run() {
                                        WebView.setWebContentsDebuggingEnabled(true);
                                    }
                                });
                            }
                        } catch (Exception | Error e) {
                        }
                    }

                    // Don't do the following network related tasks if offline
                    if (networkAvailable) {
                        // Push registration needs the network, so offline runs skip it;
                        // registration happens on a further thread.
                        initGoogleCloudMessaging();

                        JSONObject otaData = checkAppUpdate();
                        if (otaData != null) {
                            updateStatus(InitStatus.STATUS_OTA_UPDATE_AVAILABLE, otaData);
                        } else {
                            // Set before updateStatus so the listener already sees
                            // frameworkInitialised as true.
                            frameworkInitialised = true;
                            updateStatus(InitStatus.STATUS_INITIALISED, null);

                            // Fresh copies of shared settings and config are fetched only after
                            // the listener has been notified, so the next cache-first launch gets
                            // current data without delaying this one.
                            if (prioritiseCache) {
                                com.renvolia.framework.utils.Log.d("Prioritise cache : loading shared settings for cache in preparation for the next launch");
                                SharedSettingsManager sharedSettings = SharedSettingsManager.getInstance();
                                sharedSettingsManager.load(getApplicationContext(), sharedSettingsUrl, sharedSettingsResourceId, true);

                                com.renvolia.framework.utils.Log.d("Prioritise cache : loading config for cache in preparation for the next launch");
                                ConfigFeed configCache = new ConfigFeed();
                                configCache.setHTTPAuthorization(sharedSettings.getConfigUsername(), sharedSettings.getConfigPassword());
                                if (configUrl != null) {
                                    configCache.load(getApplicationContext(), configUrl, configResourceId, true);
                                }
                            }
                        }
                    } else {
                        // With no network, but a network not required, the run still counts as
                        // initialised, with offlineMode set.
                        offlineMode = true;
                        frameworkInitialised = true;
                        updateStatus(InitStatus.STATUS_INITIALISED, null);
                    }
                } catch (Exception e) {
                    // Any exception from the loading steps ends the run with
                    // STATUS_UNEXPECTED_ERROR.
                    com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                    updateStatus(InitStatus.STATUS_UNEXPECTED_ERROR, null);
                }
            }
        }.start();
    }

    /**
     * Builds the advert feed, gives it the config credentials and registers it with
     * AimAdvertManager. Needs config to be loaded already, since it reads the ads section without
     * a null check.
     */
    protected void initAimAdverts(SharedSettingsManager sharedSettingsManager) {

        if (sharedSettingsManager == null)
            return;

        // getNewAdvertsFeed can be overridden to supply a subclass feed.
        aimAdverts = getNewAdvertsFeed();
        aimAdverts.setHTTPAuthorization(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());

        AimAdvertManager.getInstance().setAdvertFeed(aimAdverts);

        // Without an advert URL in the config, the feed is only initialised and no URL is set on
        // the manager.
        String advertUrl = config.getValue("ads", "aimAdvertsUrl");
        if (advertUrl != null) {
            AimAdvertManager.getInstance().setAdvertFeedUrl(advertUrl, null);
            // Preloading happens only when aimAdvertsPreLoad is "true" in any letter case; it
            // loads from the URL just stored on the manager, with aimAdvertsResourceId as
            // fallback.
            if (config.hasValue("ads", "aimAdvertsPreLoad") && (config.getValue("ads", "aimAdvertsPreLoad").equalsIgnoreCase("true"))) {
                aimAdverts.load(getApplicationContext(), AimAdvertManager.getInstance().getAdvertFeedUrl(), aimAdvertsResourceId);
            } else {
                aimAdverts.init(getApplicationContext());
            }
        } else {
            aimAdverts.init(getApplicationContext());
        }
    }

    /**
     * Factory hook; the loader uses whatever this returns as the global advert feed.
     */
    protected AimAdvertFeed getNewAdvertsFeed() {
        return new AimAdvertFeed(getApplicationContext());
    }

    /**
     * Factory hook; it is called only after config has loaded, so the Analytics object always
     * receives a loaded config.
     */
    protected Analytics getNewAnalytics() {
        return new Analytics(getApplicationContext(), config);
    }

    /**
     * Only delegates to the superclass init.
     */
    @Override
    public void init() {
        super.init();
    }

    public boolean isNetworkRequired() {
        return networkRequired;
    }

    public void setNetworkRequired(boolean networkRequired) {
        this.networkRequired = networkRequired;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public String onDemandName = null;
    public String stationName = null;

    /**
     * Push registration runs only when the config has a gcmSenderId in its gcm section.
     */
    private void initGoogleCloudMessaging() {

        if (config.hasValue("gcm", "gcmSenderId")) {
            final String senderId = config.getValue("gcm", "gcmSenderId");
            initGoogleCloudMessaging(senderId);
        }
    }

    /**
     * A null sender id returns at once. Otherwise the stored sender id is checked first, then Play
     * Services, then either the saved registration id is reused or a background registration is
     * started.
     */
    public void initGoogleCloudMessaging(String senderId) {

        if (senderId == null)
            return;

        // A changed sender id drops the old registration. On first use and on a change, the
        // registration is cleared and the sender id stored, so later runs can detect a change.
        if (settings.contains("gcmSenderId")) {
            if (!senderId.equalsIgnoreCase(settings.getString("gcmSenderId"))) {
                clearRegistrationId();
                settings.set("gcmSenderId", senderId);
                settings.save();
            }
        } else {
            clearRegistrationId();
            settings.set("gcmSenderId", senderId);
            settings.save();
        }

        try {

            // Check device for Play Services APK.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                regid = getGcmRegistrationId();

                // An empty id means no id, an id from another app version, or an expired id; all
                // three lead to a new registration.
                if (regid.length() == 0)
                    registerBackground(senderId);

                // The registration thread creates its own instance if it gets there before this
                // assignment.
                gcm = GoogleCloudMessaging.getInstance(this);

            } else {
                com.renvolia.framework.utils.Log.e("Google Play Services not available: Add <meta-data android:name=\"com.google.android.gms.version\" android:value=\"@integer/google_play_services_version\" /> to Manifest");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread. Casting is only set up when chromecastEnabled is "true"; this
     * instance is then registered for connection changes.
     */
    protected void checkChromecast() {

        if (config == null)
            return;

        // Don't initialise the Chromecast unless it's enabled
        if (config.hasValue("app", "chromecastEnabled") && (config.getValue("app", "chromecastEnabled").equalsIgnoreCase("true"))) {
            // The chromecast application Id should be set in the config, if it isn't we leave the current value
            if (config.hasValue("app", "chromecastApplicationId")) {
                // If the config has no id, the value already in chromecastApplicationId is kept.
                chromecastApplicationId = config.getValue("app", "chromecastApplicationId");
            }

            // When the configured version is not v3, AimChromecast.castVersion keeps whatever
            // value it already had.
            if (config.hasValue("app", "chromecastVersion") && Utils.safeStringCompare(config.getValue("app", "chromecastVersion"), "v3")) {
                AimChromecast.castVersion = AimChromecast.CastVersionType.V3;
            }

            // addObserver makes update receive CONNECTED and DISCONNECTED states from
            // AimChromecast.
            AimChromecast.getInstance().initialise(this, chromecastApplicationId, chromecastServiceClass);
            AimChromecast.getInstance().addObserver(this);
        }
    }

    private JSONObject checkAppUpdate() {

        if (config == null)
            return null;

        if (config.hasValue("app", "autoUpdate")) {
            config.getValue("app", "autoUpdate").equalsIgnoreCase("true");
        }

        return null;

    }

    @SuppressLint("NewApi")
    private void checkStrictMode() {

        if (config == null)
            return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
        }
    }

    /**
     * True only when disableApp is "true" in any letter case; expects config to be non-null.
     */
    private boolean checkAppDisabled() {
        return (config.hasValue("app", "disableApp") && config.getValue("app", "disableApp").equalsIgnoreCase("true"));
    }

    private JSONObject otaUpdateStatus() {

        String versionNumAndBuild = Utils.getVersionName(getApplicationContext(), getClass());
        String version = versionNumAndBuild.substring(0, versionNumAndBuild.lastIndexOf('.'));
        String build = versionNumAndBuild.substring(versionNumAndBuild.lastIndexOf('.') + 1);

        String postUrl = config.getValue("app", "autoUpdateBaseUrl") + "ota/startup?platform=android&bundleid=" + getPackageName()
                + "&udid=" + Utils.getUdid(getApplicationContext()) + "&version=" + version + "&build=" + build;

        try {
            Request request = new Request.Builder()
                    .url(postUrl)
                    .build();

            Response response = buildClient().newCall(request).execute();

            if (response.isSuccessful()) {
                String responseString = response.body().string();
                response.body().close();

                if (responseString != null) {
                    try {
                        JSONObject otaData = new JSONObject(responseString);

                        if (otaData.getBoolean("CanUseThisBuild")) {

                            String downloadUrlString = otaData.getString("DownloadUrl");

                            if (downloadUrlString == null || downloadUrlString.equalsIgnoreCase("null"))
                                return null;

                            return otaData;
                        }
                    } catch (JSONException e) {
                        com.renvolia.framework.utils.Log.e("Failed to parse JSON");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Single exit for initialisation results. It stops the timeout, clears frameworkInitialising
     * and notifies the listener once, so a late loader result after a timeout, or a late timeout
     * after a result, reaches nobody.
     */
    protected void updateStatus(InitStatus status, Object data) {

        com.renvolia.framework.utils.Log.d("updateStatus(" + status.toString() + ", Object data)");

        // Init Fabric when initialised so we don't make any fabric calls before the kits have been initialised
        if (status == InitStatus.STATUS_INITIALISED) {
            // Fabric kits are started only on success, so no Fabric call can happen before the
            // kits exist.
            Fabric.with(new Fabric.Builder(MainApplication.this)
                    .kits(getFabricKits())
                    .debuggable(true)
                    .build());
        }

        // Removing the pending timeout here stops a later STATUS_TIMEOUT from following a real
        // result.
        stopInitTimer();

        frameworkInitialising = false;

        // The listener is set to null after the call, which makes every later status call a no-op
        // for it.
        if (frameworkInitialisedListener != null) {
            frameworkInitialisedListener.onFrameworkInitialised(status, data);
            frameworkInitialisedListener = null;
        }
    }

    /**
     * Override to choose the Fabric kits; by default only Crashlytics is started.
     */
    protected Kit[] getFabricKits() {
        return new Kit[]{new Crashlytics()};
    }

    public String getSelectedCastRoutName() {
        return AimChromecast.getInstance().getSelectedCastRoutName();
    }

    /**
     * Timeout methods
     */
    private Runnable onInitTimerTask = new Runnable() {
        // Runs on the handler's thread 60 s after setInitTimer unless stopInitTimer removes it
        // first.
        public void run() {
            updateStatus(InitStatus.STATUS_TIMEOUT, null);
        }
    };

    /**
     * Pending callbacks are removed first, so repeated calls leave one timeout. For example, 60
     * becomes a delay of 60 * 1000 = 60,000 ms.
     */
    protected void setInitTimer(long time_s) {
        handler.removeCallbacks(onInitTimerTask);
        handler.postDelayed(onInitTimerTask, time_s * 1000);
    }

    protected void stopInitTimer() {
        handler.removeCallbacks(onInitTimerTask);
    }

    /**
     * Set by every initStream call, even when no streaming service is bound yet.
     */
    public Station currentStation;

    /**
     * Builds a station whose two stream URL arguments are both mediaUrl, selects it, then sets the
     * two mime types after the station has been applied.
     */
    public void initStream(String id, String name, String description, String iconUrl, boolean doPlay, boolean parseShoutcastMetaData,
                           String mediaUrl, String lowQualityMimeType, String highQualityMimeType) {
        Station station = new Station(name, description, mediaUrl, mediaUrl, iconUrl, highQualityMimeType, lowQualityMimeType);
        station.setValue("id", id);
        initStream(station, doPlay, parseShoutcastMetaData);
        setMimeType(lowQualityMimeType, highQualityMimeType);
    }

    /**
     * Same as the overload above with one mime type for both qualities.
     */
    public void initStream(String id, String name, String description, String iconUrl, boolean doPlay, boolean parseShoutcastMetaData,
                           String mediaUrl, String mimeType) {
        Station station = new Station(name, description, mediaUrl, mediaUrl, iconUrl, mimeType, mimeType);
        station.setValue("id", id);
        initStream(station, doPlay, parseShoutcastMetaData);
        setMimeType(mimeType, mimeType);
    }

    /**
     * Stream URLs and mime types are empty strings, and setMimeType is not called.
     */
    public void initStream(String id, String name, String description, String iconUrl, boolean doPlay, boolean parseShoutcastMetaData) {
        Station station = new Station(name, description, "", "", iconUrl, "", "");
        station.setValue("id", id);
        initStream(station, doPlay, parseShoutcastMetaData);
    }

    /**
     * Resolves a high and a low stream URL from the station and hands both to the streaming
     * service together with the notification text. If no streaming service is bound, only
     * currentStation changes.
     */
    public void initStream(Station station, boolean doPlay, boolean parseShoutcastMetaData) {
        currentStation = station;

        // High quality falls back first to streamUrl, then to lowQualityStreamUrl. For example, a
        // station with only lowQualityStreamUrl "L" ends up with highStream = lowStream = "L".
        String highQualityPlaylistUrl = currentStation.getValue("highQualityStreamUrl");
        String highStream = highQualityPlaylistUrl;
        if (highQualityPlaylistUrl == null) {
            highStream = currentStation.getValue("streamUrl");
            if (highStream == null) {
                highStream = currentStation.getValue("highQualityStreamUrl") == null
                        ? currentStation.getValue("lowQualityStreamUrl")
                        : currentStation.getValue("highQualityStreamUrl");
            }
        }

        // The low URL mirrors the high one: low, then streamUrl, then high. A station with only
        // streamUrl "S" gets "S" for both.
        String lowQualityPlaylistUrl = currentStation.getValue("lowQualityStreamUrl");
        String lowStream = lowQualityPlaylistUrl;
        if (lowQualityPlaylistUrl == null) {
            lowStream = currentStation.getValue("streamUrl");
            if (lowStream == null) {
                lowStream = currentStation.getValue("lowQualityStreamUrl") == null
                        ? currentStation.getValue("highQualityStreamUrl")
                        : currentStation.getValue("lowQualityStreamUrl");
            }
        }

        if (streamingServiceBinder != null) {

            AimChromecastType aimChromecastType = AimChromecast.getInstance();

            // The notification is owned by the Chromecast while connected and by the streaming
            // service otherwise.
            if (aimChromecastType.isConnected()) {
                AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            } else {
                streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
            }

            // When the station has no description, the name is used for the second notification
            // line too.
            streamingServiceBinder.setSelectedStream(highStream, lowStream, currentStation.getValue("name"),
                    currentStation.hasValue("description") ? currentStation.getValue("description") : currentStation.getValue("name"), doPlay);
            streamingServiceBinder.parseShoutcastMetaData = parseShoutcastMetaData;

            // Monitoring starts here even if doPlay is false; analytics must already exist, since
            // the station id is set on it without a null check.
            monitor.startMonitor();
            analytics.setStationName(currentStation.getValue("id"));
        }
    }

    /**
     * Starts the selected live station on the Chromecast when one is connected, otherwise on the
     * streaming service, and records which audio mode is in use.
     */
    public void startStreaming() {

        // playing becomes true before any check, even when no station is selected and nothing
        // starts.
        playing = true;

        AimChromecastType aimChromecastType = AimChromecast.getInstance();

        // Start the monitor before the chromecast.isConnected check so the state is monitored in both cases
        if (monitor != null)
            monitor.startMonitor();

        if (aimChromecastType.isConnected()) {
            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);

            // Start the Chromecast only if a station has been selected/set and add the audio metadata
            if (currentStation != null && streamingServiceBinder != null) {

                // Cast title and subtitle are the streaming service's current notification lines,
                // so the service has to have been given the station through initStream.
                MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, streamingServiceBinder.getNotificationLine1());
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, streamingServiceBinder.getNotificationLine2());

                // Custom entries are added after the title and subtitle, so an entry with the same
                // key replaces them.
                addCustomMediaMetadata(mediaMetadata);

                if (currentStation.hasValue("imageUrl"))
                    mediaMetadata.addImage(new WebImage(Uri.parse(currentStation.getValue("imageUrl"))));

                // Live stream type; the service's mime type is passed through
                // generateChromcastMimeType, so HLS types are sent in the form the receiver
                // accepts.
                MediaInfo mediaInfo = new MediaInfo.Builder(streamingServiceBinder.getMediaUrl())
                        .setContentType(generateChromcastMimeType(streamingServiceBinder.getMimeType()))
                        .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                        .setCustomData(customChromecastData)
                        .setMetadata(mediaMetadata)
                        .build();

                AimChromecast.getInstance().initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

                // Casts with autoplay true and start position 0, along with the same custom data
                // as the MediaInfo.
                aimChromecastType.cast(mediaInfo, true, 0, customChromecastData);
            }

        } else {

            // Audio mode precedence: Android Auto first, then TV, otherwise the default mode.
            if (androidAutoEnabled) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_AUTO_MODE);
            } else if (isTV()) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_TV_MODE);
            } else {
                analytics.setCurrentAudioMode(AudioMode.DEFAULT_MODE);
            }

            // Nothing is started and no analytics start is sent unless both the service and a
            // station are present.
            if (streamingServiceBinder != null && currentStation != null) {
                streamingServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                streamingServiceBinder.startStreaming();

                sendAnalyticsStreamStart();
            }
        }
    }

    /**
     * Send the stream starting analytics event (this is a separate method so it can be overridden)
     */
    protected void sendAnalyticsStreamStart() {
        // Skips the event when analytics is missing or standard events are off; the stream is
        // named by the station name.
        if (analytics == null || !analytics.getStandardEventsEnabled())
            return;

        analytics.sendAnalyticsStreamStart(currentStation.getValue("name"));
    }

    /**
     * This function checks if the internal player or chromecast is playing.
     *
     * @return true if the an audio stream is playing.
     */
    @Override
    public boolean isPlaying() {
        // While connected, the Chromecast's live state is reported instead of the internal
        // player's.
        AimChromecastType aimChromecastType = AimChromecast.getInstance();

        if (aimChromecastType.isConnected())
            return aimChromecastType.isPlaying();
        else
            return super.isPlaying();
    }

    /**
     * This function creates the correct Chromecast mimeType format for HLS if the provided mimeType contains the x-mpegurl string.
     *
     * @param mimeType The current mimeType used during the internal media player's instantiation.
     */
    public String generateChromcastMimeType(String mimeType) {
        // Null gives "audio/mpeg". Any type containing x-mpegurl in any case, such as
        // "audio/X-MPEGURL", gives "application/x-mpegurl"; anything else is returned as it is.
        if (mimeType == null)
            return "audio/mpeg";

        if (mimeType.toLowerCase().contains("x-mpegurl")) {
            return "application/x-mpegurl";
        } else {
            return mimeType;
        }
    }

    public void stopStreaming() {
        // playing is cleared before routing, whichever player is actually active.
        playing = false;

        if (AimChromecast.getInstance().isConnected()) {
            stopChromecast();
        } else {
            stopStreamingInternalPlayer();
        }
    }

    /**
     * Stopping the cast also stops the monitor; no analytics stop event is sent on this path.
     */
    private void stopChromecast() {

        AimChromecast.getInstance().stop();

        if (monitor != null) {
            monitor.stopMonitor();
        }
    }

    /**
     * Reports the internal player only, ignoring any Chromecast session.
     */
    protected boolean isStreamingInternalPlayer() {
        return super.isPlaying();
    }

    protected void stopStreamingInternalPlayer() {

        // Needs both a bound service and a selected station, so a stop before initStream does
        // nothing, not even the analytics event.
        if (streamingServiceBinder != null && currentStation != null) {
            Log.e("STOP_STREAMING", "STOP_STREAMING");
            streamingServiceBinder.stopStreaming();
            if (monitor != null)
                monitor.stopMonitor();

            sendAnalyticsStreamStop();
        }
    }

    /**
     * Send the stream stopping analytics event (this is a separate method so it can be overridden)
     */
    protected void sendAnalyticsStreamStop() {
        // The stop event uses the station id, while the start event uses the station name.
        if (analytics == null || !analytics.getStandardEventsEnabled())
            return;

        analytics.sendAnalyticsStreamStop(currentStation.getValue("id"));
    }

    /**
     * On Demand methods
     */
    public OnDemandItem currentOnDemand;

    /**
     * Set the on demand once which will be used when startOnDemand is called (provide the subtitle so it can be shown here, and in the notification, e.g. description of the show)
     *
     * @param streamUrl           Url for stream
     * @param onDemandTitle       Name of podcast
     * @param onDemandDescription Description of podcast (used by Chromecast and streaming notification
     */
    @Deprecated
    public void initOnDemand(String streamUrl, String onDemandTitle, String onDemandDescription) {
        // The item gets an empty low-quality URL and media type, so on a network other than WiFi
        // or LAN initOnDemand selects the empty URL.
        initOnDemand(new OnDemandItem(onDemandTitle, onDemandDescription, streamUrl, "", null, ""));
    }

    /**
     * This function updates the currently selected OnDemandItem with the provided stream urls and metadata
     *
     * @param mediaURLHighRes  The high resolution media url for the podcast
     * @param title            The title of the media object
     * @param description      The description of the media object
     * @param mediaURLLowRes   The low resolution media url for the podcast
     * @param podCastMediaType The mimeType/file type for the podcast
     */
    public void initOnDemand(String mediaURLHighRes, String title, String description, String mediaURLLowRes, String podCastMediaType) {
        // Wraps the arguments in an OnDemandItem with no id and hands it to
        // initOnDemand(OnDemandItem).
        initOnDemand(new OnDemandItem(title, description, mediaURLHighRes, mediaURLLowRes, null, podCastMediaType));
    }

    /**
     * This function will update the currently selected onDemandItem to the provided OnDemandItem object
     *
     * @param onDemandItem The item to select
     */
    public void initOnDemand(OnDemandItem onDemandItem) {
        try {
            // Assigned before anything that can throw, so currentOnDemand is updated even when the
            // service call below fails.
            currentOnDemand = onDemandItem;
            AimChromecastType aimChromecast = AimChromecast.getInstance();
            if (aimChromecast.isConnected())
                aimChromecast.initNotificationOnDemand(introActivityClass, appName, null);

            // The high-quality URL is used on WiFi or LAN, otherwise the low-quality one. Any
            // exception, including one from an unbound on-demand service, is printed and
            // swallowed.
            onDemandServiceBinder.setSelectedStream(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl,
                    currentOnDemand.title, currentOnDemand.description);

            // The notification is only set up again while the local player is not playing.
            if (!onDemandServiceBinder.isPlaying())
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function sets the list of streams (arrayList of OnDemandItem objects) and the starting index of the list.
     *
     * @param arrayList    An array containing OnDemandItem objects.
     * @param startIndex   The index of the array from which to start playing.
     * @param shouldAutoPlay Whether the media should play automatically when it loads.
     */
    public void initOnDemand(OnDemandItem[] arrayList, int startIndex, boolean shouldAutoPlay) {
        try {
            // An out-of-range startIndex throws here, before anything else changes, and the
            // exception is printed and swallowed.
            currentOnDemand = arrayList[startIndex];

            AimChromecastType aimChromecast = AimChromecast.getInstance();
            // The Chromecast gets the list even when it is not connected, so a later connection
            // can cast from it.
            aimChromecast.setSelectedStreamList(arrayList, startIndex, shouldAutoPlay);

            if (aimChromecast.isConnected())
                aimChromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

            onDemandServiceBinder.setSelectedStreamList(arrayList, startIndex, shouldAutoPlay);

            if (!onDemandServiceBinder.isPlaying())
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function sets the list of streams (arrayList of OnDemandItem objects) and the starting index of the list.
     *
     * @param arrayList    An array containing OnDemandItem objects.
     * @param startIndex   The index of the array from which to start playing.
     * @param shouldAutoPlay Whether the media should play automatically when it loads.
     */
    public void initOnDemand(ArrayList<OnDemandItem> arrayList, int startIndex, boolean shouldAutoPlay) {

        // Same flow as the array overload; ArrayList.get throws IndexOutOfBoundsException for a
        // bad index, and it is swallowed the same way.
        try {
            currentOnDemand = arrayList.get(startIndex);

            AimChromecastType aimChromecast = AimChromecast.getInstance();
            aimChromecast.setSelectedStreamList(arrayList, startIndex, shouldAutoPlay);
            if (aimChromecast.isConnected())
                aimChromecast.initNotificationOnDemand(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

            onDemandServiceBinder.setSelectedStreamList(arrayList, startIndex, shouldAutoPlay);

            if (!onDemandServiceBinder.isPlaying())
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function specifies if the title of the currently playing OnDemandItem should be used as the media id for analytics.
     *
     * @param useTitleAsPodcastId Whether the title should be used as the media id.
     */
    public void setUseTitleAsPodcastId(boolean useTitleAsPodcastId) {
        // Read when start and stop analytics are sent: true uses the item title as the media id,
        // false uses the URL chosen by the current network type.
        this.useTitleAsPodcastId = useTitleAsPodcastId;
    }

    /**
     * This function will play the currently selected OnDemandItem.
     */
    public boolean startOnDemand() {

        // Plays the selected item on the Chromecast from playlist index 0 when connected,
        // otherwise on the on-demand service. Returns true on every path.
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {

            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);

            // With no selected item, nothing is cast, although the audio mode has already been
            // set.
            if (currentOnDemand == null)
                return true;

            // Any local playback, paused or playing, is stopped before casting, so the two players
            // never run at once.
            if (!isLocalOnDemandStopped())
                stopOnDemandInternalPlayer();

            AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title,
                    currentOnDemand.description, useNewNotificationBehaviour, showNewNotificationInForeground);

            // castOnDemand starts at index 0 with autoplay on, sending the custom cast data.
            aimChromecast.castOnDemand(true, 0, customChromecastData);
            AimChromecast.getInstance().updateNotification();
            monitor.startMonitor();
        } else {

            if (androidAutoEnabled) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_AUTO_MODE);
            } else if (isTV()) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_TV_MODE);
            } else {
                analytics.setCurrentAudioMode(AudioMode.DEFAULT_MODE);
            }

            // The local start is skipped when the service is already playing, so a second call
            // does not restart playback or send a second start event.
            if (onDemandServiceBinder != null && currentOnDemand != null && !onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                onDemandServiceBinder.startStreaming();

                if (analytics != null && analytics.getStandardEventsEnabled()) {

                    // The media id here must match the one built in stopOnDemandInternalPlayer for
                    // the start and stop events to pair up.
                    if (useTitleAsPodcastId) {
                        analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                    } else {
                        analytics.sendAnalyticsOnDemandStart(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                    }
                }
            }
        }

        return true;
    }

    /**
     * This function starts playback on the OnDemandItem at the given index in the list of cast episodes
     *
     * @param index The index of the episode which should be started.
     */
    public void startOnDemand(int index) {

        // Same flow as startOnDemand(), but passes the given value on to castOnDemand or
        // startStreaming instead of 0.
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {

            analytics.setCurrentAudioMode(AudioMode.CHROMECAST_MODE);

            if (currentOnDemand == null)
                return;

            if (!isLocalOnDemandStopped())
                stopOnDemandInternalPlayer();

            AimChromecast.getInstance().initNotificationOnDemand(introActivityClass, currentOnDemand.title,
                    currentOnDemand.description, useNewNotificationBehaviour, showNewNotificationInForeground);

            aimChromecast.castOnDemand(true, index, customChromecastData);
            AimChromecast.getInstance().updateNotification();
            monitor.startMonitor();
        } else {

            if (androidAutoEnabled) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_AUTO_MODE);
            } else if (isTV()) {
                analytics.setCurrentAudioMode(AudioMode.ANDROID_TV_MODE);
            } else {
                analytics.setCurrentAudioMode(AudioMode.DEFAULT_MODE);
            }

            if (onDemandServiceBinder != null && currentOnDemand != null && !onDemandServiceBinder.isPlaying()) {
                onDemandServiceBinder.initNotification(introActivityClass, appName, null, useNewNotificationBehaviour, showNewNotificationInForeground);
                onDemandServiceBinder.startStreaming(index);

                if (analytics != null && analytics.getStandardEventsEnabled()) {

                    if (useTitleAsPodcastId) {
                        analytics.sendAnalyticsOnDemandStart(currentOnDemand.title);
                    } else {
                        analytics.sendAnalyticsOnDemandStart(Utils.isNetworkWiFiOrLan(this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                    }
                }
            }
        }
    }

    /**
     * Routes by connection state; the cast path also stops the monitor, the local path sends the
     * analytics stop event.
     */
    public void stopOnDemand() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            stopChromecast();
        } else {
            stopOnDemandInternalPlayer();
        }
    }

    /**
     * Stops the local player whenever a service is bound; the analytics stop event also needs a
     * selected item and standard events enabled.
     */
    protected void stopOnDemandInternalPlayer() {

        if (onDemandServiceBinder != null) {

            onDemandServiceBinder.stopStreaming();

            if (analytics != null && analytics.getStandardEventsEnabled() && (currentOnDemand != null)) {
                if (useTitleAsPodcastId) {
                    analytics.sendAnalyticsOnDemandStop(currentOnDemand.title);
                } else {
                    analytics.sendAnalyticsOnDemandStop(Utils.isNetworkWiFiOrLan(MainApplication.this) ? currentOnDemand.hqUrl : currentOnDemand.lqUrl);
                }
            }
        }
    }

    public void pauseResumeOnDemand() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            // While casting, the current item is applied again first, which resets the selected
            // stream and notification before the Chromecast toggles pause.
            initOnDemand(currentOnDemand);
            AimChromecast.getInstance().pauseResumeOnDemand();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.pauseResumeStreaming();
        }
    }

    /**
     * This and the other skip methods go to the Chromecast while connected, otherwise to the
     * on-demand service if bound; with neither, they do nothing.
     */
    public void nextOnDemand() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().next();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.next();
        }
    }

    public void previousOnDemand() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().previous();
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.previous();
        }
    }

    public void nextOnDemand(int position) {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().next(position);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.next(position);
        }
    }

    public void previousOnDemand(int position) {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().previous(position);
        } else if (onDemandServiceBinder != null) {
            onDemandServiceBinder.previous(position);
        }
    }

    /**
     * Like the accessors below, this reads from the Chromecast while connected and from the
     * inherited local player otherwise, so callers do not need to know which player is active.
     */
    @Override
    public OnDemandInfo getOnDemandInfo(String key) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            return (AimChromecast.getInstance().getOnDemandInfo(key));
        } else {
            return super.getOnDemandInfo(key);
        }
    }

    @Override
    public void clearOnDemandInfo() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().clearOnDemandInfo();
        } else {
            super.clearOnDemandInfo();
        }
    }

    @Override
    public PlayerState getOnDemandState() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            return (aimChromecast.getOnDemandState());
        } else {
            return super.getOnDemandState();
        }
    }

    @Override
    public int getOnDemandDuration() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            return aimChromecast.getOnDemandDuration();
        }
        return super.getOnDemandDuration();
    }

    @Override
    public int getOnDemandPosition() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            return aimChromecast.getOnDemandPosition();
        }
        return super.getOnDemandPosition();
    }

    @Override
    public void forward() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            aimChromecast.forward();
        } else {
            super.forward();
        }
    }

    @Override
    public void rewind() {

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            aimChromecast.rewind();
        } else {
            super.rewind();
        }
    }

    @Override
    public void seekOnDemand(int time_ms) {

        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            aimChromecast.seekTo(time_ms);
        } else {
            super.seekOnDemand(time_ms);
        }
    }

    /**
     * Both players get the same step, so switching between cast and local playback keeps the same
     * forward seek length.
     */
    @Override
    public void setForwardSeekDuration(int time_ms) {
        AimChromecast.getInstance().setForwardSeekDuration(time_ms);
        super.setForwardSeekDuration(time_ms);
    }

    /**
     * Set on both players for the same reason as the forward step.
     */
    @Override
    public void setRewindSeekDuration(int time_ms) {
        AimChromecast.getInstance().setRewindSeekDuration(time_ms);
        super.setRewindSeekDuration(time_ms);
    }

    @Override
    public boolean isOnDemandPlaying() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            return (aimChromecast.isOnDemandPlaying());
        } else {
            return super.isOnDemandPlaying();
        }
    }

    @Override
    public boolean isOnDemandPaused() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            return (aimChromecast.isPaused());
        } else {
            return super.isOnDemandPaused();
        }
    }

    /**
     * Check whether on demand playback has any state
     *
     * @return True if playback of on demand files has stopped
     */
    public boolean isOnDemandStopped() {

        // Connected sessions use the Chromecast's stopped state; otherwise the local player's
        // state as worked out by isLocalOnDemandStopped.
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            return (aimChromecast.isStopped());
        } else {
            return isLocalOnDemandStopped();
        }
    }

    /**
     * Check whether local on demand stream has stopped
     *
     * @return True if local on demand stream has stopped
     */
    public boolean isLocalOnDemandStopped() {
        // Stopped means neither paused nor playing, according to the inherited local checks.
        return (!isLocalOnDemandPaused() && !isLocalOnDemandPlaying());
    }

    /**
     * Check whether local on demand stream is paused
     *
     * @return True if local on demand stream is paused
     */
    public boolean isLocalOnDemandPaused() {
        // Always the local player, even while a Chromecast is connected; used where the cast state
        // must not be mixed in.
        return (super.isOnDemandPaused());
    }

    /**
     * Check whether local on demand stream is playing
     *
     * @return True if local on demand stream is playing
     */
    public boolean isLocalOnDemandPlaying() {
        return (super.isOnDemandPlaying());
    }

    /**
     * The playlist index is read from, and below written to, whichever player is active.
     */
    @Override
    public int getOnDemandPlaylistIdx() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            return (aimChromecast.getOnDemandPlaylistIdx());
        } else {
            return super.getOnDemandPlaylistIdx();
        }
    }

    @Override
    public void setOnDemandPlaylistIdx(int playlistIdx) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().setOnDemandPlaylistIdx(playlistIdx);
        } else {
            super.setOnDemandPlaylistIdx(playlistIdx);
        }
    }

    @Override
    public void updateOnDemandPlaylistIdx(int idx) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateOnDemandPlaylistIdx(idx);
        } else {
            super.updateOnDemandPlaylistIdx(idx);
        }
    }

    @Override
    public void updateOnDemandNotification(int imageId, Bitmap notificationIcon, String title, String body) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, notificationIcon, title, body);
        } else {
            super.updateOnDemandNotification(imageId, notificationIcon, title, body);
        }
    }

    @Override
    public void updateOnDemandNotification(int imageId, Bitmap notificationIcon) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, notificationIcon);
        } else {
            super.updateOnDemandNotification(imageId, notificationIcon);
        }
    }

    @Override
    public void updateOnDemandNotification(int imageId, String imageUrl) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, imageUrl);
        } else {
            super.updateOnDemandNotification(imageId, imageUrl);
        }
    }

    /**
     * While casting, the drawable resource is decoded to a bitmap for the Chromecast notification;
     * the local path passes the resource id on as it is.
     */
    @Override
    public void updateStreamingNotification(int imageId, int resourceImageId, String headingText, String body) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();

        if (aimChromecast.isConnected()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 512 by 512 icon takes 524,288
            // bytes; inSampleSize 1 keeps full resolution.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), resourceImageId, options);
            AimChromecast.getInstance().updateNotification(imageId, imageBitmap, headingText, body);
        } else {
            super.updateStreamingNotification(imageId, resourceImageId, headingText, body);
        }
    }

    @Override
    public void updateStreamingNotification(int imageId, Bitmap notificationIcon, String title, String body) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, notificationIcon, title, body);
        } else {
            super.updateStreamingNotification(imageId, notificationIcon, title, body);
        }
    }

    @Override
    public void updateStreamingNotification(int imageId, int resourceImageId) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inSampleSize = 1;
            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), resourceImageId, options);
            AimChromecast.getInstance().updateNotification(imageId, imageBitmap);
        } else {
            super.updateStreamingNotification(imageId, resourceImageId);
        }
    }

    @Override
    public void updateStreamingNotification(int imageId, Bitmap notificationIcon) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, notificationIcon);
        } else {
            super.updateStreamingNotification(imageId, notificationIcon);
        }
    }

    @Override
    public void updateStreamingNotification(int imageId, String imageUrl) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, imageUrl);
        } else {
            super.updateStreamingNotification(imageId, imageUrl);
        }
    }

    /**
     * Five-argument form with three text lines, routed by connection state like the overloads
     * above.
     */
    @Override
    public void updateStreamingNotification(int imageId, Bitmap notificationIcon, String line1, String line2, String line3) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, notificationIcon, line1, line2, line3);
        } else {
            super.updateStreamingNotification(imageId, notificationIcon, line1, line2, line3);
        }
    }

    @Override
    public void updateStreamingNotification(int imageId, String line1, String line2, String line3) {

        // The streaming service's lines are always updated, even while casting, because
        // startStreaming builds the cast title and subtitle from them.
        if (streamingServiceBinder != null) {
            streamingServiceBinder.updateNotification(imageId, line1, line2, line3);
        }

        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(imageId, line1, line2, line3);
        } else {
            super.updateStreamingNotification(imageId, line1, line2, line3);
        }
    }

    /**
     * When not connected this goes straight to the streaming service without a null check, so it
     * expects the service to be bound.
     */
    public void updateStreamingNotification(String line) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().updateNotification(line);
        } else {
            app.streamingServiceBinder.updateNotification(line);
        }
    }

    /**
     * Called by the notification timer for live playback; routed by connection state.
     */
    public void showStreamingNotification(String line) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().showNotification(line);
        } else {
            app.streamingServiceBinder.showNotification(line);
        }
    }

    /**
     * Called by the notification timer for on-demand playback; the local path expects the
     * on-demand service to be bound.
     */
    public void showOnDemandNotification(String line) {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().showNotification(line);
        } else {
            app.onDemandServiceBinder.showNotification(line);
        }
    }

    /**
     * Hiding, unlike showing, checks the local service for null, so the timer can call it safely
     * before the services are bound.
     */
    public void hideStreamingNotification() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.streamingServiceBinder != null) {
                app.streamingServiceBinder.hideNotification();
            }
        }
    }

    public void hideOnDemandNotification() {
        AimChromecastType aimChromecast = AimChromecast.getInstance();
        if (aimChromecast.isConnected()) {
            AimChromecast.getInstance().hideNotification();
        } else {
            if (app.onDemandServiceBinder != null) {
                app.onDemandServiceBinder.hideNotification();
            }
        }
    }

    /**
     * Tears down what initialisation and playback set up: timers, analytics session, monitor, both
     * feeds, the Chromecast and the on-demand service binding.
     */
    @Override
    public void clean() {
        super.clean();

        // Stop timers to prevent problems with timer tasks executing
        stopTimers();

        if (analytics != null && analytics.getStandardEventsEnabled())
            analytics.sendAnalyticsStop();

        // Stop observing the monitor
        if (monitor != null) {
            // This instance stops observing the monitor before it is stopped, so no last updates
            // arrive during teardown.
            monitor.deleteObserver(this);
            monitor.stopMonitor();
        }

        if (playoutFeed != null) {
            playoutFeed.deleteObservers();
            playoutFeed.stopFeed();
        }

        if (epgFeed != null) {
            epgFeed.deleteObservers();
            epgFeed.stopFeed();
        }

        // Chromecast cleanup runs whether or not casting was ever enabled.
        AimChromecast.getInstance().cleanUp();

        // Unbind the on demand service if it is bound
        if (onDemandServiceBinder != null) {
            // The binder reference is set to null before unbinding, so other methods see no
            // service from here on.
            onDemandServiceBinder.clean();
            onDemandServiceBinder = null;
            unbindService(onDemandServiceConnection);
        }

        // After clean, frameworkInitialised is false until a later initFramework succeeds.
        frameworkInitialised = false;
    }

    /**
     * Installed as the process-wide handler in onCreate. It stores at most one pending trace and
     * its time in settings for the next initialisation to send, then always passes the crash on to
     * the previous handler.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {

        com.renvolia.framework.utils.Log.e("handleUncaughtException (" + e.getMessage() + ")");

        // Try storing crash report in settings so it can be sent next initialisation
        try {
            // Loads settings itself if the crash happened before loadSettings had run.
            if (settings == null) {
                settings = new Settings();
                settings.load(getApplicationContext(), appName);
            }

            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            String stackTraceString = stackTrace.toString();

            // A trace that is already stored is kept, so only the first crash since the last send
            // is reported.
            if (stackTraceString != null && !settings.contains("CrashReportStackTrace")) {

                if (stackTraceString.length() > MAX_STACK_TRACE_SIZE)
                    stackTraceString = stackTraceString.substring(0, MAX_STACK_TRACE_SIZE);

                settings.set("CrashReportStackTrace", stackTraceString);
                // Time is stored as whole seconds since the epoch: 1,700,000,000,123 ms is stored
                // as "1700000000".
                settings.set("CrashReportTime", String.valueOf((int) (new Date().getTime() / 1000)));
                settings.save();

                if(analytics.aimAnalytics != null) {
                    analytics.aimAnalytics.appCrash(e.getMessage());
                }
            }

        } catch (Exception ex) {
            // Any failure while storing is logged and ignored, so the default handler below always
            // runs.
            com.renvolia.framework.utils.Log.e("Exception (" + ex.getMessage() + ")");
        }

        // Pass the exception on to the default handler
        defaultHandler.uncaughtException(thread, e);
    }

    /**
     * Posts a stored crash as a form to acraHttpPostUrl from the config. Every failure, including
     * a missing config, is logged and swallowed, and the response status is not examined.
     */
    public void sendCrashReport(String stackTrace, String time) {

        try {

            final String defaultString = "";

            com.renvolia.framework.utils.Log.e("sendCrashReport ()");

            // Traces are cut again to 10,240 characters in case they were stored by other code.
            if (stackTrace.length() > MAX_STACK_TRACE_SIZE)
                stackTrace = stackTrace.substring(0, MAX_STACK_TRACE_SIZE);

            com.renvolia.framework.utils.Log.e(stackTrace);

            // Try to get the postUrl from the config
            String postUrl = config.getValue("misc", "acraHttpPostUrl");

            // Without a configured post URL, the report is dropped; the caller still deletes it
            // afterwards.
            if (postUrl == null) {
                com.renvolia.framework.utils.Log.e("acraHttpPostUrl not defined");
                return;
            }

            try {
                String packageName = getPackageName();

                // BUILD is always sent as an empty string; TIME is the seconds value stored at
                // crash time.
                RequestBody formBody = new FormBody.Builder()
                        .add("PACKAGE_NAME", packageName)
                        .add("PHONE_MODEL", Build.MODEL)
                        .add("MANUFACTURER", Build.MANUFACTURER)
                        .add("TIME", time)
                        .add("BUILD", defaultString)
                        .add("STACK_TRACE", stackTrace)
                        .add("ANDROID_VERSION", Utils.getOsVersion())
                        .add("APP_VERSION_NAME", Utils.getVersionName(getApplicationContext(), getClass()))
                        .add("APP_VERSION_CODE", String.valueOf(Utils.getVersionCode(getApplicationContext(), getClass())))
                        .add("INSTALLATION_ID", Installation.id(MainApplication.this))
                        .build();

                Request request = new Request.Builder()
                        .url(postUrl)
                        .post(formBody)
                        .build();

                // Runs synchronously on the calling thread, which during initialisation is the
                // loader thread, using the 5 second client.
                Response response = buildClient().newCall(request).execute();

                // The body is closed so the connection is released, whatever the response was.
                response.body().close();

            } catch (Exception e) {
                com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void exit() {
        com.renvolia.framework.utils.Log.e("exit ()");

        // clean runs before the flag is set, so exiting only becomes true after teardown.
        clean();

        exiting = true;
    }

    /**
     * Category, action and label of the analytics event sent when a Chromecast connects.
     */
    private static final String CATEGORY_DEVICE = "Device";
    private static final String CHROMECAST_ACTION = "Chromecast";
    private static final String CHROMECAST_CONNECT = "Chromecast Connect";

    /**
     * True only when forceUpdate is "true", a minimum version is configured and Version orders the
     * installed version name below it; a missing config or key means no forced update.
     */
    private boolean checkAppUpdated() {
        if (config == null)
            return false;

        return (config.hasValue("app", "forceUpdate") && config.getValue("app", "forceUpdate").equalsIgnoreCase("true"))
                && config.hasValue("app", "forceUpdateMinSupportedAppVersion")
                && (new Version(Utils.getVersionName(getApplicationContext(), getClass()))
                .compareTo(new Version(config.getValue("app", "forceUpdateMinSupportedAppVersion"))) < 0);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    protected String getGcmRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences(getApplicationContext());
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        // An empty stored id returns at once, skipping the version and expiry checks.
        if (registrationId.length() == 0) {
            return "";
        }

        // check if app was updated; if so, it must clear registration id to
        // avoid a race condition if GCM sends a message
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE is the default for a missing version, so an id without a stored
        // version never matches and is treated as absent.
        int currentVersion = getAppVersion(getApplicationContext());
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The registration data is kept in the IntroActivity shared preferences
        return getSharedPreferences("IntroActivity", MODE_PRIVATE);
    }

    /**
     * Checks if the registration has expired.
     * <p>
     * <p>
     * To avoid the scenario where the device sends the registration to the
     * server but the server loses it, the app developer may choose to re-register
     * after REGISTRATION_EXPIRY_TIME_MS.
     *
     * @return true if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGcmPreferences(getApplicationContext());
        // checks if the information is not stale
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry reads as -1, which any current time exceeds, so such an id counts as
        // expired.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared preferences.
     */
    private void registerBackground(final String gcmSenderId) {

        // Registration blocks on the network, so it runs on its own thread; an IOException leaves
        // preferences empty, and the next initialisation tries again.
        new Thread() {

            @Override
            public void run() {

                try {

                    // Creates the messaging instance if initGoogleCloudMessaging has not set it
                    // yet.
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

                    // Register the application
                    regid = gcm.register(gcmSenderId);
                    // The id is saved before the server post, so a failed post does not cause a
                    // new registration on the next run.
                    setRegistrationId(regid);

                    // The post needs config; without a registration URL in it, nothing is sent and
                    // the alert flags stay unset.
                    sendAlertRegistrationHttpPost(regid);

                } catch (IOException ex) {

                }
            }
        }.start();
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void setRegistrationId(String regId) {
        final SharedPreferences prefs = getGcmPreferences(getApplicationContext());
        int appVersion = getAppVersion(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        // Expiry is now plus seven days: an id saved at 1,000,000 ms expires at 605,800,000 ms.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, so the values are on disk before the server post starts.
        editor.commit();
    }

    /**
     * Clears the registration ID and app versionCode in the application's
     * {@code SharedPreferences}
     */
    private void clearRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences(getApplicationContext());
        // The version is read but not used; the editor below removes all three registration keys.
        getAppVersion(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(PROPERTY_REG_ID);
        editor.remove(PROPERTY_APP_VERSION);
        editor.remove(PROPERTY_ON_SERVER_EXPIRATION_TIME);
        editor.commit();

        // The alert flags are cleared too, so a new registration has to be confirmed by the server
        // again.
        settings.delete("AlertsRegisteredWithAIM");
        settings.delete("AlertsRegistrationID");
        settings.save();
    }

    /**
     * Sends the push token and installation id as JSON to the configured registration URL and
     * records the success in settings.
     */
    protected void sendAlertRegistrationHttpPost(String regId) {
        if (config == null)
            return;

        final String alertsUpdateRegistration = config.getValue("gcm", "pushNotificationRegistrationUrl");

        if (alertsUpdateRegistration == null) {
            com.renvolia.framework.utils.Log.e("AIM Alert Registration URL not defined");
            return;
        }

        // "#PACKAGE#" in the configured URL is replaced with this app's package name.
        String alertRegistrationPost = alertsUpdateRegistration.replace("#PACKAGE#", getApplicationContext().getPackageName());
        String token = regId;

        // A null or empty token sends nothing and leaves the alert flags unchanged.
        if (token != null && token.length() > 0) { // If the device has a token

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", token);
                jsonObject.put("uid", Installation.id(MainApplication.this));
            } catch (JSONException e) {
                return;
            }

            try {

                String json = jsonObject.toString();

                Request request = new Request.Builder()
                        .url(alertRegistrationPost)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .post(RequestBody.create(MediaType.parse("application/json"), json))
                        .build();

                Response response = buildClient().newCall(request).execute();

                // Only a 2xx response marks the device as registered; other responses leave the
                // flags as they were.
                if (response.isSuccessful()) {
                    settings.set("AlertsRegisteredWithAIM", true);
                    settings.set("AlertsRegistrationID", token);
                    settings.save();
                }

                response.body().close();
            } catch (Exception e) {
                com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the loader thread; AdvertisingIdClient must not be called on the main thread. Any
     * failure leaves the previous value in place.
     */
    private void setAndroidAdvertisingId() {
        com.renvolia.framework.utils.Log.d("setAndroidAdvertisingId()");

        try {
            advertisingIdClientInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);

            com.renvolia.framework.utils.Log.d("AndroidAdvertisingId: " + advertisingIdClientInfo.getId());
            com.renvolia.framework.utils.Log.d("LimitAdTrackingEnabled: " + advertisingIdClientInfo.isLimitAdTrackingEnabled());

        } catch (Exception e) {
        }
    }

    /**
     * Can be null if the lookup failed or has not run yet.
     */
    public AdvertisingIdClient.Info getAndroidAdvertisingId() {
        return advertisingIdClientInfo;
    }

    /**
     * Set by initAimAdverts during the config step, and also handed to AimAdvertManager as its
     * feed.
     */
    public AimAdvertFeed aimAdverts = null;

    /**
     * Null unless a stations location was set and loaded.
     */
    public StationsFeed stations = null;
    /**
     * Both feeds are replaced on each initFramework and stopped by clean.
     */
    public PlayoutFeed playoutFeed = null;
    public PlayoutFeed epgFeed = null;

    /**
     * Assigned by the loader before it loads, so it is non-null but may be unloaded when the load
     * fails.
     */
    public ConfigFeed config = null;
    public ActivityHistory activityHistory = new ActivityHistory();

    /**
     * Created in loadSettings, or in the crash handler if that runs first.
     */
    public Settings settings;

    /**
     * Builds an OkHttpClient from the shared feed client with short timeouts and basic auth when credentials are set
     *
     * @return the configured OkHttpClient
     */
    public OkHttpClient buildClient() {

        // Builds a new client on every call; newBuilder keeps the shared feed client's connection
        // pool and dispatcher, so each client made here is cheap.
        SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();

        OkHttpClient.Builder builder = Feed.getOkHttpClient().newBuilder();
        builder.readTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.writeTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);
        builder.connectTimeout(OKHTTP_TIMEOUT_SECS, TimeUnit.SECONDS);

        // The authenticator is only added when both credentials exist at build time; it then reads
        // them again when a 401 challenge arrives, so later changes to shared settings are used.
        if (sharedSettingsManager.getConfigUsername() != null && sharedSettingsManager.getConfigPassword() != null) {
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
                    // Answers the challenge by repeating the failed request with a Basic
                    // Authorization header.
                    String credential = Credentials.basic(sharedSettingsManager.getConfigUsername(), sharedSettingsManager.getConfigPassword());
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });
        }

        return builder.build();
    }

    /**
     * Override this method to do something when the app is entering the foreground.
     */
    public void appComingToForeground() {

    }

    /**
     * Override this method to do something when the app is entering the background.
     */
    public void appGoingIntoBackground() {
    }

    /**
     * Reacts only to ConnectionState values from the AimChromecast singleton. On connect, whatever
     * is playing locally is moved to the cast device; on disconnect, playerState becomes STOPPED.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable == AimChromecast.getInstance() && data != null && data.getClass() == AimChromecast.ConnectionState.class) {
            if (data == AimChromecast.ConnectionState.CONNECTED) {

                if (analytics != null)
                    analytics.sendAnalyticsEvent(CATEGORY_DEVICE, CHROMECAST_ACTION, CHROMECAST_CONNECT, 0);

                // A local live stream has priority: both local players are stopped, then
                // startStreaming takes its cast branch because the session is now connected.
                if (super.isPlaying()) {
                    stopStreamingInternalPlayer();
                    stopOnDemandInternalPlayer();
                    startStreaming();
                } else if (isLocalOnDemandPlaying() && !isLocalOnDemandPaused()) {
                    // Only on-demand playback that is actually playing, not paused, is moved to
                    // the cast device.
                    stopOnDemandInternalPlayer();
                    if (currentOnDemand != null) {
                        // Resume on the Chromecast slightly before the local position
                        OnDemandInfo onDemandInfo = getOnDemandInfo((currentOnDemand.id == null) ? currentOnDemand.hqUrl : currentOnDemand.id);
                        int startingPosition = 0;
                        if (onDemandInfo != null) {
                            // Goes back REWIND_INTERVAL_MSECS from the local position, but not
                            // below 0: 40,000 ms gives 25,000, and 9,000 gives 0.
                            startingPosition = (onDemandInfo.position > REWIND_INTERVAL_MSECS) ? (onDemandInfo.position - REWIND_INTERVAL_MSECS) : 0;
                        }
                        startOnDemand(startingPosition);
                    }
                }
            }

            // Disconnects leave the player marked as stopped; local playback is not restarted.
            if (data == AimChromecast.ConnectionState.DISCONNECTED || data == PlayerState.CHROMECAST_HIJACK)
                playerState = PlayerState.STOPPED;
        }
    }

    /**
     * 15,000 ms, how far back from the local position a cast resume starts; public and not final,
     * so callers can change it.
     */
    public int REWIND_INTERVAL_MSECS = 15000;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void activityStarted() {

        // The first started activity moves the app to the foreground; later ones only raise the
        // count.
        activitiesStarted++;

        if (activitiesStarted == 1)
            setForeground(true);

        com.renvolia.framework.utils.Log.d("Activities started : " + activitiesStarted);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void activityStopped() {

        // The count never goes below zero, and the app goes to the background only when the last
        // started activity stops.
        if (activitiesStarted > 0)
            activitiesStarted--;

        if (activitiesStarted == 0)
            setForeground(false);

        com.renvolia.framework.utils.Log.d("Activities started : " + activitiesStarted);
    }

    /**
     * Registers this instance on the activity's lifecycle so its ON_START and ON_STOP events reach
     * the counter above.
     */
    public void registerLifeCycleManagement(WeakReference<AppCompatActivity> reference) {

        if (reference == null)
            return;

        reference.get().getLifecycle().addObserver(this);
    }

    /**
     * A null reference, or one whose activity is already gone, is ignored.
     */
    public void unRegisterLifeCycleManagement(WeakReference<AppCompatActivity> reference) {

        if (reference == null || reference.get() == null)
            return;

        reference.get().getLifecycle().removeObserver(this);
    }

    //
    // Generic Foreground Background Methods
    //
    private static boolean isForeground = false;

    /**
     * Static, so it can be read before an instance exists; it starts false until the first
     * activity starts.
     */
    public static boolean isForeground() {
        return isForeground;
    }

    public static boolean isBackground() {
        return !isForeground;
    }

    /**
     * Number of registered activities between ON_START and ON_STOP.
     */
    private int activitiesStarted;

    // Used for the notification of session duration
    private int sessionDurationSecs;
    /**
     * Set on each move to the foreground, used to compute sessionDurationSecs on the move to the
     * background.
     */
    private long sessionStartTime = 0;

    /**
     * Duration of the last finished foreground session, in whole seconds; 0 until one has ended.
     */
    public int getSessionDurationSecs() {
        return sessionDurationSecs;
    }

    /**
     * Registered and unregistered together with the screen-off receiver as the app moves to the
     * foreground and background.
     */
    private ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onTrimMemory(int level) {
        }
    };

    /**
     * This method should be used to set the value of the isForeground variable and to execute
     * any callbacks which should be triggered.
     *
     * @param isForeground: whether the app should be in the foreground.
     */
    public void setForeground(boolean isForeground) {
        // Acts only on a real change of state, so repeated calls with the same value do nothing.
        // Each direction registers or unregisters listeners, starts or ends an analytics session,
        // sets Feed.background and calls the matching override hook.
        try {
            if (isForeground && !MainApplication.isForeground) {

                Log.d("MainApplication", "App entering foreground");

                // The static flag is updated before the hook runs, so appComingToForeground
                // already sees isForeground as true.
                MainApplication.isForeground = isForeground;

                this.registerComponentCallbacks(componentCallbacks);

                IntentFilter intent = new IntentFilter();
                intent.addAction(Intent.ACTION_SCREEN_OFF);
                // Screen-off is watched only while in the foreground, so turning the screen off
                // moves the app to the background.
                registerReceiver(screenStatusReciever, intent);

                sessionStartTime = System.currentTimeMillis();
                if (analytics != null) {
                    if (analytics.aimAnalytics != null) {
                        analytics.aimAnalytics.sessionStart();
                        analytics.aimAnalytics.appEnterForeground();
                    }
                }

                Feed.background = false;

                appComingToForeground();

            } else if (!isForeground && MainApplication.isForeground) {

                MainApplication.isForeground = isForeground;

                // Integer division drops part-seconds: a session from 1,000,000 ms to 1,095,500 ms
                // counts as 95 s.
                sessionDurationSecs = (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);

                Log.d("MainApplication", "App entering background [Session duration = " + sessionDurationSecs + "secs)");

                try {

                    // unregisterReceiver throws when the receiver is not registered; the catch
                    // keeps that from stopping the rest of the background change.
                    unregisterReceiver(screenStatusReciever);

                    unregisterComponentCallbacks(componentCallbacks);

                } catch (Exception e) {
                    com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }

                if (analytics != null) {
                    if (analytics.aimAnalytics != null) {
                        analytics.aimAnalytics.sessionStop(String.valueOf(sessionDurationSecs));
                        analytics.aimAnalytics.appEnterBackground();
                    }
                }

                // Tells the feeds that the app is now in the background, the opposite of the
                // foreground branch.
                Feed.background = true;

                appGoingIntoBackground();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the app to the background on screen-off without changing the activity count.
     */
    private BroadcastReceiver screenStatusReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                setForeground(false);
            }
        }
    };

    /**
     * Checked first when choosing the analytics audio mode, before the TV check.
     */
    protected boolean androidAutoEnabled = false;

    public void setAndroidAutoEnabled(boolean enabled) {
        androidAutoEnabled = enabled;
    }

    public boolean isAndroidAutoEnabled() {
        return androidAutoEnabled;
    }

    /**
     * Checks whether the app is running on a TV
     *
     * @return Whether the device is a TV
     */
    public boolean isTV() {
        // Reads a boolean resource, so the answer depends on the resource qualifiers for the
        // device.
        return getResources().getBoolean(R.bool.is_tv);
    }

    /**
     * Replaces the object used as custom data in every later live and on-demand cast.
     */
    public void setLiveCustomChromecastData(JSONObject jsonObject) {
        customChromecastData = jsonObject;
    }

    /**
     * A null map is allowed; addCustomMediaMetadata then adds nothing.
     */
    public void setLiveCustomChromecastMetadata(HashMap<String, String> hashMap) {
        customChromecastMetadata = hashMap;
    }

    /**
     * Copies each key and value into the cast metadata as strings; a key that is already set, such
     * as the title, is overwritten.
     */
    protected void addCustomMediaMetadata(MediaMetadata mediaMetadata) {
        if (customChromecastMetadata != null) {
            Iterator iterator = customChromecastMetadata.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = (Map.Entry) iterator.next();
                mediaMetadata.putString(pair.getKey(), pair.getValue());
            }
        }
    }
}
