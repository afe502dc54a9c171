/*
 * Holds one programme read from the attributes of an EPG feed element, on top of what
 * PlayoutFeedItem reads.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * A programme from the EPG feed.
 */
public class EPGItem extends PlayoutFeedItem {

    public String description;
    public String imageUrl;

    public EPGItem() {
        super();
    }

    public EPGItem(int newID) {
        super(newID);
    }

    @Override
    public void populate(Element feedElement) {
        super.populate(feedElement);
        // name is set after super.populate, so this attribute is the value that stays. A missing
        // attribute gives an empty string.
        name = feedElement.getAttribute("name");
        description = feedElement.getAttribute("description");
        imageUrl = feedElement.getAttribute("imageUrl");
    }
}
