/*
 * Stand-in for the ad SDK's BannerResizeProperties: the resize a banner proposes: its type and size.
 */
package com.garvevo.mobilesdk.publisher.view;

public class BannerResizeProperties {

    private final BannerResizeType resizeType;
    private final int width;
    private final int height;

    public BannerResizeProperties(BannerResizeType resizeType, int width, int height) {
        this.resizeType = resizeType;
        this.width = width;
        this.height = height;
    }

    public BannerResizeType getResizeType() {
        return resizeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
