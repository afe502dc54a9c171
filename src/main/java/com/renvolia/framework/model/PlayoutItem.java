/*
 * Holds one track read from the attributes of a playout feed element, after PlayoutFeedItem has
 * done its own reading.
 */
package com.renvolia.framework.model;

import org.w3c.dom.Element;

/**
 * A track from the playout feed: its title is the item's name.
 */
public class PlayoutItem extends PlayoutFeedItem {

    public String type;
    public String artist;
    public String album;
    public String imageUrl;
    public String buyUrl1;

    public PlayoutItem() {
        super();
    }

    public PlayoutItem(int newID) {
        super(newID);
    }

    @Override
    public void populate(Element feedElement) {
        super.populate(feedElement);
        // The title attribute goes into the inherited name field after super.populate, so it wins
        // over anything set there. A missing attribute gives an empty string, not null.
        name = feedElement.getAttribute("title");
        type = feedElement.getAttribute("type");
        artist = feedElement.getAttribute("artist");
        album = feedElement.getAttribute("album");
        imageUrl = feedElement.getAttribute("imageUrl");
        buyUrl1 = feedElement.getAttribute("buyUrl1");
    }
}
