/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent: writes what it is given to the log and
 * contacts no server.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    /**
     * Only logged. Flurry itself reports uncaught exceptions when this is true.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
        Log.d(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static void onStartSession(Context context) {
        Log.d(TAG, "onStartSession " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }

    public static void logEvent(String event) {
        Log.d(TAG, "logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + event + " " + parameters);
    }

    /**
     * Only logged. Flurry itself starts a timed event here, which endTimedEvent later closes.
     */
    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        Log.d(TAG, "logEvent " + event + " " + parameters + (timed ? " timed" : ""));
    }
}
