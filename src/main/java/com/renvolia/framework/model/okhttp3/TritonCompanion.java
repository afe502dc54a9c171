package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

/**
 * A companion banner of a Triton advert: its size, resource type and data, click-through URL and
 * tracking URLs.
 */
public class TritonCompanion {

    public enum Type {
        STATIC_RESOURCE, HTML_RESOURCE, IFRAME_RESOURCE
    }

    /**
     * Width and height are kept as the strings the document gives.
     */
    private String width;
    private String height;
    private Type type;
    /**
     * Read according to type.
     */
    private String data;
    private String clickThroughUrl;
    private ArrayList<String> trackingEvents = new ArrayList<>();

    public TritonCompanion(String width, String height) {
        this.width = width;
        this.height = height;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public void addTrackingEvent(String url) {
        trackingEvents.add(url);
    }
}
