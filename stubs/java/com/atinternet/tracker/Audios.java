/*
 * Stand-in for the ATInternet tracker SDK's Audios: a player's on-demand audios.
 */
package com.atinternet.tracker;

import java.util.ArrayList;

public class Audios extends Helper {

    private final ArrayList<Audio> list = new ArrayList<>();

    Audios(Tracker tracker) {
        super(tracker);
    }

    public Audio add(String name, int duration) {
        Audio audio = new Audio(tracker, name, duration);
        list.add(audio);
        return audio;
    }

    public void removeAll() {
        list.clear();
    }
}
