/*
 * Stand-in for the ad SDK's model.internal.AdType: the kinds of rich media banner.
 */
package com.garvevo.mobilesdk.publisher.model.internal;

public enum AdType {
    GARVEVO_SIMPLE, ORMMA, MRAID
}
