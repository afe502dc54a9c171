/*
 * Stand-in for the ATInternet tracker SDK's CustomObjects: the custom objects of a screen.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.Map;

public class CustomObjects {

    private final ArrayList<Map<String, String>> objects = new ArrayList<>();

    public void add(Map<String, String> object) {
        objects.add(object);
    }

    @Override
    public String toString() {
        return objects.toString();
    }
}
