package com.jalbevio.dnotes.model;

import com.mikepenz.materialdrawer.holder.StringHolder;

/**
 * Holds an integer id next to an item of type StringHolder, both stored as given.
 */
public class NavItem {
    private int itemId;
    private StringHolder item;

    public NavItem(int itemId, StringHolder item) {
        this.itemId = itemId;
        this.item = item;
    }

    public int getItemId() {
        return itemId;
    }

    public StringHolder getItem() {
        return item;
    }
}
