/*
 * Stand-in for the ad SDK's ErrorCause: why an ad or a configuration failed.
 */
package com.garvevo.mobilesdk.publisher;

public enum ErrorCause {
    INCOMPLETE_CONFIGURATION
}
