/*
 * The contract a player notification meets. create and update take an id, a small icon, a large
 * image, a ticker and two lines of text, plus playing and paused flags. Overloads add a sub text
 * and whether to show the notification in the foreground. The player services also set the media
 * buttons and the on-demand mode, and they show or cancel the notification.
 */
package com.renvolia.framework.notification;

import android.graphics.Bitmap;

import com.renvolia.framework.player.MediaButtonConfig;

/**
 * A player notification: created, updated, shown and cancelled by the player services.
 */
public interface AimPlayerNotificationProtocol {

    void showNotification();

    void cancel(int id);

    void setOnDemand(boolean isOnDemand);

    void setMediaButtons(MediaButtonConfig mediaButtonConfig);

    void setTickerText(String tickerText);

    boolean isShowing();

    /**
     * The shorter overload leaves the foreground choice to the implementation.
     */
    void createNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            boolean isPlaying, boolean isPaused);

    void createNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            boolean isPlaying, boolean isPaused, boolean showAsForeground);

    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            boolean isPlaying, boolean isPaused);

    /**
     * The same data as the shorter overload, with a subText placed between the text lines and the
     * flags.
     */
    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            String subText, boolean isPlaying, boolean isPaused);

    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            boolean isPlaying, boolean isPaused, boolean showAsForeground);

    /**
     * The fullest form, with both the sub text and the foreground flag.
     */
    void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2,
                            String subText, boolean isPlaying, boolean isPaused, boolean showAsForeground);
}
