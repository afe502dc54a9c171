/*
 * Stand-in for the ad SDK's Resizable: resizes a rich media view and restores it; the sizes of an inline resize are pixels, of an overlay density-independent pixels.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

public abstract class Resizable {

    protected final RichMediaView view;
    protected ResizeProperties resizeProperties;
    private ViewGroup.LayoutParams original;

    Resizable(RichMediaView view) {
        this.view = view;
    }

    abstract BannerResizeType getResizeType();

    abstract float scale();

    void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    BannerResizeProperties getResizePosition(boolean fromMraid) {
        return new BannerResizeProperties(getResizeType(), resizeProperties.getWidth(), resizeProperties.getHeight());
    }

    void resize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (original == null) original = new ViewGroup.LayoutParams(params);
        params.width = (int) (resizeProperties.getWidth() * scale());
        params.height = (int) (resizeProperties.getHeight() * scale());
        view.setLayoutParams(params);
    }

    ViewGroup.LayoutParams closeResize() {
        if (original == null) return null;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = original.width;
        params.height = original.height;
        view.setLayoutParams(params);
        original = null;
        return params;
    }
}
