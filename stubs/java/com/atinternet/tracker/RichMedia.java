/*
 * Stand-in for the ATInternet tracker SDK's RichMedia: an audio whose play, pause, resume and stop are written to the log.
 */
package com.atinternet.tracker;

import android.util.Log;
import android.util.SparseIntArray;

public class RichMedia extends BusinessObject {

    private final String name;
    private String mediaTheme1;
    private String mediaTheme2;
    private String mediaTheme3;

    RichMedia(Tracker tracker, String name) {
        super(tracker);
        this.name = name;
    }

    public String getMediaTheme1() {
        return mediaTheme1;
    }

    public RichMedia setMediaTheme1(String theme) {
        mediaTheme1 = theme;
        return this;
    }

    public String getMediaTheme2() {
        return mediaTheme2;
    }

    public RichMedia setMediaTheme2(String theme) {
        mediaTheme2 = theme;
        return this;
    }

    public String getMediaTheme3() {
        return mediaTheme3;
    }

    public RichMedia setMediaTheme3(String theme) {
        mediaTheme3 = theme;
        return this;
    }

    private void send(String action) {
        Log.d(Dispatcher.TAG, action + " " + getClass().getSimpleName() + " " + name + " [" + mediaTheme1 + ", " + mediaTheme2 + ", " + mediaTheme3 + "]");
    }

    /**
     * refreshIntervals is ignored here. The ATInternet tracker uses it to send refresh hits at
     * those intervals while the media plays.
     */
    public void sendPlay(SparseIntArray refreshIntervals) {
        send("play");
    }

    public void sendPause() {
        send("pause");
    }

    public void sendResume() {
        send("resume");
    }

    public void sendStop() {
        send("stop");
    }
}
