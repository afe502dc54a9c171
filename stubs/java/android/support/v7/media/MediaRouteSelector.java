/*
 * Stand-in for the support library's MediaRouteSelector: the route categories an app looks for.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static class Builder {

        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // A null category is stored here, unlike the support library, which throws
            // IllegalArgumentException.
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
