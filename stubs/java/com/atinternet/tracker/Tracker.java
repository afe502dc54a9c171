/*
 * Stand-in for the ATInternet tracker SDK's Tracker: holds the business objects to send and their dispatcher, which only logs.
 */
package com.atinternet.tracker;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final LinkedHashMap<String, BusinessObject> businessObjects = new LinkedHashMap<>();
    private final Dispatcher dispatcher = new Dispatcher();
    private final MediaPlayers players = new MediaPlayers(this);
    private final Screens screens = new Screens(this);

    Tracker() {
    }

    LinkedHashMap<String, BusinessObject> getBusinessObjects() {
        return businessObjects;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    public MediaPlayers Players() {
        return players;
    }

    public Screens Screens() {
        return screens;
    }

    /**
     * Only logs the parameter. The ATInternet tracker keeps it and adds it to the hits it sends.
     */
    public Tracker setParam(String key, String value, ParamOption option) {
        Log.d(Dispatcher.TAG, "setParam " + key + "=" + value + (option.isPersistent() ? " (persistent)" : ""));
        return this;
    }

    public void setConfig(Map<String, Object> config, SetConfigCallback callback) {
        Log.d(Dispatcher.TAG, "setConfig " + config);
        callback.setConfigEnd();
    }
}
