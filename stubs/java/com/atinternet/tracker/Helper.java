/*
 * Stand-in for the ATInternet tracker SDK's Helper: the base of the collections that work on a tracker.
 */
package com.atinternet.tracker;

public class Helper {

    protected Tracker tracker;

    Helper(Tracker tracker) {
        this.tracker = tracker;
    }
}
