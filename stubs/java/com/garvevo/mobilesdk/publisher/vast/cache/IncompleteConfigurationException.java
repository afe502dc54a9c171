/*
 * Stand-in for the ad SDK's IncompleteConfigurationException: the manifest lacks what video caching needs.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.ErrorCause;

public class IncompleteConfigurationException extends Exception {

    private final ErrorCause errorCause;

    public IncompleteConfigurationException(ErrorCause errorCause, String message) {
        super(message);
        this.errorCause = errorCause;
    }

    public ErrorCause getErrorCause() {
        return errorCause;
    }
}
