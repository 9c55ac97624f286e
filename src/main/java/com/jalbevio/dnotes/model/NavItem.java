package com.jalbevio.dnotes.model;

import com.mikepenz.materialdrawer.a.e;

/**
 * Holds an integer id next to an item of type e, both stored as given.
 */
public class NavItem {
    private int itemId;
    private e item;

    public NavItem(int itemId, e item) {
        this.itemId = itemId;
        this.item = item;
    }

    public int getItemId() {
        return itemId;
    }

    public e getItem() {
        return item;
    }
}
