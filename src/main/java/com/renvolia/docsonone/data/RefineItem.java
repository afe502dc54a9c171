package com.renvolia.docsonone.data;

/**
 * A theme, county or year that a search can be refined by.
 */
public class RefineItem {

    private String title;
    /**
     * A new item starts unselected, so it doesn't refine the search until setSelected(true).
     */
    private boolean selected = false;

    public RefineItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
