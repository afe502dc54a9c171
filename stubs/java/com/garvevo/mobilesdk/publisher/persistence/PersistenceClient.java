/*
 * Stand-in for the ad SDK's PersistenceClient: the SDK's flags, kept in shared preferences.
 */
package com.garvevo.mobilesdk.publisher.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistenceClient {

    private static FlagRepository flagRepository;

    public static synchronized void connect(Context context) {
        flagRepository = new FlagRepository(context.getApplicationContext().getSharedPreferences("GarvevoFlags", Context.MODE_PRIVATE));
    }

    public static synchronized FlagRepository getFlagRepository() {
        return flagRepository;
    }

    public static class FlagRepository {

        private static final String WIFI_ONLY = "cacheOnlyOnWifi";
        private static final String CACHING_ENABLED = "cachingEnabled";

        private final SharedPreferences preferences;

        FlagRepository(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void saveWifiOnlyFlag(boolean wifiOnly) {
            preferences.edit().putBoolean(WIFI_ONLY, wifiOnly).commit();
        }

        public boolean getCacheOnlyOnWifiFlag() {
            return preferences.getBoolean(WIFI_ONLY, false);
        }

        public void saveCachingEnabledFlag(boolean enabled) {
            preferences.edit().putBoolean(CACHING_ENABLED, enabled).commit();
        }

        public boolean getCachingEnabledFlag() {
            return preferences.getBoolean(CACHING_ENABLED, true);
        }
    }
}
