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

    private String width;
    private String height;
    private Type type;
    private String data;
    private String clickThroughUrl;
    private ArrayList<String> trackingEvents = new ArrayList<>();

    public TritonCompanion(String width, String height) {
        this.width = width;
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public ArrayList<String> getTrackingEvents() {
        return trackingEvents;
    }

    public void addTrackingEvent(String url) {
        trackingEvents.add(url);
    }
}
