/*
 * Static helpers for network state, package version info, device identifiers, stream-type
 * detection and null-or-empty checks. Network and version lookups go through private helpers that
 * return null on failure. Callers therefore get false, null or 0 rather than an exception.
 */
package com.renvolia.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Collection;

/**
 * Static helpers shared by the framework.
 */
public class Utils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // False with no active network or when that network isn't connected.
        return info != null && info.isConnected();
    }

    /**
     * True on a connected Wi-Fi or Ethernet network, where the high quality stream is chosen.
     */
    public static boolean isNetworkWiFiOrLan(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A connected mobile network gives false.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean safeStringCompare(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String getVersionName(Context context, Class c) {
        PackageInfo info = packageInfo(context, c);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context, Class c) {
        PackageInfo info = packageInfo(context, c);
        // Returns 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context, Class c) {
        try {
            // The Class argument only names the caller in the error log; the lookup always targets
            // the context's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(c.getName() + " can't read the package info: " + e.getMessage());
            return null;
        }
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * An HLS stream by its MIME type (x-mpegurl, vnd.apple.mpegurl) or by an .m3u8 URL.
     */
    public static boolean isHLS(String mimeType, String url) {
        if (mimeType != null) {
            String type = mimeType.toLowerCase();
            // The MIME type is checked first, ignoring case; a type that doesn't match still falls
            // through to the URL test.
            if (type.contains("x-mpegurl") || type.contains("vnd.apple.mpegurl")) return true;
        }
        return url != null && url.toLowerCase().split("\\?")[0].endsWith(".m3u8");
    }

    public static boolean isDASHMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().contains("dash+xml");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
