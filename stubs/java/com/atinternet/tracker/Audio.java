/*
 * Stand-in for the ATInternet tracker SDK's Audio: an on-demand audio and its duration in seconds.
 */
package com.atinternet.tracker;

public class Audio extends RichMedia {

    final int duration;

    Audio(Tracker tracker, String name, int duration) {
        super(tracker, name);
        this.duration = duration;
    }
}
