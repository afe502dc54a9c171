/*
 * Stand-in for the Cast companion library's BaseCastConsumer: hears the cast connection change.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public interface BaseCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastAvailabilityChanged(boolean castPresent);

    void onFailed(int resourceId, int statusCode);
}
