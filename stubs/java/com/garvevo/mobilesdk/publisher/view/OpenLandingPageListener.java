/*
 * Stand-in for the ad SDK's OpenLandingPageListener: may take over opening an ad's landing page.
 */
package com.garvevo.mobilesdk.publisher.view;

public interface OpenLandingPageListener {

    interface NonModalLandingPageHandlerCallback {
    }

    boolean shouldInterceptLandingPageOpening(String url, NonModalLandingPageHandlerCallback callback);
}
