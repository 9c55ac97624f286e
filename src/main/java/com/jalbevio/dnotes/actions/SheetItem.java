/*
 * Holds one grid tile's id, title and icon resource, plus enabled and visible flags; only code in
 * this package can create items.
 */
package com.jalbevio.dnotes.actions;

public class SheetItem {
    private final int id;
    private final String title;
    private final int iconRes;
    private boolean enabled = true;
    /**
     * There is no setter, so every item reports itself visible.
     */
    private boolean visible = true;

    SheetItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public SheetItem setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    boolean isVisible() {
        return visible;
    }
}
