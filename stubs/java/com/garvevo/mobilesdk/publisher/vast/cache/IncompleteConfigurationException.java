/*
 * Stand-in for the ad SDK's IncompleteConfigurationException: the manifest lacks what video caching needs.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.ErrorCause;

public class IncompleteConfigurationException extends Exception {

    public IncompleteConfigurationException(ErrorCause errorCause, String message) {
        super(message);
    }
}
