/*
 * Stand-in for the ad SDK's BannerResizeBehavior: how the app wants a banner resized; a null type keeps the proposed one.
 */
package com.garvevo.mobilesdk.publisher.view;

public class BannerResizeBehavior {

    private BannerResizeType resizeType;
    private long animationDuration;

    public BannerResizeBehavior(BannerResizeBehavior requested) {
        if (requested != null) {
            resizeType = requested.resizeType;
            animationDuration = requested.animationDuration;
        }
    }

    public BannerResizeType getResizeType() {
        return resizeType;
    }

    public void setResizeType(BannerResizeType resizeType) {
        this.resizeType = resizeType;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }
}
