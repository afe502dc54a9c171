/*
 * Fans each app analytics call out to up to four providers (Google Analytics, Flurry, AimAnalytics
 * and Webtrends), each guarded by its own use flag. configureAnalytics must run first: it reads
 * the "analytics" section of the ConfigFeed, sets the flags, builds the Google trackers and then
 * sends the AIM app start, so every send method before it does nothing. Activity lifecycle hooks,
 * page views, events, stream and on-demand audio timing, adverts and Webtrends media events then
 * reach only the providers whose flags are set. Stream and podcast start times, the station name
 * and the audio mode are instance state kept between the start, stop and error calls. The Google
 * instance and tracker list are static, so all instances share them.
 */
package com.renvolia.framework.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Analytics {

    /**
     * Shared Google Analytics singleton, set by configureAnalytics or configureGoogleAnalytics; it
     * stays null until one of them enables Google.
     */
    public static GoogleAnalytics analytics;
    /**
     * Static, so every Analytics instance sees the same list; each Google configure call clears it
     * and refills it with one tracker per comma-separated ID, and every Google send loops over all
     * of them.
     */
    public static ArrayList<Tracker> trackers = new ArrayList<Tracker>(); // allows more than one Google Analytics property

    /**
     * All four provider flags start false and are set only by the configure methods, so every send
     * method does nothing for a provider until it is configured.
     */
    public boolean useGoogleAnalytics = false;
    public boolean useFlurryAnalytics = false;
    public boolean useAimAnalytics = false;
    public boolean useWebtrendsAnalytics = false;

    /**
     * Placeholder built with the no-argument constructor; configureAnalytics replaces it with one
     * built from the config URL and context when AIM is enabled.
     */
    public AimAnalytics aimAnalytics = new AimAnalytics();

    /**
     * Fallback dispatch period used when the config has no googleAnalyticsLocalDispatchPeriod
     * value, or has one that does not parse as an int.
     */
    private static final int GA_DEFAULT_DISPATCH_PERIOD_SECS = 5;

    /**
     * Application context passed in at construction and handed to the Google singleton, Flurry,
     * Installation.id and the Webtrends configurator.
     */
    protected Context appContext;
    protected String appName;

    // Flurry
    public boolean flurryAutoSessionCreation = true;
    /**
     * Used only in manual mode (flurryAutoSessionCreation false): setFlurryStartSession raises
     * this count and setFlurryEndSession lowers it. In auto mode the activity start and stop hooks
     * open and close sessions instead.
     */
    public int flurrySessionCount = 0;
    public boolean flurryStreamEventsEnabled = true;
    public boolean flurryPodcastEventsEnabled = true;

    // Stream/Podcast
    public Date streamStartTime = null;
    /**
     * Each of this field and streamStartTime holds the start timestamp of the current play; a stop
     * call turns it into a duration and resets it to null, so only the first stop after a start
     * reports.
     */
    public Date podcastStartTime = null;
    /**
     * Last stream name, set by sendAnalyticsStreamStart or setStationName;
     * sendAnalyticsStreamError reports it, so an error is tagged with the most recently started
     * stream.
     */
    private String stationName;

    private String flurryAnalyticsId = null;
    /**
     * Config source queried by key pairs; a null from getValue is treated throughout as "setting
     * absent".
     */
    private ConfigFeed appConfig;
    /**
     * Prefix for the Google category and action and the Flurry event names of on-demand audio; the
     * default "podcast" gives actions "podcast start" and "podcast duration".
     */
    private String podcastType = "podcast";
    /**
     * Webtrends key/value pairs merged into every media event but left out of screen views; set
     * through setWebtrendsAnalyticsStandardData.
     */
    private Map<String, String> standardData = new HashMap<String, String>();
    /**
     * Only stored and returned by its own setter and getter; no send method reads it.
     */
    private boolean standardEventsEnabled = false;
    /**
     * Passed to every AIM stream and podcast call, so change it before a start or stop to have
     * that event tagged with the new mode.
     */
    private AudioMode currentAudioMode = AudioMode.DEFAULT_MODE;

    /**
     * Called at the end of configureAnalytics, after useAimAnalytics is known; any exception is
     * swallowed, so a failed AIM start leaves the other providers untouched.
     */
    protected void sendAnalyticsStart() {
        try {
            if (useAimAnalytics) {

                // The version name is looked up through Utils with this class, then sent to AIM
                // with the package name, before dispatch begins.
                String versionName = Utils.getVersionName(appContext, getClass());

                aimAnalytics.appStart(versionName, appContext.getPackageName());
                aimAnalytics.startDispatch();
            }

        }
        catch (Exception e) {
            // Errors - ignore
        }
    }

    /**
     * Sends the AIM app stop and the events still queued, only when AIM is on.
     */
    public void sendAnalyticsStop() {
        if (useAimAnalytics) {
            aimAnalytics.appStop();
            aimAnalytics.stopDispatch();
        }
    }

    /**
     * Only stores the context and config; no provider is set up and no flag is on until
     * configureAnalytics or configureGoogleAnalytics runs.
     */
    public Analytics(Context context, ConfigFeed aConfig) {
        appConfig = aConfig;
        appContext = context;
    }

    public void setAppName(String name) {
        appName = name;
    }

    public void setStationName(String station) {
        stationName = station;
    }

    /**
     * The new type also renames the Flurry events, for example "episode" gives "episode start" and
     * "episode listen" instead of the podcast names.
     */
    public void setPodcastType(String type) {
        // The default type is 'podcast'
        podcastType = type;
    }

    public void setFlurryPodcastEvents(boolean enabledStatus) {
        flurryPodcastEventsEnabled = enabledStatus;
    }

    public void setFlurryStreamEvents(boolean enabledStatus) {
        flurryStreamEventsEnabled = enabledStatus;
    }

    public void setFlurryAutoSessionCreation(boolean enabledStatus) {
        flurryAutoSessionCreation = enabledStatus;
    }

    /**
     * Sends a separate screen-view hit to each tracker with the dimension attached, so every call
     * produces one hit per configured property.
     */
    public void setCustomDimension(int dimNumber, String dimData) {

        // Sent to every Google Analytics property
        if (useGoogleAnalytics) {
            for(Tracker t : trackers) {

                // A fresh builder per tracker keeps the hit of one property separate from the
                // next.
                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
                t.send(builder.setCustomDimension(dimNumber, dimData).build());

            }

        }
    }


    /**
     * Returns the first configured tracker, or null when Google was never configured or the ID
     * list produced none.
     */
    public Tracker getGATracker() {
        if (trackers.size() > 0) {
            return trackers.get(0);
        }
        else {
            return null;
        }
    }


    /**
     * Returns null for any index at or past the end of the list; with two IDs configured, index 1
     * gives the second tracker and index 2 gives null.
     */
    public Tracker getGATracker(int whichOne) {

        if (trackers.size() > whichOne) {
            return trackers.get(whichOne);
        }
        else {
            return null;
        }
    }


    /**
     * Only stores the flag read by getStandardEventsEnabled.
     */
    public void setStandardEvents(boolean enabledStatus) {
        standardEventsEnabled = enabledStatus;
    }

    public boolean getStandardEventsEnabled() {
        return standardEventsEnabled;
    }

    /**
     * Sets up each provider in turn: Google, Flurry, AIM, Webtrends, then the AIM start. All of it
     * runs in one try, so an exception in an earlier provider logs and skips every provider after
     * it and the AIM start.
     */
    public void configureAnalytics() {

        Log.d("configureAnalytics()");

        try {

            // GA
            String googleAnalyticsEnabled = appConfig.getValue("analytics", "googleAnalyticsEnabled");
            String googleAnalyticsID = appConfig.getValue("analytics", "googleAnalyticsAccountId");

            // Each generation of keys is tried only while the enabled key is still null. For
            // example, when only the v3 keys exist, the base and v2 lookups give null and the v3
            // pair is used. The ID always comes from the same generation as the enabled flag.
            if (googleAnalyticsEnabled == null) {

                // v2 fallback
                googleAnalyticsEnabled = appConfig.getValue("analytics", "googleAnalyticsv2Enabled");
                googleAnalyticsID = appConfig.getValue("analytics", "googleAnalyticsv2AccountId");

                if (googleAnalyticsEnabled == null) {

                    // v3 fallback
                    googleAnalyticsEnabled = appConfig.getValue("analytics", "googleAnalyticsv3Enabled");
                    googleAnalyticsID = appConfig.getValue("analytics", "googleAnalyticsv3AccountId");

                    if (googleAnalyticsEnabled == null) {

                        // v4 fallback
                        googleAnalyticsEnabled = appConfig.getValue("analytics", "googleAnalyticsv4Enabled");
                        googleAnalyticsID = appConfig.getValue("analytics", "googleAnalyticsv4AccountId");

                    }

                }

            }

            // Google is enabled only when the flag reads "true" in any case and a non-empty ID was
            // found; any other flag value, or a missing ID, leaves useGoogleAnalytics false.
            if (googleAnalyticsEnabled != null) {

                if (googleAnalyticsEnabled.equalsIgnoreCase("true") && googleAnalyticsID != null && !googleAnalyticsID.isEmpty()) {

                    Log.d("Google Analytics [googleAnalyticsEnabled == " + googleAnalyticsEnabled + "]");
                    Log.d("Google Analytics [googleAnalyticsAccountId == " + googleAnalyticsID + "]");

                    useGoogleAnalytics = true;
                    // Get the GoogleAnalytics singleton. Note that the SDK uses the application context to avoid leaking activities.
                    analytics = GoogleAnalytics.getInstance(appContext);

                    // Supports more than one property activated by a comma-separated list
                    trackers.clear();

                    // String.split does not trim, so the list must have no spaces: "X,Y" gives
                    // trackers "X" and "Y", while "X, Y" gives "X" and " Y".
                    for (String eachPlainTextTrackerID : googleAnalyticsID.split(",")) {

                        Log.d("Google Analytics [New Tracker for " + eachPlainTextTrackerID + "]");

                        // Use the GoogleAnalytics singleton to get a Tracker.
                        Tracker tempTracker = analytics.newTracker(eachPlainTextTrackerID);

                        // The advertising-ID and auto-activity settings are applied to a tracker
                        // only when the key exists; any value other than "true", in any case,
                        // turns the feature off.
                        if (appConfig.hasValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection")) {
                            tempTracker.enableAdvertisingIdCollection((appConfig.getValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection").equalsIgnoreCase("true")));
                        }

                        if (appConfig.hasValue("analytics", "googleAnalyticsEnableAutoActivityTracking")) {
                            tempTracker.enableAutoActivityTracking((appConfig.getValue("analytics", "googleAnalyticsEnableAutoActivityTracking").equalsIgnoreCase("true")));
                        }

                        trackers.add(tempTracker);

                    }

                    // SDK Dispatching

                    if (appConfig.hasValue("analytics", "googleAnalyticsLocalDispatchPeriod")) {
                        try {
                            // A non-numeric value such as "abc" throws NumberFormatException, and
                            // the catch below sets the default of 5 seconds instead.
                            int szOfPeriodInSecs = Integer.parseInt(appConfig.getValue("analytics", "googleAnalyticsLocalDispatchPeriod"));
                            analytics.setLocalDispatchPeriod(szOfPeriodInSecs);
                        }
                        catch (Exception ex) {
                            // Something was wrong with the Local Dispatch Period setting, use a default
                            analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
                        }
                    }
                    else {
                        // No Local Dispatch Period setting, use a default
                        analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
                    }

                }

            }


            // Flurry
            String flurryAnalyticsEnabled = appConfig.getValue("analytics", "flurryAnalyticsEnabled");
            // Stored in the field rather than a local; Flurry is enabled only when both the ID and
            // the enabled flag are present and the flag reads "true".
            flurryAnalyticsId = appConfig.getValue("analytics", "flurryAnalyticsAccountId");

            if (flurryAnalyticsId != null && flurryAnalyticsEnabled != null) {
                if (flurryAnalyticsEnabled.equalsIgnoreCase("true")) {

                    Log.d("Flurry Analytics [flurryAnalyticsEnabled == " + flurryAnalyticsEnabled + "]");
                    Log.d("Flurry Analytics [ID == " + flurryAnalyticsId + "]");

                    useFlurryAnalytics = true;
                    // Crash capture and the user ID are set before FlurryAgent.init; a missing or
                    // non-"true" crash setting turns capture off.
                    String flurryCrashReportingEnabled = appConfig.getValue("analytics", "flurryAnalyticsCrashReportingEnabled");
                    if (flurryCrashReportingEnabled != null && flurryCrashReportingEnabled.equalsIgnoreCase("true")) {
                        FlurryAgent.setCaptureUncaughtExceptions(true);
                    }
                    else {
                        FlurryAgent.setCaptureUncaughtExceptions(false);
                    }

                    // The Flurry user ID is the per-installation ID from Installation.id.
                    FlurryAgent.setUserId(Installation.id(appContext));
                    FlurryAgent.init(appContext, flurryAnalyticsId);

                }

            }


            // AIM analytics
            String aimAnalyticsEnabled = appConfig.getValue("analytics", "aimAnalyticsEnabled");

            Log.d("AIM Analytics [aimAnalyticsEnabled == " + aimAnalyticsEnabled + "]");

            if (aimAnalyticsEnabled != null) {
                if (aimAnalyticsEnabled.equalsIgnoreCase("true")) {
                    // The AIM URL is passed as read, even when the key is missing and the value is
                    // null.
                    aimAnalytics = new AimAnalytics(appConfig.getValue("analytics", "aimAnalyticsUrl"),appContext);
                    useAimAnalytics = true;
                }
            }

            // Webtrends analytics
            String webtrendsAnalyticsEnabled = appConfig.getValue("analytics", "webtrendsAnalyticsEnabled");
            if (webtrendsAnalyticsEnabled != null) {
                if (webtrendsAnalyticsEnabled.equalsIgnoreCase("true")) {
                    WebtrendsConfigurator.ConfigureDC(appContext);
                    useWebtrendsAnalytics = true;
                }
            }

            // Runs last, so the AIM start goes out only after every provider flag is known;
            // nothing reaches it if an earlier step threw.
            sendAnalyticsStart();

        }
        catch (Exception e) {
            // Error in configuration - ignore
            Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same Google setup as configureAnalytics, but the flag and ID come from the caller while
     * advertising, activity tracking and dispatch still come from appConfig. Passing false changes
     * nothing, so it cannot turn Google off once it is on.
     */
    public void configureGoogleAnalytics(boolean enabled, String accountID) {
        if (enabled) {

            Log.d("Google Analytics [googleAnalyticsEnabled == " + enabled + "]");
            Log.d("Google Analytics [googleAnalyticsAccountId == " + accountID + "]");

            useGoogleAnalytics = true;
            // Get the GoogleAnalytics singleton. Note that the SDK uses the application context to avoid leaking activities.
            analytics = GoogleAnalytics.getInstance(appContext);

            // Supports more than one property activated by a comma-separated list
            trackers.clear();

            // Same split rule as in configureAnalytics: one tracker per comma-separated ID,
            // untrimmed, replacing the trackers already in the list.
            for (String eachPlainTextTrackerID : accountID.split(",")) {

                Log.d("Google Analytics [New Tracker for " + eachPlainTextTrackerID + "]");

                // Use the GoogleAnalytics singleton to get a Tracker.
                Tracker tempTracker = analytics.newTracker(eachPlainTextTrackerID);

                if (appConfig.hasValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection")) {
                    tempTracker.enableAdvertisingIdCollection((appConfig.getValue("analytics", "googleAnalyticsEnableAdvertisingIdCollection").equalsIgnoreCase("true")));
                }

                if (appConfig.hasValue("analytics", "googleAnalyticsEnableAutoActivityTracking")) {
                    tempTracker.enableAutoActivityTracking((appConfig.getValue("analytics", "googleAnalyticsEnableAutoActivityTracking").equalsIgnoreCase("true")));
                }

                trackers.add(tempTracker);

            }

            // SDK Dispatching

            if (appConfig.hasValue("analytics", "googleAnalyticsLocalDispatchPeriod")) {
                try {
                    int szOfPeriodInSecs = Integer.parseInt(appConfig.getValue("analytics", "googleAnalyticsLocalDispatchPeriod"));
                    analytics.setLocalDispatchPeriod(szOfPeriodInSecs);
                }
                catch (Exception ex) {
                    // Something was wrong with the Local Dispatch Period setting, use a default
                    analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
                }
            }
            else {
                // No Local Dispatch Period setting, use a default
                analytics.setLocalDispatchPeriod(GA_DEFAULT_DISPATCH_PERIOD_SECS);
            }

        }
    }

    /**
     * Changes only the trackers that exist now; a later configure call rebuilds the list and takes
     * the setting from the config again.
     */
    public void enableAdvertisingIdCollection(boolean enabledStatus) {
        for(Tracker t : trackers) {
            t.enableAdvertisingIdCollection(enabledStatus);
        }
    }

    /**
     * Google activity reporting runs whenever Google is on; Flurry opens a session here only in
     * auto mode, inside its own try so a Flurry failure still lets AIM run. Any other exception is
     * logged and skips the steps after it.
     */
    public void sendAnalyticsStartActivity(Activity startingActivity) {
        try {
            if (useGoogleAnalytics) {

                // On stop, call reportActivityStop()
                analytics.reportActivityStart(startingActivity);

            }

            if (useFlurryAnalytics) {

                // In manual mode the activity hooks leave Flurry sessions alone, and
                // setFlurryStartSession and setFlurryEndSession handle them instead.
                if (flurryAutoSessionCreation) {

                    try {
                        FlurryAgent.onStartSession(startingActivity);
                    }
                    catch (Exception ex) {
                        Log.e("Flurry 'onStartSession': " + ex.getMessage());
                    }

                }

            }

            if (useAimAnalytics) {

                // AIM names the page after the activity's simple class name, e.g. an activity
                // class MainActivity is reported as "MainActivity"; sendAnalyticsStopActivity
                // reports the same name, so the two calls match.
                aimAnalytics.pageDidAppear(startingActivity.getClass().getSimpleName());

            }
        }
        catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendAnalyticsPauseActivity(Activity pausedActivity) {
    }

    /**
     * Mirror of sendAnalyticsStartActivity with the same provider order and the same auto-mode
     * rule for Flurry; call it with the activity that was passed to the start hook.
     */
    public void sendAnalyticsStopActivity(Activity stoppedActivity) {
        try {

            if (useGoogleAnalytics) {
                // On stop, call reportActivityStop()
                analytics.reportActivityStop(stoppedActivity);
            }

            if (useFlurryAnalytics) {

                if (flurryAutoSessionCreation) {
                    try {
                        FlurryAgent.onEndSession(stoppedActivity);
                    }
                    catch (Exception ex) {
                        Log.e("Flurry 'onEndSession': " + ex.getMessage());
                    }
                }

            }

            if (useAimAnalytics) {
                aimAnalytics.pageWillDisappear(stoppedActivity.getClass().getSimpleName());
            }
        }
        catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Google gets one screen view per tracker. Flurry gets a page view plus an event named after
     * the view, with the data map when one is given. Webtrends gets a screen view. Errors are
     * swallowed.
     */
    public void sendAnalyticsPageView(String viewName, HashMap<String, String> data) {
        try {
            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.setScreenName(viewName);
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                }

            }

            if (useFlurryAnalytics) {
                try {

                    // The page view is counted before the named event; a null data map selects the
                    // overload without parameters instead of passing null.
                    FlurryAgent.onPageView();

                    if (data != null) {
                        FlurryAgent.logEvent(viewName,data);
                    }
                    else {
                        FlurryAgent.logEvent(viewName);
                    }

                }
                catch (Exception ex) {
                    // Flurry errors - Ignore
                }

            }

            if (useWebtrendsAnalytics) {
                sendAnalyticsWebtrendsScreenView(viewName);
            }

        }
        catch (Exception e) {
            // Error in page view event - ignore
        }
    }

    /**
     * Same as the two-argument page view, but it also writes the foreground reason into custom
     * dimension 1 on every tracker before sending.
     */
    public void sendAnalyticsPageView(String viewName, String appEnterForegroundReason, HashMap<String, String> data) {
        try {
            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.setScreenName(viewName);
                    // Values set on a Google Tracker stay on it for later hits, so this reason and
                    // the screen name are also attached to hits sent afterwards on that tracker.
                    t.set("&cd1", appEnterForegroundReason);
                    t.send(new HitBuilders.ScreenViewBuilder().build());

                }

            }

            if (useFlurryAnalytics) {
                try {

                    FlurryAgent.onPageView();

                    if (data != null) {
                        FlurryAgent.logEvent(viewName,data);
                    }
                    else {
                        FlurryAgent.logEvent(viewName);
                    }

                }
                catch (Exception ex) {

                }

            }

            if (useWebtrendsAnalytics) {
                sendAnalyticsWebtrendsScreenView(viewName);
            }

        }
        catch (Exception e) {
            // Error in page view event - ignore
        }
    }

    /**
     * Only in manual mode; the count is raised before the Flurry call, so it rises even when
     * onStartSession throws.
     */
    public void setFlurryStartSession(Context context) {
        if (useFlurryAnalytics) {
            if (!flurryAutoSessionCreation) {
                flurrySessionCount ++;

                try {
                    FlurryAgent.onStartSession(context);
                }
                catch (Exception ex) {
                    // Flurry errors - Ignore
                }

            }

        }

    }

    /**
     * A call with the count at zero is ignored, so an extra end call cannot push the count below
     * zero or reach Flurry.
     */
    public void setFlurryEndSession(Context context) {
        if (useFlurryAnalytics) {
            if (!flurryAutoSessionCreation) {
                if (flurrySessionCount > 0) {
                    flurrySessionCount --;

                    try {
                        FlurryAgent.onEndSession(context);
                    }
                    catch (Exception ex) {
                        // Flurry errors - Ignore
                    }

                }

            }

        }

    }

    /**
     * Calls onEndSession once per counted session, e.g. with a count of 3 it ends three sessions;
     * an exception stops the loop at that point.
     */
    public void setFlurryEndAllSessions(Context context) {
        if (useFlurryAnalytics) {
            if (!flurryAutoSessionCreation) {

                if (flurrySessionCount > 0) {

                    try {
                        for (int i=0; i < flurrySessionCount; i++) {
                            FlurryAgent.onEndSession(context);
                        }
                    }
                    catch (Exception ex) {
                        // Flurry errors - Ignore
                    }

                }

            }

        }

    }

    /**
     * Google gets a standard event per tracker. Flurry gets an event named by the category, with
     * all four values as parameters and the value as text, e.g. 42 becomes "42". AIM and Webtrends
     * are not told.
     */
    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        try {
            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build());

                }

            }

            if (useFlurryAnalytics) {

                // A new map per call, so parameters from one event never leak into the next.
                HashMap<String,String> eventData = new HashMap<String,String>();
                eventData.put("category",category);
                eventData.put("action",action);
                eventData.put("label",label);
                eventData.put("value",String.valueOf(value));

                FlurryAgent.logEvent(category,eventData);

            }
        }
        catch (Exception e) {
            // Error in event - ignore
        }
    }

    /**
     * Google and AIM calls here are outside any try, so their exceptions reach the caller; only
     * the Flurry part is guarded.
     */
    public void sendAnalyticsSocial(String network, String action, String target) {
        if (useGoogleAnalytics) {

            for(Tracker t : trackers) {

                t.send(new HitBuilders.SocialBuilder()
                            .setNetwork(network)
                            .setAction(action)
                            .setTarget(target)
                            .build());

            }

        }

        if (useFlurryAnalytics) {
            try {
                HashMap<String,String> eventData = new HashMap<String,String>();
                eventData.put("network",network);
                eventData.put("action",action);
                eventData.put("target",target);

                FlurryAgent.logEvent("social interaction",eventData);

            }
            catch (Exception ex) {
                // Flurry errors - Ignore
            }

        }

        if (useAimAnalytics) {

            // AIM receives the network and target but not the action.
            aimAnalytics.social(network, target);
        }
    }

    /**
     * Records the stream name and start time before checking any provider, so a later stop or
     * error can use them even when no provider was on at start. A second start before a stop
     * restarts the timer.
     */
    public void sendAnalyticsStreamStart(String stream) {

        // Save the stream name even if no analytics provider is initialised
        stationName = stream;
        streamStartTime = new Date();

        // Webtrends is not part of this check; stream start goes only to Google, Flurry and AIM.
        if (useGoogleAnalytics || useFlurryAnalytics || useAimAnalytics) {

            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory("stream")
                        .setAction("stream start")
                        .setLabel(stream)
                        .setValue(0)
                        .build());
                }

            }

            if (useFlurryAnalytics) {
                if (flurryStreamEventsEnabled) {
                    try {
                        HashMap<String,String> streamData = new HashMap<String,String>();
                        streamData.put("stream name", stream);

                        FlurryAgent.logEvent("stream start",streamData);
                    }
                    catch (Exception ex) {
                        // Flurry log event error - Ignore
                    }
                }
            }

            if (useAimAnalytics) {
                aimAnalytics.streamStart(stream, currentAudioMode);
            }
        }
    }

    /**
     * Does nothing unless a start was recorded. The duration is whole seconds, truncated: a
     * 125,900 ms play gives 125.
     */
    public void sendAnalyticsStreamStop(String sName) {

        if (streamStartTime != null) {

            Date stopTime = new Date();

            long diff = stopTime.getTime() - streamStartTime.getTime();
            long secondsInMilli = 1000;
            long duration = diff / secondsInMilli;

            // Cleared before any provider call, so a repeated stop or an exception in a provider
            // still leaves no stale start time.
            streamStartTime = null;

            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                        .setCategory("stream")
                        .setAction("stream duration")
                        .setLabel(sName)
                        .setValue(duration)
                        .build());

                }

            }

            if (useFlurryAnalytics) {
                if (flurryStreamEventsEnabled) {
                    try {
                        HashMap<String,String> streamData = new HashMap<String,String>();
                        streamData.put("stream name", sName);
                        streamData.put("duration", String.valueOf(duration));

                        FlurryAgent.logEvent("stream listen",streamData);
                    }
                    catch (Exception ex) {
                        // Flurry log event error - Ignore
                    }
                }
            }

            if (useAimAnalytics) {
                aimAnalytics.streamStop(String.valueOf(duration), currentAudioMode);
            }

        }

    }

    /**
     * Sent without needing a running stream; Flurry and AIM tag the error with stationName, which
     * may be null if no stream or station was ever set.
     */
    public void sendAnalyticsStreamError(String error) {

        if (useGoogleAnalytics || useFlurryAnalytics || useAimAnalytics) {

            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                        .setCategory("stream")
                        .setAction("stream error")
                        .setLabel(error)
                        .setValue(0)
                        .build());

                }

            }

            if (useFlurryAnalytics) {
                try {
                    HashMap<String,String> streamErrorData = new HashMap<String,String>();
                    // The stream name comes from the field, not a parameter, so it is the last
                    // started or set station.
                    streamErrorData.put("stream", stationName);
                    streamErrorData.put("type",error);

                    FlurryAgent.logEvent("stream error",streamErrorData);
                }
                catch (Exception ex) {
                    // Flurry log event error - Ignore
                }
            }

            if (useAimAnalytics) {
                aimAnalytics.streamError(error, stationName, currentAudioMode);
            }
        }

    }

    /**
     * Records the start time first, as the stream start does, so a later stop can time the play
     * even when no provider is on; a repeated start restarts the timer.
     */
    public void sendAnalyticsOnDemandStart(String audioName) {

        podcastStartTime = new Date();

        if (useGoogleAnalytics || useFlurryAnalytics || useAimAnalytics) {

            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    // With the default type, the category is "podcast", the action "podcast start"
                    // and the label the audio name.
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory(podcastType)
                        .setAction(podcastType + " start")
                        .setLabel(audioName)
                        .setValue(0)
                        .build());

                }

            }

            if (useFlurryAnalytics) {
                if (flurryPodcastEventsEnabled) {
                    try {
                        HashMap<String,String> streamData = new HashMap<String,String>();
                        streamData.put("url", audioName);

                        FlurryAgent.logEvent(podcastType + " start",streamData);
                    }
                    catch (Exception ex) {
                        // Flurry log event error - Ignore
                    }
                }
            }

            if (useAimAnalytics) {
                aimAnalytics.podcastStart(audioName, currentAudioMode);
            }
        }
    }

    /**
     * Same timing rule as the stream stop: whole truncated seconds, the start time cleared before
     * sending, and no effect without a prior start. The action is podcastType + " duration", e.g.
     * "podcast duration".
     */
    public void sendAnalyticsOnDemandStop(String audioName) {

        if (podcastStartTime != null) {

            Date stopTime = new Date();

            long diff = stopTime.getTime() - podcastStartTime.getTime();
            long secondsInMilli = 1000;
            long duration = diff / secondsInMilli;

            podcastStartTime = null;

            if (useGoogleAnalytics) {

                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                        .setCategory(podcastType)
                        .setAction(podcastType + " duration")
                        .setLabel(audioName)
                        .setValue(duration)
                        .build());

                }

            }

            if (useFlurryAnalytics) {
                if (flurryPodcastEventsEnabled) {
                    try {
                        HashMap<String,String> streamData = new HashMap<String,String>();
                        streamData.put("url", audioName);
                        streamData.put("duration", String.valueOf(duration));

                        FlurryAgent.logEvent(podcastType + " listen",streamData);
                    }
                    catch (Exception ex) {
                        // Flurry log event error - Ignore
                    }
                }
            }

            if (useAimAnalytics) {
                aimAnalytics.podcastStop(String.valueOf(duration), currentAudioMode);
            }

        }

    }

    /**
     * The volume and button methods forward only to AIM and do nothing when AIM is off.
     */
    public void sendVolumeUp(float level) {
        if (useAimAnalytics) {
            aimAnalytics.volumeUp(level);
        }
    }

    public void sendVolumeDown(float level) {
        if (useAimAnalytics) {
            aimAnalytics.volumeDown(level);
        }
    }

    public void sendButtonPress(String buttonName) {
        if (useAimAnalytics) {
            aimAnalytics.buttonPress(buttonName);
        }
    }

    /**
     * Sends a plain Flurry event without timing, the same as passing false.
     */
    public void sendCustomFlurryEvent(String eventTitle, HashMap<String, String> eventData) {
        sendCustomFlurryEvent(eventTitle, eventData,false);
    }

    /**
     * Only true selects the timed overload, and only when Flurry is configured; Flurry errors are
     * swallowed.
     */
    public void sendCustomFlurryEvent(String eventTitle, HashMap<String, String> eventData, boolean timed) {
        try {

            if (useFlurryAnalytics) {

                try {
                    if (timed) {
                        FlurryAgent.logEvent(eventTitle,eventData, timed);
                    }
                    else {
                        FlurryAgent.logEvent(eventTitle,eventData);
                    }
                }
                catch (Exception ex) {
                    // Flurry errors - Ignore
                }
                
            }
        }
        catch (Exception e) {
            // Error in event - ignore
        }
    }

    /**
     * One try covers all three providers in order AIM, Flurry, Google, so an exception in an
     * earlier one skips the later ones. The Google event uses category "advert" with value 0.
     */
    public void sendAnalyticsAdvertAppear(String advertID) {
        try {
            if (useAimAnalytics) {
                aimAnalytics.advertAppear(advertID);
            }

            if (useFlurryAnalytics) {
                HashMap<String,String> eventParameters = new HashMap<String,String>();
                eventParameters.put("id", advertID);

                FlurryAgent.logEvent("advert.didAppear",eventParameters);
            }

            if (useGoogleAnalytics) {
                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                                .setCategory("advert")
                                .setAction("advert.didAppear")
                                .setLabel(advertID)
                                .setValue(0)
                                .build());

                }
            }
        }
        catch (Exception ex) {
            // Error - Ignore
        }

    }

    /**
     * Same order and error rule as the advert appear; the destination URL goes only to AIM, while
     * Flurry and Google get the advert ID alone.
     */
    public void sendAnalyticsAdvertClick(String advertID, String destinationURL) {
        try {
            if (useAimAnalytics) {
                aimAnalytics.advertClick(advertID, destinationURL);
            }

            if (useFlurryAnalytics) {
                HashMap<String,String> eventParameters = new HashMap<String,String>();
                eventParameters.put("id", advertID);

                FlurryAgent.logEvent("advert.click",eventParameters);
            }

            if (useGoogleAnalytics) {
                for(Tracker t : trackers) {

                    t.send(new HitBuilders.EventBuilder()
                                .setCategory("advert")
                                .setAction("advert.click")
                                .setLabel(advertID)
                                .setValue(0)
                                .build());

                }
            }
        }
        catch (Exception ex) {
            // Error - Ignore
        }

    }

    /**
     * Returns the live map, not a copy, so changes the caller makes to it affect later media
     * events.
     */
    public Map<String, String> getWebtrendsAnalyticsStandardData() {
        return standardData;
    }

    /**
     * A null value removes the key, so passing null clears a standard entry instead of storing
     * null.
     */
    public void setWebtrendsAnalyticsStandardData(String key, String value) {
        if (value != null) {
            standardData.put(key, value);
        }
        else {
            standardData.remove(key);
        }
    }

    /**
     * The URI is built from appName, e.g. appName "Radio" gives "/Radio/screen/view"; if
     * setAppName was never called, Java string joining gives "/null/screen/view". Synchronized
     * with the media event method, so the two Webtrends calls never overlap on one instance.
     */
    synchronized public void sendAnalyticsWebtrendsScreenView(String screenName) {

        if (useWebtrendsAnalytics) {

            // Screen views carry no standard data
            HashMap<String, String> webtrendsData = new HashMap<String, String>();

            // A rejected parameter is logged and dropped; the screen view is not retried.
            try {
                // Event: Screen View
                WebtrendsDataCollector.getInstance().onScreenView("/" + appName + "/screen/view", screenName, "view", webtrendsData, "");
            }
            catch (IllegalWebtrendsParameterValueException iwpve) {
                Log.e("IllegalWebtrendsParameterValueException: " + iwpve.getMessage());
            }

        }

    }

    /**
     * Builds the event data from the standard data first, then the supplied map, so supplied keys
     * win. For example, standard {A=1, DCS.dcsuri=/x} with supplied {A=2} gives {A=2,
     * DCS.dcsuri=/x}.
     */
    synchronized public void sendAnalyticsWebtrendsMediaEvent(String mediaName, String mediaTitle, String mediaAction, String mediaState, String mediaTimeCode, String mediaSource, HashMap<String, String> webtrendsData) {

        if (useWebtrendsAnalytics) {

            // Start from the standard data and let the supplied data override any matching keys
            Map<String, String> netWebtrendsData = new HashMap<String, String>();
            // A new map per call keeps the merge from changing standardData or the caller's map.
            netWebtrendsData.putAll(standardData);

            if (webtrendsData != null) {
                netWebtrendsData.putAll(webtrendsData);
            }

            try {
                // The event URI is read from the merged data under "DCS.dcsuri", so it comes from
                // the supplied map when that holds the key, otherwise from the standard data, or
                // null if neither does.
                WebtrendsDataCollector.getInstance().onMediaEvent( netWebtrendsData.get("DCS.dcsuri"),
                                                                   mediaName,
                                                                   mediaTitle,
                                                                   netWebtrendsData,
                                                                   mediaAction,
                                                                   mediaState,
                                                                   mediaTimeCode,
                                                                   mediaSource);
            }
            catch (IllegalWebtrendsParameterValueException iwpve) {
                Log.e("IllegalWebtrendsParameterValueException: " + iwpve.getMessage());
            }

        }

    }

    /**
     * Affects only AIM stream and podcast calls made after this; events already sent keep the mode
     * they had.
     */
    public void setCurrentAudioMode(AudioMode m) {
        currentAudioMode = m;
    }

    public AudioMode getCurrentAudioMode() {
        return currentAudioMode;
    }

}
