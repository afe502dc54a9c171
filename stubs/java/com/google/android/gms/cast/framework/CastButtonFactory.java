/*
 * Stand-in for the Cast SDK's CastButtonFactory: points a route button at the receiver's routes.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.CastMediaControlIntent;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        String applicationId = CastContext.getSharedInstance(context).getReceiverApplicationId();
        button.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId)).build());
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        // A missing item gives null here; the SDK's method throws IllegalArgumentException
        // instead.
        if (item != null) {
            MediaRouteButton button = new MediaRouteButton(context);
            setUpMediaRouteButton(context, button);
            item.setActionView(button);
        }
        return item;
    }
}
