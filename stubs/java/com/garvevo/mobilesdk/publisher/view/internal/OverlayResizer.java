/*
 * Stand-in for the ad SDK's OverlayResizer: grows the banner above the views beside it.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

class OverlayResizer extends Resizable {

    OverlayResizer(RichMediaView view) {
        super(view);
    }

    @Override
    BannerResizeType getResizeType() {
        return BannerResizeType.OVERLAY;
    }

    @Override
    float scale() {
        return view.getResources().getDisplayMetrics().density;
    }

    @Override
    void resize() {
        super.resize();
        view.bringToFront();
    }
}
