/*
 * Stand-in for the ad SDK's VastResponse: a VAST document as the ad server sent it.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

public class VastResponse {

    private final String url;
    private final String document;

    public VastResponse(String url, String document) {
        this.url = url;
        this.document = document;
    }

    public String getUrl() {
        return url;
    }

    public String getDocument() {
        return document;
    }
}
