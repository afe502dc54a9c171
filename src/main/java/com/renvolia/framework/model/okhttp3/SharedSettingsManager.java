package com.renvolia.framework.model.okhttp3;

import android.content.Context;

/**
 * Holds the app's shared settings, loaded through SharedSettingsFeed.
 */
public class SharedSettingsManager {

    private static final String CONFIG_USERNAME = "configUsername";
    private static final String CONFIG_PASSWORD = "configPassword";

    private static SharedSettingsManager instance;

    /**
     * Never null, so the getters work before the first load.
     */
    private SharedSettingsFeed feed = new SharedSettingsFeed();

    protected SharedSettingsManager() {
    }

    public static synchronized SharedSettingsManager getInstance() {
        if (instance == null) {
            instance = new SharedSettingsManager();
        }
        return instance;
    }

    /**
     * Loads remote first (when remote is set), then from the cache, then from the bundled
     * resource; returns true only for a remote load.
     */
    public boolean load(Context context, String url, int resId, boolean remote) {
        // Loaded into a fresh feed and swapped in only afterwards, so the getters read the old
        // settings until the load ends. The swap also happens on a false result, since a cache or
        // bundled load still gives settings.
        SharedSettingsFeed newFeed = new SharedSettingsFeed();
        boolean success = newFeed.load(context, url, resId, remote);
        feed = newFeed;
        return success;
    }

    /**
     * Null when the settings hold none.
     */
    public String getConfigUsername() {
        return feed.getValue(CONFIG_USERNAME);
    }

    public String getConfigPassword() {
        return feed.getValue(CONFIG_PASSWORD);
    }
}
