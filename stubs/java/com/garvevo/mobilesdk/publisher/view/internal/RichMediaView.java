/*
 * Stand-in for the ad SDK's RichMediaView: the web view a rich media banner runs in; asks the banner's callback before resizing.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.webkit.WebView;

import com.garvevo.mobilesdk.publisher.view.BannerResizeBehavior;
import com.garvevo.mobilesdk.publisher.view.BannerResizeProperties;
import com.garvevo.mobilesdk.publisher.view.GarvevoBannerViewCallback;

public class RichMediaView extends WebView {

    private final GarvevoBannerViewCallback callback;

    public RichMediaView(Context context, GarvevoBannerViewCallback callback) {
        super(context);
        this.callback = callback;
    }

    public BannerResizeBehavior notifyWillResize(BannerResizeProperties resizeProperties) {
        return callback == null ? null : callback.onAdWillResize(resizeProperties);
    }

    public void injectJavaScriptIntoWebView(String script) {
        evaluateJavascript(script, null);
    }
}
