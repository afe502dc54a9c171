/*
 * Loads a JSON settings document by trying the remote url first, then the cache, then a bundled
 * resource. It keeps the parsed object for key lookups. parseDecryptedData reads its stream into
 * text and parses it as a JSON object. Each entry of that object's "pinningConfig" array becomes a
 * PinningConfigItem built with the server offset. getValue and getPinningConfigs read this state
 * after a load.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedSettingsFeed extends EncryptedFeed {
    private final static String TAG = "SharedSettingsFeed";

    private JSONObject sharedSettings;
    private ArrayList<PinningConfigItem> pinningConfigs = new ArrayList<>();

    public boolean load(Context context, String fileName, int resId, boolean remote) {
        Log.d(TAG, "load (" + fileName + ")");
        this.context = context;

        // Set feed properties
        setUpdateInterval(-1);
        setMaxLoadErrors(0);    // Try once

        // Set cache
        setCache(context, true);

        // Set url (if any)
        setUrl(fileName);

        // Only a successful remote load sets this, so a cache or resource load still returns false
        // and callers can tell fresh data from a fallback.
        boolean success = false;

        // Try and load from supplied url
        if (remote && fileName != null && load()) {
            success = true;
        } else {

            // This is also reached when remote is false or fileName is null, so it logs even when
            // no remote request was made.
            Log.e(TAG, "Failed to load remote file");

            // Try and load from cache
            if (!loadFromCache()) {
                Log.e(TAG, "Failed to load cached file");

                // Lastly, load from local resource
                loadFromResourceSingleThread(context, resId);
            }
        }

        return success;
    }

    @Override
    public void parseDecryptedData(InputStream inputStream) {
        String jsonString = getTextFromStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        if (jsonString != null) {
            try {
                sharedSettings = new JSONObject(jsonString);
                // getJSONArray throws when the key is absent, and the catch below swallows it.
                // sharedSettings is already assigned by then, so getValue still works without
                // pinning entries. Items added before a malformed entry are kept.
                JSONArray pinningConfigsJSON = sharedSettings.getJSONArray("pinningConfig");
                if (pinningConfigsJSON != null) {
                    for (int i = 0; i < pinningConfigsJSON.length(); i++) {
                        pinningConfigs.add(new PinningConfigItem(pinningConfigsJSON.getJSONObject(i), getHttpServerOffset()));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    // Get a value from a JSONObject with the supplied key
    public String getValue(String key) {
        if (sharedSettings != null) {
            try {
                // getString turns non-string values into text and throws for a missing key, which
                // becomes null here.
                return sharedSettings.getString(key);
            } catch (JSONException jsone) {
                return null;
            }
        }
        return null;
    }

    public ArrayList<PinningConfigItem> getPinningConfigs() {
        // Returns the internal list itself, not a copy.
        return pinningConfigs;
    }
}
