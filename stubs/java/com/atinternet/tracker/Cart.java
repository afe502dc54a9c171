/*
 * Stand-in for the ATInternet tracker SDK's Cart: a shopping cart: a list of products on a tracker.
 */
package com.atinternet.tracker;

import java.util.ArrayList;

public class Cart {

    private final Tracker tracker;
    private final ArrayList<Product> products = new ArrayList<>();

    Cart(Tracker tracker) {
        this.tracker = tracker;
    }

    Tracker getTracker() {
        return tracker;
    }

    ArrayList<Product> getProductsList() {
        return products;
    }
}
