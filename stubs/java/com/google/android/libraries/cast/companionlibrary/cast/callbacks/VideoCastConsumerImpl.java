/*
 * Stand-in for the Cast companion library's VideoCastConsumerImpl: a consumer of connection and
 * remote media events whose methods do nothing until overridden.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl implements BaseCastConsumer {

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onDisconnectionReason(int reason) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }

    public void onMediaQueueOperationResult(int operationId, int statusCode) {
    }

    public void onMediaLoadResult(int statusCode) {
    }

    public void onDataMessageReceived(String message) {
    }
}
