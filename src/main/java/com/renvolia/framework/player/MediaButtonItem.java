package com.renvolia.framework.player;

/**
 * One notification button: its label, its service action (".action.STOP", ".action.PLAY", ...)
 * and its icon.
 */
public class MediaButtonItem {

    private final String name;
    private final String action;
    private final int imageResourceId;

    /**
     * imageResourceId is an Android resource id; name and action are kept as given.
     */
    public MediaButtonItem(String name, String action, int imageResourceId) {
        this.name = name;
        this.action = action;
        this.imageResourceId = imageResourceId;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
