/*
 * Stand-in for the support library's MediaRouteButton: tapping it connects to the stand-in Cast
 * device (the first route its selector finds), or disconnects when casting.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

public class MediaRouteButton extends Button {

    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /**
     * Tapping selects the first matching route or the default route directly, unlike the support
     * library, which opens a route chooser or controller dialog.
     */
    @Override
    public boolean performClick() {
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (router.getSelectedRoute() != router.getDefaultRoute()) {
            router.selectRoute(router.getDefaultRoute());
            setText("Cast");
        } else if (selector != null) {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.matchesSelector(selector)) {
                    router.selectRoute(route);
                    setText("Casting");
                    break;
                }
            }
        }
        return super.performClick();
    }
}
