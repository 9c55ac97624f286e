/*
 * Builds the per-note action menu for a grid sheet, choosing each toggle's label and icon from the
 * note's current state so that the tile offers the opposite action. showFor stores the callback
 * and the note, which getItems and getTitleColor later read, so showFor must run first with a
 * non-null note. Up to fourteen tiles with distinct ids 0 to 13 appear in a fixed order that does
 * not follow their ids.
 */
package com.jalbevio.dnotes.actions;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.ActivityHost;

import java.util.ArrayList;
import java.util.List;

public class NoteMenuSheet extends GridSheet {
    private final static String TAG = "ab";

    /**
     * Set only by showFor and null until then.
     */
    private Note note;

    public void showFor(ActivityHost host, Note data, BaseSheet.SheetCallback callback) {
        this.callback = (GridCallback) callback;
        this.note = data;
        show(host.getSupportFragmentManager(), TAG);
    }

    @Override
    protected List<SheetItem> getItems() {
        List<SheetItem> items = new ArrayList<>();

        // A state flag counts as off only when it equals 0; any other value counts as on. For
        // example, favourite 0 offers the nav_favorite text with the filled star, while favourite
        // 1 offers menu_unfavorite with the outline star.
        String favText = note.getFavourite() == 0 ? DNApplication
                .getAppContext().getString(R.string.nav_favorite) : DNApplication
                .getAppContext().getString(R.string.menu_unfavorite);
        int favRes = note.getFavourite() == 0 ? R.drawable
                .ic_star_filled_white_26 : R.drawable.ic_star_outline_white_27;
        items.add(new SheetItem(0, favText, favRes));

        // Locked 0 offers menu_lock with the closed-lock icon; any other value offers menu_unlock
        // with the open-lock icon.
        String lockText = note.getLocked() == 0 ? DNApplication
                .getAppContext().getString(R.string.menu_lock) : DNApplication
                .getAppContext().getString(R.string.menu_unlock);
        int lockRes = note.getLocked() == 0 ? R.drawable
                .ic_lock_closed_white_24 : R.drawable.ic_lock_open_white_24;
        items.add(new SheetItem(1, lockText, lockRes));

        String archiveText = note.getArchive() == 0 ? DNApplication
                .getAppContext().getString(R.string.nav_archive) : DNApplication
                .getAppContext().getString(R.string.unarchive);
        int archiveRes = note.getArchive() == 0 ? R.drawable
                .ic_archive_white_48 : R.drawable.ic_unarchive_white_48;
        items.add(new SheetItem(2, archiveText, archiveRes));

        items.add(new SheetItem(3, DNApplication.getAppContext()
                .getString(R.string.nav_share), R.drawable
                .image_share_white_64));

        // A note for which isNew() is true gets no pin tile, so id 7 is missing and its list has
        // thirteen tiles instead of fourteen.
        if (!note.isNew()) {
            String pinText = note.getPinned() == 0 ? DNApplication
                    .getAppContext().getString(R.string.menu_pin_as_notification)
                    : DNApplication.getAppContext().getString(R.string.unpin_as_notification);
            int pinRes = note.getPinned() == 0 ? R.drawable
                    .ic_pin_white_24dp : R.drawable.image_unpin_white_96;
            items.add(new SheetItem(7, pinText, pinRes));
        }

        // Callbacks must match on ids such as 12 here, because the positions of the later tiles
        // shift by one when the pin tile is absent.
        items.add(new SheetItem(12, DNApplication.getAppContext()
                .getString(R.string.menu_delete), R.drawable
                .ic_delete_white_48));

        // A checklist value of 0 offers conversion to a checklist; any other value offers
        // conversion to a text note, with the icon of the target type.
        String convertText = note.getChecklist() == 0 ? DNApplication
                .getAppContext().getString(R.string.menu_convert_to_checklist) : DNApplication
                .getAppContext().getString(R.string.menu_convert_to_text_note);
        int convertRes = note.getChecklist() == 0 ? R.drawable
                .ic_check_box_white_24 : R.drawable.ic_description_white_24;
        items.add(new SheetItem(8, convertText, convertRes));

        items.add(new SheetItem(11, DNApplication.getAppContext()
                .getString(R.string.menu_speak_aloud), R.drawable.ic_action_volume_up_white_18));

        items.add(new SheetItem(10, DNApplication.getAppContext().getString
                (R.string.menu_copy_content), R.drawable.ic_clipboard_white_48));

        items.add(new SheetItem(5, DNApplication.getAppContext().getString(R
                .string.menu_export_as), R.drawable
                .ic_export_white_48));

        items.add(new SheetItem(9, DNApplication.getAppContext().getString
                (R.string.menu_text_size), R.drawable.ic_format_size_white_24));

        items.add(new SheetItem(6, DNApplication.getAppContext()
                .getString(R.string.menu_read_mode), R.drawable
                .ic_read_mode_white_24));

        items.add(new SheetItem(4, DNApplication.getAppContext().getString
                (R.string.menu_make_a_copy), R.drawable.ic_copy_white_48));

        items.add(new SheetItem(13, DNApplication.getAppContext()
                .getString(R.string.menu_discard_changes), R.drawable
                .ic_action_undo_white_18));

        return items;
    }

    @Override
    protected String getTitle() {
        return DNApplication.getAppContext().getString(R.string.choose_action);
    }

    @Override
    protected int getTitleColor() {
        return note.getVisibleColor();
    }

    @Override
    protected boolean isTitleBold() {
        return true;
    }
}
