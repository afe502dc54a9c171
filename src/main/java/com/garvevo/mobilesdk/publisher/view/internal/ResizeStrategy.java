/*
 * Chooses and drives an inline or an overlay resizer for a rich media view. resize first picks a
 * resizer by ad type to compute a proposed position, then lets the view decide the final resize
 * type and animation, converts the properties when the type changes, keeps only the resizer for
 * the final type, and runs it. isResized records whether a resize is in effect, and closeResize
 * undoes it through whichever resizer is held. A failure undoes an earlier resize and fires a
 * JavaScript error event in the web view.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.bridge.js.JavaScriptLibrary;
import com.garvevo.mobilesdk.publisher.deviceinfo.DeviceInformationProvider;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;
import com.garvevo.mobilesdk.publisher.model.internal.ResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.BannerResizeType;

public class ResizeStrategy {
    private final static SDKLogger LOGGER = SDKLogger.getInstance(ResizeStrategy.class);
    private InlineResizer inlineResizer;
    private OverlayResizer overlayResizer;
    private RichMediaView richMediaView;
    private boolean isResized = false;

    public ResizeStrategy(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
    }

    /**
     * Overlay wins when both resizers exist; if neither exists the result is null, but the flag is
     * still cleared. The resizers themselves are kept.
     */
    public ViewGroup.LayoutParams closeResize() {
        ViewGroup.LayoutParams params = null;
        if (overlayResizer != null) {
            params = overlayResizer.closeResize();
        } else if (inlineResizer != null) {
            params = inlineResizer.closeResize();
        }
        isResized = false;
        return params;
    }

    /**
     * Checks inline first, the reverse of closeResize.
     */
    public Resizable getResizedView() {
        if (inlineResizer != null) return inlineResizer;
        if (overlayResizer != null) return overlayResizer;
        return null;
    }

    public void resize(AdType adType, ResizeProperties resizeProperties) {
        try {
            // For an unsupported ad type this stays null, so the later reads of it throw and the
            // call ends in the catch block.
            BannerResizeProperties resizePosition = null;
            switch (adType) {
                case GARVEVO_SIMPLE:
                    if (inlineResizer == null) {
                        inlineResizer = new InlineResizer(richMediaView);
                    }
                    inlineResizer.setResizeProperties(resizeProperties);
                    // Only the flag passed here differs between the ad types; its meaning lies in
                    // the resizer.
                    resizePosition = inlineResizer.getResizePosition(false);
                    break;
                case ORMMA:
                    if (inlineResizer == null) {
                        inlineResizer = new InlineResizer(richMediaView);
                    }
                    inlineResizer.setResizeProperties(resizeProperties);
                    resizePosition = inlineResizer.getResizePosition(true);
                    break;
                case MRAID:
                    // A new overlay resizer is made unless a resize is already in effect with one,
                    // so repeated MRAID resizes reuse the live overlay.
                    if (!isResized || overlayResizer == null) {
                        overlayResizer = new OverlayResizer(richMediaView);
                    }
                    overlayResizer.setResizeProperties(resizeProperties);
                    resizePosition = overlayResizer.getResizePosition(true);
                    break;
                default:
                    LOGGER.d("Resize is not supported for " + adType.name() + " types.");
            }
            // The view may override the proposed type; when it gives none, the proposed type is
            // kept.
            BannerResizeBehavior bannerResizeBehavior = new BannerResizeBehavior(richMediaView.notifyWillResize(resizePosition));
            if (bannerResizeBehavior.getResizeType() == null)
                bannerResizeBehavior.setResizeType(resizePosition.getResizeType());
            if (bannerResizeBehavior.getResizeType().equals(BannerResizeType.INLINE)) {
                if (inlineResizer == null) {
                    inlineResizer = new InlineResizer(richMediaView);
                }
                // Properties are converted from the proposed type to the final one before being
                // applied.
                resizeProperties = convertResizeProperties(resizePosition.getResizeType(), bannerResizeBehavior, resizeProperties);
                inlineResizer.setResizeProperties(resizeProperties);
                // Clearing the other resizer leaves at most one set after success, which
                // closeResize and getResizedView rely on.
                overlayResizer = null;
                inlineResizer.resize();
            } else {
                if (!isResized || overlayResizer == null) {
                    overlayResizer = new OverlayResizer(richMediaView);
                }
                resizeProperties = convertResizeProperties(resizePosition.getResizeType(), bannerResizeBehavior, resizeProperties);
                overlayResizer.setResizeProperties(resizeProperties);
                overlayResizer.getResizePosition(true);
                inlineResizer = null;
                overlayResizer.resize();
            }
            isResized = true;
        } catch (Exception e) {
            // isResized still holds its value from before this call, since it is set only after
            // success, so only an earlier resize is undone.
            if (isResized) {
                closeResize();
            }
            LOGGER.w("Failed to resize.", e);
            // The exception message reaches the ad's JavaScript as an error of the resize action.
            richMediaView.injectJavaScriptIntoWebView(JavaScriptLibrary.getFireErrorEventJS(e.getMessage(), "resize"));
        }
    }

    public boolean isBannerResized() {
        return isResized;
    }

    /**
     * Switching from inline to overlay divides sizes by screen density, and from overlay to inline
     * multiplies them. Example: width 600 at density 2.0 becomes 300 for overlay.
     */
    private ResizeProperties convertResizeProperties(BannerResizeType oldResizeType, BannerResizeBehavior bannerResizeBehavior, ResizeProperties resizeProperties) {
        BannerResizeType newResizeType = bannerResizeBehavior.getResizeType();
        long animationDuration = bannerResizeBehavior.getAnimationDuration();
        DeviceInformationProvider deviceInformationProvider = new DeviceInformationProvider(richMediaView.getContext());
        float screenDensity = deviceInformationProvider.getScreenDensity();
        if (oldResizeType.equals(BannerResizeType.INLINE) && newResizeType.equals(BannerResizeType.OVERLAY)) {
            ResizeProperties newResizeProperties = new ResizeProperties();
            newResizeProperties.setOffsetX(-99999);
            newResizeProperties.setOffsetY(-99999);
            // The cast truncates: 301 / 2.0 = 150.5 gives 150.
            newResizeProperties.setWidth((int) (resizeProperties.getWidth() / screenDensity));
            newResizeProperties.setHeight((int) (resizeProperties.getHeight() / screenDensity));
            newResizeProperties.setCustomClosePosition(ResizeProperties.ClosePosition.TOP_RIGHT);
            newResizeProperties.setAllowOffscrean(false);
            newResizeProperties.setAnimationDuration(animationDuration);
            return newResizeProperties;
        } else if (oldResizeType.equals(BannerResizeType.OVERLAY) && newResizeType.equals(BannerResizeType.INLINE)) {
            ResizeProperties newResizeProperties = new ResizeProperties();
            newResizeProperties.setWidth((int) (resizeProperties.getWidth() * screenDensity));
            newResizeProperties.setHeight((int) (resizeProperties.getHeight() * screenDensity));
            newResizeProperties.setCustomClosePosition(resizeProperties.getCustomClosePosition());
            newResizeProperties.setAnimationDuration(animationDuration);
            return newResizeProperties;
        } else {
            // With no type change the passed object is changed in place and returned, so the
            // caller's properties carry the new duration.
            resizeProperties.setAnimationDuration(animationDuration);
            return resizeProperties;
        }
    }
}
