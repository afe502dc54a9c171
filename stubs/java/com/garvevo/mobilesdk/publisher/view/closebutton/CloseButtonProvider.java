/*
 * Stand-in for the ad SDK's CloseButtonProvider: supplies the close button of an expanded ad.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;

public abstract class CloseButtonProvider {

    public abstract Button getCloseButton(Context context);
}
