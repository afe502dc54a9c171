/*
 * Stand-in for the ad SDK's BannerResizeType: a banner grows inline, in its layout, or as an overlay above it.
 */
package com.garvevo.mobilesdk.publisher.view;

public enum BannerResizeType {
    INLINE, OVERLAY
}
