/*
 * Stand-in for the ad SDK's JavaScriptLibrary: the scripts sent into a rich media banner.
 */
package com.garvevo.mobilesdk.publisher.bridge.js;

import org.json.JSONObject;

public class JavaScriptLibrary {

    public static String getFireErrorEventJS(String message, String action) {
        return "mraid.fireErrorEvent(" + JSONObject.quote(message) + ", " + JSONObject.quote(action) + ");";
    }
}
