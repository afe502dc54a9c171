/*
 * Reads the whole response body as text, parses it as one JSON object and passes it to
 * parseData(JSONObject), which does nothing here.
 */
package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed whose body is a JSON object, handed to parseData(JSONObject).
 */
public class JSONFeed extends Feed {

    @Override
    public void parseData(InputStream inputStream) {
        String text = getTextFromStream(inputStream);
        try {
            parseData(new JSONObject(text));
        } catch (JSONException e) {
            // Malformed JSON is only logged, together with the feed URL, and the JSONObject
            // overload is not called.
            Log.e("JSONException: " + e.getMessage() + " (" + url + ")");
        }
    }

    public void parseData(JSONObject data) {
    }
}
