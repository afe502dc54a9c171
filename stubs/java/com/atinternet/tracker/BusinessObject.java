/*
 * Stand-in for the ATInternet tracker SDK's BusinessObject: a taggable object with an id unique in the process.
 */
package com.atinternet.tracker;

import java.util.concurrent.atomic.AtomicLong;

public class BusinessObject {

    private static final AtomicLong ids = new AtomicLong();

    protected final Tracker tracker;
    private final String id = String.valueOf(ids.incrementAndGet());

    BusinessObject(Tracker tracker) {
        this.tracker = tracker;
    }

    String getId() {
        return id;
    }
}
