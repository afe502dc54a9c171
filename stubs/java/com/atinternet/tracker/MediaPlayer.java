/*
 * Stand-in for the ATInternet tracker SDK's MediaPlayer: one media player with its live and on-demand audios.
 */
package com.atinternet.tracker;

public class MediaPlayer {

    private final LiveAudios liveAudios;
    private final Audios audios;

    MediaPlayer(Tracker tracker) {
        liveAudios = new LiveAudios(tracker);
        audios = new Audios(tracker);
    }

    public LiveAudios LiveAudios() {
        return liveAudios;
    }

    public Audios Audios() {
        return audios;
    }
}
