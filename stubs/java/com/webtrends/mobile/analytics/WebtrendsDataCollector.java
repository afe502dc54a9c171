/*
 * Stand-in for the Webtrends mobile SDK's data collector: writes each event to the log and
 * contacts no server.
 */
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

/**
 * A single shared instance logs events; only onScreenView checks anything, throwing on a null
 * eventPath, while onMediaEvent never throws.
 */
public final class WebtrendsDataCollector {

    private static final WebtrendsDataCollector instance = new WebtrendsDataCollector();

    public static WebtrendsDataCollector getInstance() {
        return instance;
    }

    public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                             String contentGroup) throws IllegalWebtrendsParameterValueException {
        check(eventPath);
        Log.d("Webtrends", "onScreenView " + eventPath + " " + eventDesc + " " + eventType + " " + customData + " " + contentGroup);
    }

    public void onMediaEvent(String eventPath, String mediaName, String mediaTitle, Map<String, String> customData,
                             String mediaAction, String mediaState, String mediaTimeCode, String mediaSource)
            throws IllegalWebtrendsParameterValueException {
        Log.d("Webtrends", "onMediaEvent " + eventPath + " " + mediaName + " " + mediaTitle + " " + customData + " "
                + mediaAction + " " + mediaState + " " + mediaTimeCode + " " + mediaSource);
    }

    private static void check(String eventPath) throws IllegalWebtrendsParameterValueException {
        if (eventPath == null) throw new IllegalWebtrendsParameterValueException("eventPath is null");
    }
}
