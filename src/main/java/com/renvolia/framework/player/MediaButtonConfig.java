package com.renvolia.framework.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a player notification shows, in order.
 */
public class MediaButtonConfig {

    private final List<MediaButtonItem> buttons;

    public MediaButtonConfig(List<MediaButtonItem> buttons) {
        // A copy: later changes to the caller's list do not reach these buttons.
        this.buttons = new ArrayList<>(buttons);
    }

    public List<MediaButtonItem> getButtons() {
        return buttons;
    }
}
