/*
 * Stand-in for the ad SDK's InlineResizer: grows the banner in place in its layout.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

class InlineResizer extends Resizable {

    InlineResizer(RichMediaView view) {
        super(view);
    }

    @Override
    BannerResizeType getResizeType() {
        return BannerResizeType.INLINE;
    }

    @Override
    float scale() {
        return 1f;
    }
}
