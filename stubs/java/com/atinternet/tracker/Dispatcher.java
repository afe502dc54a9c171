/*
 * Stand-in for the ATInternet tracker SDK's Dispatcher: writes each dispatched object to the log and contacts no server.
 */
package com.atinternet.tracker;

import android.util.Log;

class Dispatcher {

    static final String TAG = "ATInternet";

    void dispatch(BusinessObject... objects) {
        for (BusinessObject object : objects) {
            Log.d(TAG, "dispatch " + object);
        }
    }
}
