/*
 * Tints the icons of a menu's top-level items with one color, leaving items without an icon
 * untouched.
 */
package com.jalbevio.dnotes.utils;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

public class MenuTinter {
    private static void tintMenuItem(int color, MenuItem item) {
        Drawable d = item.getIcon();
        if (d != null) {
            Drawable wrappedDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(d);
            // mutate() gives the icon its own state, so the tint does not spread to other uses of
            // the same drawable resource.
            d.mutate();
            android.support.v4.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, color);
            item.setIcon(wrappedDrawable);
        }
    }

    public static void tintMenu(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItem(color, menu.getItem(i));
        }
    }
}
