/*
 * Stand-in for the ATInternet tracker SDK's ATInternet: hands out the default Tracker; nothing is sent to a server.
 */
package com.atinternet.tracker;

public class ATInternet {

    private static final ATInternet instance = new ATInternet();
    private final Tracker defaultTracker = new Tracker();

    public static ATInternet getInstance() {
        return instance;
    }

    public Tracker getDefaultTracker() {
        return defaultTracker;
    }
}
