/*
 * Provides the base for sheets that show a list of items as a grid of icon and label cells.
 * Subclasses supply the items. bindContent builds one cell per item in order and wires enabled
 * cells to report their ID through the shared GridCallback field. All grid sheets use the same
 * base layout.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.utils.ThemeHelper;

import java.util.List;

public abstract class GridSheet extends ResponsiveSheet {
    /**
     * May stay null; the click handler checks it before use, so taps then only dismiss.
     */
    protected GridCallback callback;

    /**
     * The column count comes from resources. Disabled items are greyed out and get no listener.
     * Enabled items report their ID to callback, if one is set, and call dismissAllowingStateLoss()
     * when isVisible() is true, with or without a callback.
     */
    private void populateGrid(final Dialog dialog) {
        GridLayout gridView = dialog.findViewById(R.id.grid_bottom_sheet_options);
        // A resource integer, so the column count can differ by configuration.
        final int numberOfColumns = getResources().getInteger(R.integer.default_grid_item_columns);
        gridView.setColumnCount(numberOfColumns);

        for (final SheetItem item : getItems()) {
            // Inflated without a parent; the GridLayout supplies layout params on addView.
            View itemView = View.inflate(getContext(), R.layout.sheet_grid_item, null);

            TextView itemText = itemView.findViewById(R.id.text_grid_item);
            ImageView itemImage = itemView.findViewById(R.id.image_grid_item);

            itemText.setText(item.getTitle());
            itemImage.setImageResource(item.getIconRes());
            itemView.setEnabled(item.isEnabled());
            itemView.setClickable(item.isEnabled());

            if (item.isEnabled()) {
                itemView.setOnClickListener((view) -> {
                    if (callback != null) {
                        callback.onItemSelected(item.getId());
                    }

                    // Checks the SheetItem's own isVisible(), not the sheet's. An item reporting
                    // false leaves the sheet open after the callback.
                    if (item.isVisible()) {
                        dismissAllowingStateLoss();
                    }
                });
            } else {
                int color;

                // Light themes get the lighter grey and dark themes the darker one.
                if (ThemeHelper.isLightTheme()) {
                    color = ContextCompat.getColor(DNApplication.getAppContext(), R.color.md_grey_400);
                } else {
                    color = ContextCompat.getColor(DNApplication.getAppContext(), R.color.md_grey_600);
                }

                itemText.setTextColor(color);
                // mutate() keeps the tint off other drawables that share the same resource state.
                itemImage.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            gridView.addView(itemView);
        }
    }

    //region GridCallback
    public interface GridCallback extends BaseSheet.SheetCallback {
        void onItemSelected(int actionId);
    }
    //endregion

    @Override
    public void bindContent(Dialog dialog) {
        populateGrid(dialog);
    }

    protected abstract List<SheetItem> getItems();

    @Override
    public int getLayoutResId() {
        return R.layout.sheet_grid_base;
    }
}
