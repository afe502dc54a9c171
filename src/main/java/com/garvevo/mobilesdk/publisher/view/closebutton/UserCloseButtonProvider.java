/*
 * Hands out a caller-supplied Button as the close button, refusing any button whose hash code an
 * earlier instance already registered, and detaching the button from its current parent each time
 * it is requested.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashSet;

public class UserCloseButtonProvider extends CloseButtonProvider {
    /**
     * Static, so the check spans every instance in the process; nothing here ever removes an
     * entry.
     */
    private static HashSet<Integer> closeButtonHashcodes = new HashSet<>();
    private Button userCloseButton;

    public UserCloseButtonProvider(Button userCloseButton) {
        if (closeButtonHashcodes.contains(userCloseButton.hashCode())) {
            throw new IllegalArgumentException("You can not use the same close button in multiple configurations.");
        }
        closeButtonHashcodes.add(userCloseButton.hashCode());
        this.userCloseButton = userCloseButton;
    }

    @Override
    public Button getCloseButton(Context context) {
        // A view can have only one parent, so it must be detached before the caller attaches it
        // again.
        removeFromPreviousParent();
        return userCloseButton;
    }

    private void removeFromPreviousParent() {
        if (userCloseButton.getParent() != null) {
            ((ViewGroup) userCloseButton.getParent()).removeView(userCloseButton);
        }
    }
}
