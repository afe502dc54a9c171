/*
 * Stand-in for the ad SDK's GarvevoBannerViewCallback: hears what a banner view does; the signal variants report as the plain ones.
 */
package com.garvevo.mobilesdk.publisher.view;

import com.garvevo.mobilesdk.publisher.ErrorCause;

public abstract class GarvevoBannerViewCallback implements OpenLandingPageListener {

    public abstract void onAdSuccess();

    public void onAdSuccessWithSignal(int... signals) {
        onAdSuccess();
    }

    public void onAdFailure(ErrorCause errorCause) {
    }

    public void onAdFailureWithSignal(ErrorCause errorCause, int... signals) {
        onAdFailure(errorCause);
    }

    public abstract BannerResizeBehavior onAdWillResize(BannerResizeProperties bannerResizeProperties);

    public abstract void onAdDidResize(BannerResizeProperties bannerResizeProperties);

    public abstract void onAdResume();

    public abstract void onAdSuspend();

    public abstract void onCustomMediation();

    public abstract void onAdLeave();
}
