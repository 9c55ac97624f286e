/*
 * Edits three note-list preferences: sort order, sort field and favorites on top. Each bind method
 * reads its stored value, keeps a snapshot and sets the control. On any dismissal except the
 * negative button, saveSettings compares the controls with the snapshots, writes only what changed
 * and calls onSortChanged once if anything did. initialize must run first, because it provides
 * prefs and the callback.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;

public class SortOptionsSheet extends ResponsiveSheet {
    private static final String TAG = "ai";

    /**
     * Snapshots taken at bind time; saveSettings compares the controls against these to decide
     * what to write.
     */
    private SortOrder sortOrder;
    private SortBy sortBy;
    private boolean showFavoritesOnTop;
    private SortCallback callback;
    private PrefsHelper prefs;
    private RadioGroup sortOrderGroup;
    private RadioGroup sortByGroup;
    private Switch favoritesSwitch;
    /**
     * Set only by the negative button; onDismiss reads it to skip saving.
     */
    private boolean cancelled = false;

    private void saveSettings() {
        // One flag for all three settings, so onSortChanged fires once even when all of them
        // change.
        boolean changed = false;

        if (sortOrder != getSelectedSortOrder()) {
            // These keys must match the ones read in the bind methods exactly, including
            // "setting_" here and "settings_" for the other two.
            prefs.putString("setting_sort_order", getSelectedSortOrder().name());
            changed = true;
        }

        if (sortBy != getSelectedSortBy()) {
            prefs.putString("settings_sort_by", getSelectedSortBy().name());
            changed = true;
        }

        if (showFavoritesOnTop != favoritesSwitch.isChecked()) {
            prefs.putBoolean("settings_show_favorite_notes_on_top", favoritesSwitch.isChecked());
            changed = true;
        }

        if (changed) {
            callback.onSortChanged();
        }
    }

    /**
     * Any ID other than the ascending button, including -1 when nothing is checked, counts as
     * DESC.
     */
    private SortOrder getSelectedSortOrder() {
        int checkedId = sortOrderGroup.getCheckedRadioButtonId();

        if (checkedId == R.id.button_ascending_sort_order) {
            return SortOrder.ASC;
        }

        return SortOrder.DESC;
    }

    /**
     * The color button and any unmatched ID, including -1, fall through to COLOR.
     */
    private SortBy getSelectedSortBy() {
        int checkedId = sortByGroup.getCheckedRadioButtonId();

        switch (checkedId) {
            case R.id.button_title_sort:
                return SortBy.TITLE;

            case R.id.button_edited_date_sort:
                return SortBy.EDITED_DATE;

            case R.id.button_created_date_sort:
                return SortBy.CREATED_DATE;

            case R.id.button_reminder_sort:
                return SortBy.REMINDER;

            case R.id.button_categories_sort:
                return SortBy.CATEGORY;
        }

        return SortBy.COLOR;
    }

    private void bindSortOrder(Dialog dialog) {
        sortOrderGroup = dialog.findViewById(R.id.radio_group_sort_order);

        try {
            // Missing keys default to DESC. A stored name that valueOf rejects, for example "asc"
            // because matching is case-sensitive, also ends up as DESC.
            sortOrder = SortOrder.valueOf(prefs.getString("setting_sort_order", SortOrder.DESC.name()));
        } catch (Exception e) {
            Logger.warning(TAG, "Exception parsing value of SortOrder from preferences");
            sortOrder = SortOrder.DESC;
        }

        switch (sortOrder) {
            case ASC:
                sortOrderGroup.check(R.id.button_ascending_sort_order);
                break;

            default:
                sortOrderGroup.check(R.id.button_descending_sort_order);
                break;
        }
    }

    private void bindSortBy(Dialog dialog) {
        sortByGroup = dialog.findViewById(R.id.radio_group_sort_by);

        try {
            // Missing keys default to EDITED_DATE, and names valueOf rejects fall back to the same
            // value.
            sortBy = SortBy.valueOf(prefs.getString("settings_sort_by", SortBy.EDITED_DATE.name()));
        } catch (Exception e) {
            Logger.warning(TAG, "Exception parsing value of SortBy from preferences");
            sortBy = SortBy.EDITED_DATE;
        }

        switch (sortBy) {
            case TITLE:
                sortByGroup.check(R.id.button_title_sort);
                break;

            case EDITED_DATE:
                sortByGroup.check(R.id.button_edited_date_sort);
                break;

            case CREATED_DATE:
                sortByGroup.check(R.id.button_created_date_sort);
                break;

            case REMINDER:
                sortByGroup.check(R.id.button_reminder_sort);
                break;

            case CATEGORY:
                sortByGroup.check(R.id.button_categories_sort);
                break;

            // COLOR is the only value left for the default branch.
            default:
                sortByGroup.check(R.id.button_color_sort);
        }
    }

    private void bindFavoritesSwitch(Dialog dialog) {
        favoritesSwitch = dialog.findViewById(R.id.switch_show_favorite_notes_on_top);
        // Favorites are shown on top unless the preference says otherwise.
        showFavoritesOnTop = prefs.getBoolean("settings_show_favorite_notes_on_top", true);
        favoritesSwitch.setChecked(showFavoritesOnTop);
    }

    private void bindButtons(Dialog dialog) {
        TextView positiveButton = dialog.findViewById(R.id.text_positive_button_sheet);
        // Only dismisses; saving happens in onDismiss, so back and swipe save the same way.
        positiveButton.setOnClickListener((view) -> dismissAllowingStateLoss());

        TextView negativeButton = dialog.findViewById(R.id.text_negative_button_sheet);
        negativeButton.setOnClickListener((view) -> {
            dismissAllowingStateLoss();

            // onDismiss reads this flag, so it must be true by the time that callback runs for the
            // negative button to skip saving.
            cancelled = true;
        });
    }

    public enum SortOrder {
        ASC, DESC
    }

    public enum SortBy {
        TITLE, EDITED_DATE, CREATED_DATE, REMINDER, COLOR, CATEGORY
    }

    @Override
    public void bindContent(Dialog dialog) {
        // Set here, inside setupDialog, before BaseSheet's onShow listener reads it, so the sheet
        // opens expanded.
        peekHeight = 1000;

        bindTitle(dialog);
        // Each binder reads prefs, which initialize sets before show.
        bindSortOrder(dialog);
        bindSortBy(dialog);
        bindFavoritesSwitch(dialog);
        bindButtons(dialog);
    }

    public void initialize(ActivityHost activityHost, Note note, BaseSheet.SheetCallback callback) {
        this.callback = (SortCallback) callback;
        // Set before show because the bind methods, which run after show, read it.
        this.prefs = PrefsHelper.getInstance(activityHost);

        show(activityHost.getSupportFragmentManager(), TAG);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.menu_sort_notes);
    }

    @Override
    protected int getTitleColor() {
        return 0;
    }

    @Override
    protected boolean isTitleBold() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.sheet_sort_options;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!cancelled) {
            // Every dismissal except the negative button saves, including failed shows and
            // swipe-to-hide.
            saveSettings();
        }

        super.onDismiss(dialogInterface);
    }

    public interface SortCallback extends BaseSheet.SheetCallback {
        void onSortChanged();
    }
}
