/*
 * Stand-in for the ATInternet tracker SDK's LiveAudio: a live audio stream.
 */
package com.atinternet.tracker;

public class LiveAudio extends RichMedia {

    LiveAudio(Tracker tracker, String name) {
        super(tracker, name);
    }
}
