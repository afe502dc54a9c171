/*
 * Reports screen views and audio playback to the AT Internet analytics tracker. A single lazily
 * created instance holds the library's default tracker and one media player, and registers itself
 * with the application to receive audio events. config must run first: until it finds an enabled
 * flag of true in the feed's analytics section, every tag method only logs. Callers supply context
 * through setCurrentScheduleItem, setOnDemand and setLanguage, and the screen and playback tags
 * read these fields when they build their custom data. audioEventReceived turns player state
 * changes into live or on-demand play, pause, resume and stop hits, using boolean flags so that
 * play and stop hits are not repeated.
 */
package com.renvolia.docsonone.analytics;

import android.util.Log;
import android.util.SparseIntArray;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Audio;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.LiveAudio;
import com.atinternet.tracker.MediaPlayer;
import com.atinternet.tracker.ParamOption;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.SetConfigCallback;
import com.atinternet.tracker.Tracker;
import com.renvolia.docsonone.data.RTEDataItem;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.ConfigFeed;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds configuration (enabled, names, refresh interval) and per-session playback state together.
 * No field access is synchronized.
 */
@SuppressWarnings("deprecation")
public class ATInternetManager implements AudioEventListener {

    private static final String TAG = "ATInternetManager";

    /**
     * Level two and chapter used by the two-argument tagScreen overload.
     */
    private static final int DEFAULT_LEVEL_2 = 9;
    private static final String DEFAULT_CHAPTER_1 = "radio";
    /**
     * Fallbacks for the tracker config map built in config, used only when the feed lacks the
     * matching atInternet key.
     */
    private static final String DEFAULT_LOG = "logw309";
    private static final String DEFAULT_LOG_SSL = "logws1309";
    private static final String DEFAULT_DOMAIN = "ati-host.net";
    private static final String DEFAULT_PIXEL_PATH = "/hit.xiti";
    /**
     * Placeholder strings sent in custom data when the on-demand item or schedule item has no
     * value.
     */
    private static final String DEFAULT_NO_CONTENT_ID = "No_Content_Id";
    private static final String DEFAULT_NO_GENRE = "No_Genre";
    private static final String DEFAULT_NO_PROGRAM = "No_Program";
    /**
     * setPageCustomObject sends DEFAULT_RTE as Production_Company, and tagAudioPlay uses
     * DEFAULT_NO_PROVIDER as theme 3 when no channel is known.
     */
    public static final String DEFAULT_NO_PROVIDER = "No_Provider";
    public static final String DEFAULT_RTE = "RTÉ";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_PLUGINS = "";
    private static final boolean DEFAULT_ENABLE_CRASH_DETECTION = false;
    private static final String DEFAULT_STORAGE = "never";
    private static final String DEFAULT_IDENTIFIER = "androidId";
    private static final boolean DEFAULT_HASH_USER_ID = false;
    private static final boolean DEFAULT_PERSIST_IDENTIFIED_VISITOR = true;
    private static final String DEFAULT_TVT_URL = "";
    private static final int DEFAULT_TVT_VISIT_DURATION = 10;
    private static final boolean DEFAULT_CAMPAIGN_LAST_PERSISTANCE = false;
    private static final int DEFAULT_CAMPAIGN_LIFETIME = 30;
    private static final int DEFAULT_SESSION_BACKGROUND_DURATION = 60;
    private static final boolean DEFAULT_SECURE = false;
    /**
     * Default for audioRefreshIntervalSecs, the single entry passed to sendPlay for both live and
     * on-demand audio.
     */
    private static final int DEFAULT_REFRESH_INTERVAL_SECS = 30;
    /**
     * Fixed name, chapter and level two of the extra screen hit that tagVirtualScreen sends after
     * each audio play.
     */
    private static final String VIRTUAL_PAGE_NAME = "virtual_page";
    private static final String VIRTUAL_PAGE_CHAPTER_1 = "richmedia";
    private static final int VIRTUAL_PAGE_LEVEL_2 = 9;
    /**
     * Application singleton, used for package info in version strings, the on-demand duration and
     * the current station name.
     */
    private MainApplication app = null;
    private int audioRefreshIntervalSecs = DEFAULT_REFRESH_INTERVAL_SECS;
    /**
     * Only config sets this to true, when the feed enables the tracker. Nothing in this class sets
     * it back to false, so a later config call with the flag off leaves tagging on.
     */
    private boolean enabled = false;
    private String appName = null;
    /**
     * Sent as custom variables 6 and 7 on virtual screens and filled by config.
     */
    private String mediaPlayerName = null;
    private String mediaPlayerVersion = null;
    private String language = DEFAULT_LANGUAGE;
    /**
     * Context set from outside. When onDemand is non-null, both custom data builders take their
     * on-demand branch, whichever kind of audio is playing.
     */
    private RTEDataItem currentScheduleItem = null;
    private ATInternetOnDemandItem onDemand = null;
    private String currentScreenName = null;
    /**
     * Transition flags that only audioEventReceived updates. They decide whether a PLAYING or stop
     * event produces a play, resume or stop hit.
     */
    private boolean liveAudioPlaying = false;
    private boolean liveAudioBuffering = false;
    private boolean onDemandAudioPlaying = false;
    private boolean onDemandAudioPaused = false;
    /**
     * The tracker and its media player are created once in the constructor. odAudio and liveAudio
     * are the current media objects, replaced on each play and null until the first one.
     */
    private final Tracker tracker;
    private MediaPlayer player;
    private Audio odAudio;
    private LiveAudio liveAudio;

    /**
     * Formats dates as a four-digit year, two-digit month and two-digit day joined by hyphens, in
     * the default time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private static ATInternetManager instance = null;

    /**
     * The first call creates the manager, which also registers it as an audio listener. Later
     * calls return the same object.
     */
    public static ATInternetManager getInstance() {
        if (instance == null) instance = new ATInternetManager();
        return instance;
    }

    /**
     * Screen name constants that this class does not read itself. The protected constructor blocks
     * instantiation from outside the package and its subclasses.
     */
    public static class ScreenName {
        protected ScreenName() {}

        public static final String DOC_MAIN = "docsonone.main";
        public static final String DOC_SEARCH_RESULTS = "docsonone.search results";
        public static final String DOC_SEARCH = "docsonone.search";
        public static final String DOC_PODCAST = "docsonone.podcast";
        public static final String DOC_SLEEP_TIMER = "docsonone.sleep timer";
        public static final String DOC_CONTACT = "docsonone.contact";
        public static final String DOC_SETTINGS = "docsonone.settings";

        public static final String R1_HIGHLIGHTS = "radio1.highlights";
        public static final String R1_ON_AIR = "radio1.live";
        public static final String R1_PODCAST = "radio1.podcast";
        public static final String R1_PODCAST_LIST = "radio1.podcast list";
        public static final String R1_PODCASTS = "radio1.podcasts";
        public static final String R1_NEWS = "radio1.news";

        public static final String RPL_MAIN = "radio.live";
        public static final String RPL_CHANGE_STATION = "radio.change station";
        public static final String RPL_LISTEN_BACK = "radio.listen back";
        public static final String RPL_ON_DEMAND_PLAYER = "radio.on demand player";
    }

    /**
     * Content type constants. setPageCustomObject stores whatever contentType it is given under
     * Content_Type.
     */
    public static class ContentType {
        protected ContentType() {}

        public static final String AUDIO = "audio";
        public static final String NAVIGATION = "index";
    }

    /**
     * Keys of the custom object map built by setPageCustomObject. PARAM_PROGRAMME_NAME is filled
     * only in the live branch.
     */
    public static class ParameterName {
        protected ParameterName() {}

        public static final String PARAM_TITLE = "Title";
        public static final String PARAM_PROGRAMME_NAME = "Programme_Name";
        public static final String PARAM_PROGRAMME_ID = "Programme_ID";
        public static final String PARAM_PUB_DATE = "Pub_Date";
        public static final String PARAM_GENRE = "Genre";
        public static final String PARAM_CONTENT_TYPE = "Content_Type";
        public static final String PARAM_AUTHOR = "Author";
        public static final String PARAM_ARTICLE_SOURCE = "Article_Source";
        public static final String PARAM_LANGUAGE = "Language";
        public static final String PARAM_COUNTRY_CODE = "Country_Code";
        public static final String PARAM_PRODUCTION_COMPANY = "Production_Company";
        public static final String PARAM_SUBSCRIPTION_TYPE = "Subscription_Type";
        public static final String PARAM_BRN_ID = "BRN_ID";
        public static final String PARAM_SERIES_NUMBER = "Series_Number";
        public static final String PARAM_EPISODE_NUMBER = "Episode_Number";
        public static final String PARAM_MEDIA_TYPE = "Media_Type";
        public static final String PARAM_PLATFORM = "Platform";
        public static final String PARAM_APP_NAME = "App_Name";
        public static final String PARAM_CONTENT_ID = "Content_ID";
    }

    /**
     * Indices of the screen-scoped custom variables added in setVirtualPageCustomVars.
     * PARAM_CHANNEL is left out when neither a station nor a channel is known.
     */
    public static class ParameterNumber {
        protected ParameterNumber() {}

        public static final int PARAM_MEDIA_TYPE = 1;
        public static final int PARAM_PLATFORM = 2;
        public static final int PARAM_APP_NAME = 3;
        public static final int PARAM_CONTENT_ID = 4;
        public static final int PARAM_BRN_ID = 5;
        public static final int PARAM_MEDIA_PLAYER = 6;
        public static final int PARAM_PLAYER_VERSION = 7;

        public static final int PARAM_LEVEL_2 = 8;
        public static final int PARAM_CHAPTER_1 = 9;
        public static final int PARAM_CHANNEL = 10;
        public static final int PARAM_GENRE = 11;
        public static final int PARAM_PLAYLIST_PROG_NAME = 12;
        public static final int PARAM_EPISODE_NAME = 13;
        public static final int PARAM_PARENT_URL = 14;
        public static final int PARAM_EPISODE_NUMBER = 15;
        public static final int PARAM_SERIES_NUMBER = 16;
        public static final int PARAM_RADIO = 17;
    }

    /**
     * Private, so the only instance comes from getInstance. The tracker and player are assigned
     * before addAudioEventListener, so any event delivered after registration finds them ready.
     */
    private ATInternetManager() {
        tracker = ATInternet.getInstance().getDefaultTracker();
        player = tracker.Players().add();
        app = MainApplication.getInstance();
        app.addAudioEventListener(this);
    }

    /**
     * The item is only stored here. It is read when the next screen or play hit is built, so set
     * it before tagging.
     */
    public void setCurrentScheduleItem(RTEDataItem item) {
        Log.d(TAG, "ATI setCurrentScheduleItem()");
        Log.d(TAG, "ATI currentScheduleItem:" + (item != null ? item.toString() : "null"));
        currentScheduleItem = item;
    }

    /**
     * Stored for later hits. Passing null switches both custom data builders to their live branch
     * and makes on-demand audio use an empty theme 2 and the No_Provider theme 3.
     */
    public void setOnDemand(ATInternetOnDemandItem od) {
        Log.d(TAG, "ATI setOnDemand()");
        Log.d(TAG, "ATI onDemand:" + (od != null ? od.toString() : "null"));
        onDemand = od;
    }

    /**
     * Sent as the Language value of later screen custom objects. Starts as en.
     */
    public void setLanguage(String lang) {
        Log.d(TAG, "ATI setLanguage()");
        Log.d(TAG, "ATI language:" + lang);
        language = lang;
    }

    /**
     * Builds the tracker config map from the feed's analytics section and applies it. Nothing
     * happens unless atInternetEnabled equals true ignoring case: TRUE enables, while yes or a
     * missing key does not. The name argument becomes appName, version prefixes the persistent app
     * version, and playerName is reported as the media player.
     */
    public void config(ConfigFeed configFeed, String name, String version, String playerName) {
        Log.d(TAG, "ATI config()");
        String enableStr = configFeed.getValue("analytics", "atInternetEnabled");
        if (enableStr != null && enableStr.equalsIgnoreCase("true")) {
            enabled = true;
            // Each key takes the feed value when hasValue reports one, otherwise the matching
            // DEFAULT_ constant, so the map holds every key except possibly site.
            HashMap<String, Object> configMap = new HashMap<>();
            if (configFeed.hasValue("analytics", "atInternetLog"))
                configMap.put("log", configFeed.getValue("analytics", "atInternetLog"));
            else
                configMap.put("log", DEFAULT_LOG);

            if (configFeed.hasValue("analytics", "atInternetLogSsl"))
                configMap.put("logSSL", configFeed.getValue("analytics", "atInternetLogSsl"));
            else
                configMap.put("logSSL", DEFAULT_LOG_SSL);

            if (configFeed.hasValue("analytics", "atInternetDomain"))
                configMap.put("domain", configFeed.getValue("analytics", "atInternetDomain"));
            else
                configMap.put("domain", DEFAULT_DOMAIN);

            if (configFeed.hasValue("analytics", "atInternetPixelPath"))
                configMap.put("pixelPath", configFeed.getValue("analytics", "atInternetPixelPath"));
            else
                configMap.put("pixelPath", DEFAULT_PIXEL_PATH);

            // site has no fallback, so the key is absent from the map when the feed lacks it.
            if (configFeed.hasValue("analytics", "atInternetSite"))
                configMap.put("site", configFeed.getValue("analytics", "atInternetSite"));

            // Boolean.parseBoolean returns true only for true in any case, so a present but
            // misspelt value becomes false, not the default.
            if (configFeed.hasValue("analytics", "atInternetSecure"))
                configMap.put("secure", Boolean.parseBoolean(configFeed.getValue("analytics", "atInternetSecure")));
            else
                configMap.put("secure", DEFAULT_SECURE);

            if (configFeed.hasValue("analytics", "atInternetIdentifier"))
                configMap.put("identifier", configFeed.getValue("analytics", "atInternetIdentifier"));
            else
                configMap.put("identifier", DEFAULT_IDENTIFIER);

            if (configFeed.hasValue("analytics", "atInternetEnableCrashDetection"))
                configMap.put("enableCrashDetection", Boolean.parseBoolean(configFeed.getValue("analytics", "atInternetEnableCrashDetection")));
            else
                configMap.put("enableCrashDetection", DEFAULT_ENABLE_CRASH_DETECTION);

            if (configFeed.hasValue("analytics", "atInternetPlugins"))
                configMap.put("plugins", configFeed.getValue("analytics", "atInternetPlugins"));
            else
                configMap.put("plugins", DEFAULT_PLUGINS);

            if (configFeed.hasValue("analytics", "atInternetStorage"))
                configMap.put("storage", configFeed.getValue("analytics", "atInternetStorage"));
            else
                configMap.put("storage", DEFAULT_STORAGE);

            if (configFeed.hasValue("analytics", "atInternetHashUserId"))
                configMap.put("hashUserId", Boolean.parseBoolean(configFeed.getValue("analytics", "atInternetHashUserId")));
            else
                configMap.put("hashUserId", DEFAULT_HASH_USER_ID);

            if (configFeed.hasValue("analytics", "atInternetPersistIdentifiedVisitor"))
                configMap.put("persistIdentifiedVisitor", Boolean.parseBoolean(configFeed.getValue("analytics", "atInternetPersistIdentifiedVisitor")));
            else
                configMap.put("persistIdentifiedVisitor", DEFAULT_PERSIST_IDENTIFIED_VISITOR);

            if (configFeed.hasValue("analytics", "atInternetTvtURL"))
                configMap.put("tvtURL", configFeed.getValue("analytics", "atInternetTvtURL"));
            else
                configMap.put("tvtURL", DEFAULT_TVT_URL);

            // Integer.parseInt throws NumberFormatException on a non-numeric value. It is not
            // caught here, so config would exit with enabled already true and setConfig never
            // called.
            if (configFeed.hasValue("analytics", "atInternetTvtVisitDuration"))
                configMap.put("tvtVisitDuration", Integer.parseInt(configFeed.getValue("analytics", "atInternetTvtVisitDuration")));
            else
                configMap.put("tvtVisitDuration", DEFAULT_TVT_VISIT_DURATION);

            if (configFeed.hasValue("analytics", "atInternetCampaignLastPersistence"))
                configMap.put("campaignLastPersistence", Boolean.parseBoolean(configFeed.getValue("analytics", "atInternetCampaignLastPersistence")));
            else
                configMap.put("campaignLastPersistence", DEFAULT_CAMPAIGN_LAST_PERSISTANCE);

            if (configFeed.hasValue("analytics", "atInternetCampaignLifetime"))
                configMap.put("campaignLifetime", Integer.parseInt(configFeed.getValue("analytics", "atInternetCampaignLifetime")));
            else
                configMap.put("campaignLifetime", DEFAULT_CAMPAIGN_LIFETIME);

            if (configFeed.hasValue("analytics", "atInternetSessionBackgroundDuration"))
                configMap.put("sessionBackgroundDuration", Integer.parseInt(configFeed.getValue("analytics", "atInternetSessionBackgroundDuration")));
            else
                configMap.put("sessionBackgroundDuration", DEFAULT_SESSION_BACKGROUND_DURATION);

            // Not part of the map. The value is kept in this object and sent with every sendPlay
            // call. If the key is absent, the current value stays: 30, or whatever an earlier
            // config call set.
            if (configFeed.hasValue("analytics", "atInternetAudioRefreshIntervalSecs"))
                audioRefreshIntervalSecs = Integer.parseInt(configFeed.getValue("analytics", "atInternetAudioRefreshIntervalSecs"));

            // mediaPlayerVersion joins appName and the package versionName with an underscore, so
            // appName A and versionName V give A_V.
            mediaPlayerName = playerName;
            appName = name;
            Log.d(TAG, "ATI appName: " + appName);
            // If the package lookup fails, the version falls back to appName alone, so A instead
            // of A_V.
            try {mediaPlayerVersion = appName + "_" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;}
            catch (Exception e) {mediaPlayerVersion = appName;}

            // Sets apvr to version_versionName with a persistent ParamOption, so it is not limited
            // to a single hit. Any failure leaves it unset and is ignored.
            try {
                String appVersion = version + "_" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                ParamOption persistence = new ParamOption();
                persistence.setPersistent(true);
                tracker.setParam("apvr", appVersion, persistence);
                Log.d(TAG, "ATI versionName: " + appVersion);
            } catch (Exception e) {}

            Log.d(TAG, "ATI configMap: " + configMap.toString());

            // The callback only logs. This class does not wait for it, so tagging may start before
            // it reports completion.
            tracker.setConfig(configMap, new SetConfigCallback() {
                @Override
                public void setConfigEnd() {
                    Log.d(TAG, "ATI Tracker configured");
                }
            });
        }
    }

    /**
     * Sends a fixed virtual_page screen hit that carries numbered custom variables. Both play tags
     * call it after sendPlay, so each play also produces a screen view.
     */
    public void tagVirtualScreen() {
        Log.d(TAG, "ATI tagVirtualScreen: " + VIRTUAL_PAGE_LEVEL_2 + " [level 2], " + VIRTUAL_PAGE_NAME + " [name], " + VIRTUAL_PAGE_CHAPTER_1 + " [chapter1]");
        if (enabled) {
            Screen screen = tracker.Screens().add(VIRTUAL_PAGE_NAME, VIRTUAL_PAGE_CHAPTER_1);
            screen.setLevel2(VIRTUAL_PAGE_LEVEL_2);
            setVirtualPageCustomVars(screen);
            screen.sendView();
        }
    }

    /**
     * Sends a screen view named name under chapter1 with the given level two, plus a custom object
     * keyed by ParameterName values.
     */
    public void tagScreen(int level2, String name, String chapter1, String contentType) {
        Log.d(TAG, "ATI tagScreen: " + level2 + " [level 2], " + name + " [name], " + chapter1 + " [chapter1]");
        if (enabled) {
            currentScreenName = name;
            Screen screen = tracker.Screens().add(name, chapter1, null, null);
            screen.setLevel2(level2);
            setPageCustomObject(screen, name, contentType);
            screen.sendView();
        }
    }

    /**
     * Shortcut that uses level two 9 and the chapter radio from the defaults.
     */
    public void tagScreen(String name, String contentType) {
        tagScreen(DEFAULT_LEVEL_2, name, DEFAULT_CHAPTER_1, contentType);
    }

    /**
     * Replaces any live media object with a new one named for the station, sets three media
     * themes, sends the play hit, then sends a virtual screen. Theme 1 is the schedule item's
     * title or No_Program, theme 2 is today's date and theme 3 is the station name.
     */
    public void tagLiveAudioPlay(String stationName) {
        Log.d(TAG, "ATIA tagLiveAudioPlay(" + stationName + ")");
        if (enabled) {
            // Any exception from the tracker calls is swallowed, which silently skips the
            // remaining steps and never reaches audioEventReceived.
            try {
                // Clearing first makes the new liveAudio the player's only live entry.
                player.LiveAudios().removeAll();
                liveAudio = player.LiveAudios().add(stationName);
                if (currentScheduleItem != null) {
                    Log.d(TAG, "ATI mediaTheme1: " + currentScheduleItem.title);
                    liveAudio.setMediaTheme1(currentScheduleItem.title);
                } else {
                    Log.d(TAG, "ATI mediaTheme1: ");
                    liveAudio.setMediaTheme1(DEFAULT_NO_PROGRAM);
                }
                // Theme 2 is the current date at the moment of play, not a date taken from the
                // schedule item.
                Log.d(TAG, "ATI mediaTheme2: " + sdf.format(new Date()));
                liveAudio.setMediaTheme2(sdf.format(new Date()));
                Log.d(TAG, "ATI mediaTheme3: " + stationName);
                liveAudio.setMediaTheme3(stationName);
                // One entry keyed 0 holding the refresh interval, for example {0: 30} with the
                // default.
                SparseIntArray sendList = new SparseIntArray();
                sendList.append(0, audioRefreshIntervalSecs);
                liveAudio.sendPlay(sendList);
                tagVirtualScreen();
            } catch (Exception e) {}
        }
    }

    /**
     * Sends stop on the last live object and removes it from the player, while the liveAudio field
     * keeps pointing at it. If no play was tagged yet, liveAudio is null and the resulting
     * exception is absorbed.
     */
    public void tagLiveAudioStop() {
        Log.d(TAG, "ATIA tagLiveAudioStop()");
        if (enabled) {
            try {
                liveAudio.sendStop();
                player.LiveAudios().removeAll();
            } catch (Exception e) {}
        }
    }

    /**
     * Same pattern as the live play, for on-demand audio with a known length. The second argument
     * of add is app.getOnDemandDuration() divided by 1000, so an integral 125500 gives 125. Theme
     * 2 is the item's publication date or an empty string, and theme 3 is its channel or
     * No_Provider.
     */
    public void tagAudioPlay(String audioTitle) {
        Log.d(TAG, "ATI tagAudioPlay(" + audioTitle + ")");
        if (enabled) {
            try {
                // Clearing first leaves odAudio as the player's only on-demand entry.
                player.Audios().removeAll();
                odAudio = player.Audios().add(audioTitle, app.getOnDemandDuration() / 1000);
                odAudio.setMediaTheme1(audioTitle);
                Log.d(TAG, "ATI mediaTheme1: " + odAudio.getMediaTheme1());
                Log.d("DATE", "onDemand.pubDate: " + (onDemand != null ? onDemand.pubDate : null));
                if (onDemand != null && onDemand.pubDate != null) {
                    odAudio.setMediaTheme2(sdf.format(onDemand.pubDate));
                } else odAudio.setMediaTheme2("");
                Log.d(TAG, "ATI mediaTheme2: " + odAudio.getMediaTheme2());
                if (onDemand != null && onDemand.channel != null) {
                    odAudio.setMediaTheme3(onDemand.channel);
                } else odAudio.setMediaTheme3(DEFAULT_NO_PROVIDER);
                Log.d(TAG, "ATI mediaTheme3: " + odAudio.getMediaTheme3());
                SparseIntArray sendList = new SparseIntArray();
                sendList.append(0, audioRefreshIntervalSecs);
                odAudio.sendPlay(sendList);
                tagVirtualScreen();
            } catch (Exception e) {}
        }
    }

    /**
     * The enabled check sits inside the try, so with no earlier play the null odAudio throws and
     * the exception is absorbed.
     */
    public void tagAudioStop() {
        Log.d(TAG, "ATIA tagAudioStop()");
        try {
            if (enabled) {
                odAudio.sendStop();
                player.Audios().removeAll();
            }
        } catch (Exception e) {}
    }

    /**
     * Pause and resume go to the current odAudio with no state check here. audioEventReceived
     * decides when they are sent.
     */
    public void tagAudioPause() {
        Log.d(TAG, "ATIA tagAudioPause()");
        try {
            if (enabled) odAudio.sendPause();
        } catch (Exception e) {}
    }

    public void tagAudioResume() {
        Log.d(TAG, "ATIA tagAudioResume()");
        try {
            if (enabled) odAudio.sendResume();
        } catch (Exception e) {}
    }

    /**
     * Builds the string map attached to a normal screen view. Fixed entries come first, and the
     * rest depend on whether onDemand is set. In the on-demand branch, Programme_ID and Genre are
     * left out when null, and Title falls back to the screen name. The live branch fills every
     * key, using empty strings where the schedule item lacks a value and today's date as Pub_Date.
     */
    private void setPageCustomObject(Screen screen, String name, String contentType) {
        HashMap<String, String> custom = new HashMap<>();
        custom.put(ParameterName.PARAM_MEDIA_TYPE, "aud");
        custom.put(ParameterName.PARAM_PLATFORM, "app");
        custom.put(ParameterName.PARAM_APP_NAME, appName);
        custom.put(ParameterName.PARAM_CONTENT_TYPE, contentType);
        custom.put(ParameterName.PARAM_LANGUAGE, language);

        // These keys are sent on every call, empty where no data exists.
        custom.put(ParameterName.PARAM_AUTHOR, "");
        custom.put(ParameterName.PARAM_ARTICLE_SOURCE, "");
        custom.put(ParameterName.PARAM_BRN_ID, "");
        custom.put(ParameterName.PARAM_COUNTRY_CODE, "");
        custom.put(ParameterName.PARAM_SERIES_NUMBER, "");
        custom.put(ParameterName.PARAM_EPISODE_NUMBER, "");
        custom.put(ParameterName.PARAM_SUBSCRIPTION_TYPE, "Free");
        custom.put(ParameterName.PARAM_PRODUCTION_COMPANY, DEFAULT_RTE);

        // For example, an on-demand item with a title and no pubDate gives Title from the item, an
        // empty Pub_Date and no Programme_Name key.
        if (onDemand != null) {
            if (onDemand.contentId != null) custom.put(ParameterName.PARAM_CONTENT_ID, onDemand.contentId);
            else custom.put(ParameterName.PARAM_CONTENT_ID, DEFAULT_NO_CONTENT_ID);
            if (onDemand.title != null) custom.put(ParameterName.PARAM_TITLE, onDemand.title);
            else if (name != null) custom.put(ParameterName.PARAM_TITLE, name);
            if (onDemand.pubDate != null) custom.put(ParameterName.PARAM_PUB_DATE, sdf.format(onDemand.pubDate));
            else custom.put(ParameterName.PARAM_PUB_DATE, "");
            if (onDemand.programId != null) custom.put(ParameterName.PARAM_PROGRAMME_ID, onDemand.programId);
            if (onDemand.genre != null) custom.put(ParameterName.PARAM_GENRE, onDemand.genre);
        } else {
            if (currentScheduleItem != null && currentScheduleItem.title != null) custom.put(ParameterName.PARAM_PROGRAMME_NAME, currentScheduleItem.title);
            else custom.put(ParameterName.PARAM_PROGRAMME_NAME, "");
            custom.put(ParameterName.PARAM_CONTENT_ID, DEFAULT_NO_CONTENT_ID);
            if (name != null) custom.put(ParameterName.PARAM_TITLE, name);
            custom.put(ParameterName.PARAM_PUB_DATE, sdf.format(new Date()));
            // In the live branch, the schedule item's showItemsUrl is what goes out as
            // Programme_ID.
            if (currentScheduleItem != null && currentScheduleItem.showItemsUrl != null) custom.put(ParameterName.PARAM_PROGRAMME_ID, currentScheduleItem.showItemsUrl);
            else custom.put(ParameterName.PARAM_PROGRAMME_ID, "");
            custom.put(ParameterName.PARAM_GENRE, "");
        }

        Log.d(TAG, "ATI customObject: " + custom.toString());
        // Attached to the screen as a custom object, so it goes out with the sendView in
        // tagScreen.
        screen.CustomObjects().add(custom);
    }

    /**
     * Adds screen-scoped custom variables, numbered by ParameterNumber, to the virtual screen and
     * mirrors each into sb as index: value for the debug log. Variables 1, 2, 3, 5, 6, 7, 8, 14,
     * 15, 16 and 17 are set the same way on every call apart from the stored names. Variables 4
     * and 9 to 13 depend on the branch.
     */
    private void setVirtualPageCustomVars(Screen screen) {
        StringBuilder sb = new StringBuilder();
        screen.CustomVars().add(ParameterNumber.PARAM_MEDIA_TYPE, "aud",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_MEDIA_TYPE + ": aud");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_PLATFORM, "app",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_PLATFORM + ": app");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_APP_NAME, appName,
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_APP_NAME + ": " + appName);
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_BRN_ID, "",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_BRN_ID + ": ");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_MEDIA_PLAYER, mediaPlayerName,
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_MEDIA_PLAYER + ": " + mediaPlayerName);
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_PLAYER_VERSION, mediaPlayerVersion,
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_PLAYER_VERSION + ": " + mediaPlayerVersion);
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_LEVEL_2, "Radio",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_LEVEL_2 + ": Radio");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_PARENT_URL, "",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_PARENT_URL + ": ");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_EPISODE_NUMBER, "",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_EPISODE_NUMBER + ": ");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_SERIES_NUMBER, "",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_SERIES_NUMBER + ": ");
        sb.append(", ");
        screen.CustomVars().add(ParameterNumber.PARAM_RADIO, "1",
                CustomVar.CustomVarType.Screen);
        sb.append(ParameterNumber.PARAM_RADIO + ": 1");
        sb.append(", ");

        // On-demand branch: content id and episode name come straight from onDemand, even when
        // null. Genre and playlist name are empty here.
        if (onDemand != null) {
            screen.CustomVars().add(ParameterNumber.PARAM_CONTENT_ID, onDemand.contentId,
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_CONTENT_ID + ": " + onDemand.contentId);
            sb.append(", ");

            screen.CustomVars().add(ParameterNumber.PARAM_CHAPTER_1, DEFAULT_CHAPTER_1,
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_CHAPTER_1 + ": " + DEFAULT_CHAPTER_1);
            sb.append(", ");

            // The current station's name wins over onDemand.channel. With neither, variable 10 is
            // not added at all.
            if (app.currentStation != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_CHANNEL, app.currentStation.getValue("name"),
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_CHANNEL + ": " + app.currentStation.getValue("name"));
                sb.append(", ");
            } else if (onDemand.channel != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_CHANNEL, onDemand.channel,
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_CHANNEL + ": " + onDemand.channel);
                sb.append(", ");
            }

            screen.CustomVars().add(ParameterNumber.PARAM_GENRE, "",
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_GENRE + ": ");
            sb.append(", ");

            screen.CustomVars().add(ParameterNumber.PARAM_PLAYLIST_PROG_NAME, "",
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_PLAYLIST_PROG_NAME + ": ");
            sb.append(", ");

            screen.CustomVars().add(ParameterNumber.PARAM_EPISODE_NAME, onDemand.title,
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_EPISODE_NAME + ": " + onDemand.title);
            sb.append(", ");
        } else {
            // Live branch: content id is the placeholder, and the schedule item supplies genre,
            // programme name and episode name (from description), each falling back to an empty
            // string.
            screen.CustomVars().add(ParameterNumber.PARAM_CONTENT_ID, DEFAULT_NO_CONTENT_ID,
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_CONTENT_ID + ": " + DEFAULT_NO_CONTENT_ID);
            sb.append(", ");

            screen.CustomVars().add(ParameterNumber.PARAM_CHAPTER_1, DEFAULT_CHAPTER_1,
                    CustomVar.CustomVarType.Screen);
            sb.append(ParameterNumber.PARAM_CHAPTER_1 + ": " + DEFAULT_CHAPTER_1);
            sb.append(", ");

            // In this branch, channel 10 is added only when a station is selected. There is no
            // other fallback.
            if (app.currentStation != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_CHANNEL, app.currentStation.getValue("name"),
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_CHANNEL + ": " + app.currentStation.getValue("name"));
                sb.append(", ");
            }

            if (currentScheduleItem != null && currentScheduleItem.genre != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_GENRE, currentScheduleItem.genre,
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_GENRE + ": " + currentScheduleItem.genre);
                sb.append(", ");
            } else {
                screen.CustomVars().add(ParameterNumber.PARAM_GENRE, "",
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_GENRE + ": ");
                sb.append(", ");
            }

            if (currentScheduleItem != null && currentScheduleItem.title != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_PLAYLIST_PROG_NAME, currentScheduleItem.title,
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_PLAYLIST_PROG_NAME + ": " + currentScheduleItem.title);
                sb.append(", ");
            } else {
                screen.CustomVars().add(ParameterNumber.PARAM_PLAYLIST_PROG_NAME, "",
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_PLAYLIST_PROG_NAME + ": ");
                sb.append(", ");
            }

            if (currentScheduleItem != null && currentScheduleItem.description != null) {
                screen.CustomVars().add(ParameterNumber.PARAM_EPISODE_NAME, currentScheduleItem.description,
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_EPISODE_NAME + ": " + currentScheduleItem.description);
            } else {
                screen.CustomVars().add(ParameterNumber.PARAM_EPISODE_NAME, "",
                        CustomVar.CustomVarType.Screen);
                sb.append(ParameterNumber.PARAM_EPISODE_NAME + ": ");
            }

            Log.d(TAG, "ATI virtualPageCustomVars: " + sb.toString());
        }
    }

    /**
     * Maps application audio events onto tag calls. LIVE events drive the live flags, and every
     * other type is treated as on-demand.
     */
    @Override
    public void audioEventReceived(AudioEvent ae) {
        // Example live sequence: BUFFERING sets the buffering flag, and PLAYING tags play once and
        // clears it. A later BUFFERING followed by ERROR is ignored, and PLAYING again sends
        // nothing because liveAudioPlaying is true. STOPPED then tags stop and clears
        // liveAudioPlaying.
        if (ae.type == AudioEvent.AudioType.LIVE) {
            switch (ae.state) {
                case BUFFERING:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    liveAudioBuffering = true;
                    break;
                case PLAYING:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    // The play tag fires only on the transition into playing, so repeated PLAYING
                    // events do not restart the live session.
                    if (!liveAudioPlaying) tagLiveAudioPlay(app.currentStation.getValue("name"));
                    liveAudioPlaying = true;
                    liveAudioBuffering = false;
                    break;
                case IDLE:
                case STOPPED:
                case ERROR:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    // An idle or error that arrives while buffering is ignored, so a rebuffer does
                    // not end the live session. The session ends on a stop, or on such an event
                    // after PLAYING has cleared the buffering flag.
                    if (!liveAudioBuffering || ae.state == PlayerState.STOPPED) {
                        if (liveAudioPlaying)  tagLiveAudioStop();
                        liveAudioPlaying = false;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Example on-demand sequence: PLAYING tags play, PAUSED tags pause, PLAYING tags
            // resume and STOPPED tags stop. PAUSED leaves onDemandAudioPlaying true, so a stop
            // during a pause is still reported.
            switch (ae.state) {
                case BUFFERING:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    break;
                case PLAYING:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    // Resume takes priority over play, and a PLAYING event for an item that is
                    // already playing and not paused produces no hit.
                    if (onDemandAudioPaused) tagAudioResume();
                    else if (!onDemandAudioPlaying) tagAudioPlay(onDemand.title);
                    onDemandAudioPlaying = true;
                    onDemandAudioPaused = false;
                    break;
                case PAUSED:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    // Pause is sent on every PAUSED event, without checking whether playback had
                    // started.
                    onDemandAudioPaused = true;
                    tagAudioPause();
                    break;
                case IDLE:
                case STOPPED:
                case ERROR:
                    Log.d(TAG, "ATI audioEventReceived(" + ae.type.name() + ", " + ae.state.name() + ")");
                    // Both flags reset, so the next PLAYING starts a fresh play hit rather than a
                    // resume.
                    if (onDemandAudioPlaying) tagAudioStop();
                    onDemandAudioPlaying = false;
                    onDemandAudioPaused = false;
                    break;
                default:
                    break;
            }
        }
    }
}
