/*
 * Stand-in for the support library's MediaRouter with one stand-in Cast device: the phone's own
 * default route and one cast route, found by any cast selector. Selecting the cast route starts a
 * cast session; selecting the default route ends it. Callbacks run on the main looper.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;
    public static final int AVAILABILITY_FLAG_REQUIRE_MATCH = 2;

    private static final String CAST_CATEGORY_PREFIX = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Callback, MediaRouteSelector> callbacks = new ConcurrentHashMap<>();
    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, false);
    private final RouteInfo castRoute = new RouteInfo("stand-in-cast-device", "Stand-in Cast device", "Ready to cast", true);
    private volatile RouteInfo selectedRoute = defaultRoute;

    private MediaRouter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Any thread may call this here, unlike the support library, which throws when called off the
     * main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter(context);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        // Always the same two routes with no discovery, unlike the support library, whose list
        // follows its route providers.
        return Arrays.asList(defaultRoute, castRoute);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        callbacks.put(callback, selector);
        if (castRoute.matchesSelector(selector)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks.containsKey(callback)) callback.onRouteAdded(MediaRouter.this, castRoute);
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        return castRoute.matchesSelector(selector)
                || ((flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) == 0 && (flags & AVAILABILITY_FLAG_REQUIRE_MATCH) == 0);
    }

    public void selectRoute(final RouteInfo route) {
        final RouteInfo previous;
        synchronized (this) {
            previous = selectedRoute;
            if (previous == route) return;
            selectedRoute = route;
        }
        if (route == castRoute) {
            // The stub starts or ends the Cast session itself; the support library's selectRoute
            // only changes the selected route and notifies callbacks.
            CastContext.getSharedInstance(context).getSessionManager().startSession(castRoute.getName());
        } else {
            CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : callbacks.keySet()) {
                    callback.onRouteUnselected(MediaRouter.this, previous);
                    callback.onRouteSelected(MediaRouter.this, route);
                }
            }
        });
    }

    public static class RouteInfo {

        private final String id;
        private final String name;
        private final String description;
        private final boolean cast;

        RouteInfo(String id, String name, String description, boolean cast) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.cast = cast;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (!cast) return false;
            for (String category : selector.getControlCategories()) {
                if (category.startsWith(CAST_CATEGORY_PREFIX)) return true;
            }
            return false;
        }
    }

    public abstract static class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
