/*
 * Stand-in for the ATInternet tracker SDK's MediaPlayers: the tracker's media players.
 */
package com.atinternet.tracker;

public class MediaPlayers extends Helper {

    MediaPlayers(Tracker tracker) {
        super(tracker);
    }

    public MediaPlayer add() {
        return new MediaPlayer(tracker);
    }
}
