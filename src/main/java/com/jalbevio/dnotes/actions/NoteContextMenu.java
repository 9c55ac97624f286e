/*
 * Builds the grid sheet of actions offered for one note and opens it, first asking for the
 * existing PIN when the note is locked. Items depend on note state: a trashed note gets restore
 * and delete-forever entries first, and nearly every other entry is disabled. Labels and icons
 * switch between paired forms, such as favourite and unfavourite, based on the note's current
 * flags. The note and the grid callback must be supplied through initialize before the sheet is
 * shown or its state saved.
 */
package com.jalbevio.dnotes.actions;

import android.os.Bundle;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteContextMenu extends GridSheet {

    private final static String TAG = NoteContextMenu.class.getSimpleName();
    /**
     * Null until initialize runs; getItems and onSaveInstanceState dereference it.
     */
    private Note note;

    /**
     * For a locked note the sheet appears only from the PinSheet callback after a PIN is entered;
     * an unlocked note shows it at once.
     */
    private void openAfterPinCheck(ActivityHost host) {

        if (this.note.getLocked() == 1) {
            new PinSheet()
                    .setMode(PinSheet.PinMode.EXISTING_PIN)
                    .initialize(
                            host,
                            note,
                            (PinSheet.PinCallback) pin -> show(host.getSupportFragmentManager(), TAG));
        } else {
            show(host.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // The note id is saved under "key_note_id" before the superclass saves its own state.
        saveInstanceState.putInt("key_note_id", this.note.getId());
        super.onSaveInstanceState(saveInstanceState);
    }

    /**
     * The callback must be a GridCallback, otherwise the cast throws ClassCastException; the note
     * and callback are stored before the sheet can be shown.
     */
    public void initialize(ActivityHost host, Note note, SheetCallback callback) {

        this.note = note;
        this.callback = (GridCallback) callback;

        openAfterPinCheck(host);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.choose_action);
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
    protected List<SheetItem> getItems() {

        List<SheetItem> items = new ArrayList<>();

        // A note counts as active only when it is not in the trash.
        boolean active = (note.getTrash() == 0);

        // Trashed notes get their two trash-only entries at the top of the grid.
        if (!active) {
            String restoreString = DNApplication.getAppContext().getString(R.string.restore);
            items.add(new SheetItem(111, restoreString, R.drawable.ic_restore_white_48));

            String deleteForeverString = DNApplication.getAppContext().getString(R.string.menu_delete);
            items.add(new SheetItem(112, deleteForeverString, R.drawable.ic_delete_forever_white_48));
        }

        // Add to Favorites
        String addToFavoritesString = (note.getFavourite() == 0) ? DNApplication.getAppContext().getString(R.string.nav_favorite) : DNApplication.getAppContext().getString(R.string.menu_unfavorite);
        int favoritesIcon = (note.getFavourite() == 0) ? R.drawable.ic_star_filled_white_26 : R.drawable.ic_star_outline_white_27;
        // Fifteen entries, this one included, are added for every note but enabled only when it is
        // active; a trashed note therefore shows 17 items with only the first two usable, and an
        // active note shows 16 with all enabled.
        items.add(new SheetItem(10, addToFavoritesString, favoritesIcon).setEnabled(active));

        // Lock or Unlock
        String lockOrUnlockString = (note.getLocked() == 0) ? DNApplication.getAppContext().getString(R.string.menu_lock) : DNApplication.getAppContext().getString(R.string.menu_unlock);
        int lockOrUnlockIcon = (note.getLocked() == 0) ? R.drawable.ic_lock_closed_white_24 : R.drawable.ic_lock_open_white_24;
        // Locking also needs a non-empty stored PIN code, so with no PIN set this entry stays
        // disabled even for an active note.
        items.add(new SheetItem(20, lockOrUnlockString, lockOrUnlockIcon).setEnabled(!UserConfigTableHelper.getPincode(DNApplication.getAppContext()).isEmpty() && active));

        // The reminder icon shows an active alarm whenever the note's alarm value is above zero.
        int reminderIcon = note.getAlarm() > 0 ? R.drawable.ic_alarm_on_white_24 : R.drawable.ic_alarm_add_white_24;
        items.add(new SheetItem(160, DNApplication.getAppContext().getString(R.string.nav_reminder), reminderIcon).setEnabled(active));

        // Archive Note
        String archiveNoteString = (note.getArchive() == 0) ? DNApplication.getAppContext().getString(R.string.nav_archive) : DNApplication.getAppContext().getString(R.string.unarchive);
        int archiveNoteIcon = (note.getArchive() == 0) ? R.drawable.ic_archive_white_48 : R.drawable.ic_unarchive_white_48;
        items.add(new SheetItem(30, archiveNoteString, archiveNoteIcon).setEnabled(active));

        // Category
        String categoryString = DNApplication.getAppContext().getString(R.string.md_categorize_as);
        items.add(new SheetItem(40, categoryString, R.drawable.ic_label_outline_white_48).setEnabled(active));

        // The move-to-trash entry is only added for active notes; trashed notes get delete-forever
        // instead.
        if (active) {
            // Delete Note
            String deleteString = DNApplication.getAppContext().getString(R.string.menu_delete);
            items.add(new SheetItem(110, deleteString, R.drawable.ic_delete_white_48));
        }

        // Share to
        String shareString = DNApplication.getAppContext().getString(R.string.nav_share);
        items.add(new SheetItem(70, shareString, R.drawable.image_share_white_64).setEnabled(active));

        // Camera
        String cameraString = DNApplication.getAppContext().getString(R.string.menu_camera);
        items.add(new SheetItem(120, cameraString, R.drawable.ic_camera_white_24).setEnabled(active));

        // Voice recording
        String voiceRecordingString = DNApplication.getAppContext().getString(R.string.menu_voice_recording);
        items.add(new SheetItem(130, voiceRecordingString, R.drawable.ic_mic_white_24dp).setEnabled(active));

        // Pin as notification
        String pinAsNotificationString = (note.getPinned() == 0) ? DNApplication.getAppContext().getString(R.string.menu_pin_as_notification) : DNApplication.getAppContext().getString(R.string.unpin_as_notification);
        // Label and icon are chosen from the note's pinned flag, so the entry offers to unpin a
        // note that is already pinned.
        int pinAsNotificationIcon = (note.getPinned() == 0) ? R.drawable.ic_pin_white_24dp : R.drawable.image_unpin_white_96;
        items.add(new SheetItem(50, pinAsNotificationString, pinAsNotificationIcon).setEnabled(active));

        // Export to text file
        String exportToTextFileString = DNApplication.getAppContext().getString(R.string.menu_export_as);
        items.add(new SheetItem(80, exportToTextFileString, R.drawable.ic_export_white_48).setEnabled(active));

        // Video
        String videoString = DNApplication.getAppContext().getString(R.string.menu_video);
        items.add(new SheetItem(140, videoString, R.drawable.ic_videocam_white_24).setEnabled(active));

        // Files
        String filesString = DNApplication.getAppContext().getString(R.string.menu_files);
        items.add(new SheetItem(150, filesString, R.drawable.ic_file_white_24).setEnabled(active));

        // Make a copy
        String makeACopyString = DNApplication.getAppContext().getString(R.string.menu_make_a_copy);
        items.add(new SheetItem(60, makeACopyString, R.drawable.ic_copy_white_48).setEnabled(active));

        // Copy content
        String copyToClipboardString = DNApplication.getAppContext().getString(R.string.menu_copy_content);
        items.add(new SheetItem(90, copyToClipboardString, R.drawable.ic_clipboard_white_48).setEnabled(active));

        // Text size
        String settingsTextSize = DNApplication.getAppContext().getString(R.string.menu_text_size);
        items.add(new SheetItem(100, settingsTextSize, R.drawable.ic_format_size_white_24).setEnabled(active));

        return items;
    }
}
