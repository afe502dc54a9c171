/*
 * Stand-in for the ATInternet tracker SDK's Screens: the tracker's screens.
 */
package com.atinternet.tracker;

public class Screens extends Helper {

    Screens(Tracker tracker) {
        super(tracker);
    }

    public Screen add(String name, String chapter1) {
        return add(name, chapter1, null, null);
    }

    public Screen add(String name, String chapter1, String chapter2, String chapter3) {
        return new Screen(tracker, name, chapter1, chapter2, chapter3);
    }
}
