package com.renvolia.framework.utils;

/**
 * The framework's logger: one-argument calls onto android.util.Log under a single tag.
 */
public class Log {

    private static final String TAG = "AimFramework";

    public static void d(String message) {
        // String.valueOf logs a null message as the text "null" under the shared tag.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
