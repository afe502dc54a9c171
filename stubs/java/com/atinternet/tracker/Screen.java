/*
 * Stand-in for the ATInternet tracker SDK's Screen: a screen view, with its custom vars and objects, dispatched on sendView.
 */
package com.atinternet.tracker;

public class Screen extends BusinessObject {

    private final String name;
    private final String chapters;
    private int level2;
    private final CustomVars customVars = new CustomVars();
    private final CustomObjects customObjects = new CustomObjects();

    Screen(Tracker tracker, String name, String chapter1, String chapter2, String chapter3) {
        super(tracker);
        this.name = name;
        this.chapters = chapter1 + "::" + chapter2 + "::" + chapter3;
    }

    public Screen setLevel2(int level2) {
        this.level2 = level2;
        return this;
    }

    public CustomVars CustomVars() {
        return customVars;
    }

    public CustomObjects CustomObjects() {
        return customObjects;
    }

    public void sendView() {
        tracker.getDispatcher().dispatch(this);
    }

    @Override
    public String toString() {
        return "Screen " + name + " [" + chapters + "] level2=" + level2 + " " + customVars + " " + customObjects;
    }
}
