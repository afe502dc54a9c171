/*
 * Stand-in for the ad SDK's SDKLogger: the SDK's log, onto android.util.Log under each class's name.
 */
package com.garvevo.mobilesdk.publisher.log;

import android.util.Log;

public class SDKLogger {

    private final String tag;

    private SDKLogger(String tag) {
        this.tag = tag;
    }

    public static SDKLogger getInstance(Class<?> c) {
        return new SDKLogger(c.getSimpleName());
    }

    public void d(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void w(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void e(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void e(String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
