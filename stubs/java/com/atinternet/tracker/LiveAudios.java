/*
 * Stand-in for the ATInternet tracker SDK's LiveAudios: a player's live audios.
 */
package com.atinternet.tracker;

import java.util.ArrayList;

public class LiveAudios extends Helper {

    private final ArrayList<LiveAudio> list = new ArrayList<>();

    LiveAudios(Tracker tracker) {
        super(tracker);
    }

    public LiveAudio add(String name) {
        LiveAudio audio = new LiveAudio(tracker, name);
        list.add(audio);
        return audio;
    }

    public void removeAll() {
        list.clear();
    }
}
