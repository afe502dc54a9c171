/*
 * Robolectric tests of how Products adds, removes, clears and sends, depending on whether a
 * Tracker or a Cart backs it. Sending is observed through ATInternet-tagged log messages that
 * start with "dispatch".
 */
package com.atinternet.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Collects those dispatch messages in log order and ignores all other lines under the tag.
     */
    private static List<String> dispatched() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATInternet")) {
            if (item.msg.startsWith("dispatch")) messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void trackerProductsAreAddedRemovedAndSent() {
        Tracker tracker = new Tracker();
        Products products = new Products(tracker);
        products.add("ep-1", "Documentary", "History");
        products.add("ep-2");
        products.add(new Product(tracker).setProductId("ep-3"));
        Screen screen = tracker.Screens().add("Library", "docs");
        tracker.getBusinessObjects().put(screen.getId(), screen);
        // Three products plus the screen, because products and screens share the tracker's
        // business-object map.
        assertEquals(4, tracker.getBusinessObjects().size());

        products.remove("ep-2");
        // Removing an unknown id is expected to pass silently.
        products.remove("missing");
        products.sendViews();
        assertEquals(List.of("dispatch Product ep-1 Documentary::History", "dispatch Product ep-3"), dispatched());

        products.removeAll();
        // Only the screen is left, so removeAll is expected to clear products alone.
        assertEquals(1, tracker.getBusinessObjects().size());
        assertTrue(tracker.getBusinessObjects().containsValue(screen));
    }

    @Test
    public void cartProductsKeepDuplicatesAndAreNotSentWithTheTracker() {
        Tracker tracker = new Tracker();
        Cart cart = new Cart(tracker);
        Products products = new Products(cart);
        products.add("ep-1");
        products.add("ep-1", "Music");
        products.add("ep-2");
        // The cart keeps both ep-1 entries, and nothing reaches the tracker's map.
        assertEquals(3, cart.getProductsList().size());
        assertTrue(tracker.getBusinessObjects().isEmpty());

        products.remove("ep-1");
        assertEquals(2, cart.getProductsList().size());
        // A single matching entry is removed, leaving the other ep-1 at the front.
        assertEquals("ep-1", cart.getProductsList().get(0).getProductId());
        products.removeAll();
        assertTrue(cart.getProductsList().isEmpty());

        new Products(tracker).add("ep-3");
        // Even from the cart-backed list, sendViews is expected to send the tracker's products,
        // here ep-3.
        products.sendViews();
        assertEquals(List.of("dispatch Product ep-3"), dispatched());
    }
}
