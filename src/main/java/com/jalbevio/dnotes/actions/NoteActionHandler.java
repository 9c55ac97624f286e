/*
 * Runs one user action at a time on a single note: archive, trash, restore, permanent delete,
 * favourite, lock, pin as notification, copy, clipboard, export, category and text size. Most
 * actions write flag columns through the notes content provider, show a Snackbar whose undo writes
 * the opposite flag back, and then ask the host to refresh the drawer counts. Undo writes go
 * through updateNote, which restores the modification date captured when the handler was built, so
 * undoing also undoes the timestamp change. A handler is tied to one Activity and one Note for its
 * whole life.
 */
package com.jalbevio.dnotes.actions;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.SnackbarHelper;
import com.jalbevio.dnotes.utils.dialogs.CategoryDialog;
import com.jalbevio.dnotes.utils.dialogs.SeekBarDialog;

import java.util.UUID;

public class NoteActionHandler {

    private final static String TAG = NoteActionHandler.class.getSimpleName();
    /**
     * Fallback color for Snackbar action text when the theme's fabColorNormal attribute gives no
     * value.
     */
    private final int accentColor;
    private final Activity activity;
    private final Note note;
    /**
     * Modification date as it was at construction; every undo writes it back so the note keeps its
     * earlier date.
     */
    private final String lastModified;

    public NoteActionHandler(Activity activity, Note note) {
        this.activity = activity;
        accentColor = ContextCompat.getColor(activity, R.color.color_accent_light);
        this.note = note;
        lastModified = note.getLastModifiedDate();
    }

    /**
     * Shared by all undo lambdas; it always overwrites last_modified_date with the captured value,
     * so callers only supply the flag to revert.
     */
    private void updateNote(ContentValues values) {
        values.put("last_modified_date", lastModified);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, note.getId() + " = _id", null);
    }

    /**
     * Does nothing unless the activity is a MainActivity; any exception is logged and swallowed so
     * that a badge refresh never aborts the action that called it.
     */
    private void refreshBadges() {
        // Update the drawer counts
        try {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).postListResult(2, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception updating drawer count badges", e);
        }
    }

    public void toggleArchive() {

        Logger.debug(TAG, "archiveUnarchiveNote()");

        // Built with the "archived" text first; the unarchive branch replaces the text.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator_fragment_list), R.string.note_archived, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor));
        View.OnClickListener undo;

        ContentValues values = new ContentValues();
        values.put("last_modified_date", DateUtils.currentTimestamp());

        // Both the new value and its undo come from the note's archive flag as loaded; the local
        // Note object is not changed here.
        if (note.getArchive() == 0) {
            values.put("is_archive", 1);
            Logger.info(TAG, "Archiving note");

            undo = view -> {
                ContentValues values1 = new ContentValues();
                values1.put("is_archive", 0);
                updateNote(values1);
                refreshBadges();
            };

        } else {
            values.put("is_archive", 0);
            Logger.info(TAG, "Unarchiving note");

            snackbar.setText(R.string.note_unarchived);
            undo = view -> {
                ContentValues values1 = new ContentValues();
                values1.put("is_archive", 1);
                updateNote(values1);
                refreshBadges();
            };
        }

        snackbar.setAction(R.string.md_undo, undo);
        // The Snackbar is shown before the database write, so the undo action is live even while
        // the update runs.
        SnackbarHelper.showSnackbar(snackbar, 100);

        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id = " + note.getId(), null);

        refreshBadges();
    }

    public void copyToClipboard(View view) {

        Logger.debug(TAG, "copyToClipboard()");

        String title = activity.getString(R.string.title);
        String content = activity.getString(R.string.content);
        // Uses localized labels, for example "Title:\nShopping\n\nContent:\nMilk" for a note
        // titled Shopping with content Milk.
        String noteText = title + ":\n" + note.getTitle() + "\n\n" + content + ":\n" + note.getContent();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText(null, noteText);
        if (clipboard != null) {
            clipboard.setPrimaryClip(data);
        }

        // A null view means there is no anchor for a Snackbar, so Toasty is used instead.
        if (view != null) {
            SnackbarHelper.showSnackbar(Snackbar.make(view, R.string.copied_to_clipboard, Snackbar.LENGTH_SHORT), 100);
        } else {
            Toasty.normal(activity, activity.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes a MainActivity of its own, which shadows the field, because requestPermission is
     * called on it; the folder chooser only opens from the callback passed to requestPermission.
     */
    public void exportNoteToFile(MainActivity activity) {

        Logger.debug(TAG, "exportNoteToFile()");

        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                () -> new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(activity)
                        .chooseButton(R.string.md_choose)
                        .allowNewFolder(true, R.string.md_new_folder)
                        .show(activity));
    }

    public void showCategoryDialog() {
        new CategoryDialog(activity, note, null).show();
    }

    public void deleteNoteToTrash() {

        Logger.debug(TAG, "deleteNoteToTrash()");

        // The trash write and badge refresh happen before the Snackbar is built, so the counts
        // already reflect the move when the undo option appears.
        ContentValues values = new ContentValues();

        // Move note to trash and update last modified date
        values.put("last_modified_date", DateUtils.currentTimestamp());
        values.put("is_trash", 1);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id=" + note.getId(), null);

        refreshBadges();

        // Build snackbar
        Snackbar snackbar = Snackbar
                .make(activity.findViewById(R.id.layout_coordinator_fragment_list), activity.getString(R.string.moved_to_trash), Snackbar.LENGTH_LONG)
                .setAction(R.string.md_undo, view -> {
                    ContentValues values1 = new ContentValues();
                    values1.put("is_trash", 0);

                    updateNote(values1);
                    refreshBadges();
                });
        snackbar.setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor));

        SnackbarHelper.showSnackbar(snackbar, 100);
    }

    public void shareNote() {
        Logger.debug(TAG, "shareNote()");
        AppNavigator.shareNote(activity, note);
    }

    /**
     * No Snackbar, undo or badge refresh here; the notification is shown or cancelled first and
     * the new is_pinned value is written after it.
     */
    public void pinAsNotification() {

        Logger.debug(TAG, "pinAsNotification()");

        ContentValues values = new ContentValues();

        values.put("last_modified_date", DateUtils.currentTimestamp());

        // Defaults to unpinning; only a note that is not pinned goes to 1.
        int newPinned = 0;
        if (note.getPinned() == 0) {
            // Pin note as notification
            new NotificationHelper(activity).showPinnedNotification(note);
            newPinned = 1;
        } else {
            // Unpin note
            new NotificationHelper(activity).cancelNotification(note.getId());
        }
        values.put("is_pinned", newPinned);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id=" + note.getId(), null);
    }

    /**
     * Mirror of deleteNoteToTrash: clears is_trash at once, and the undo puts the note back in the
     * trash with its captured modification date.
     */
    public void restoreNote() {

        Logger.debug(TAG, "restoreNote()");

        ContentValues values = new ContentValues();
        values.put("last_modified_date", DateUtils.currentTimestamp());
        values.put("is_trash", 0);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id = " + note.getId(), null);

        refreshBadges();

        // Build snackbar
        Snackbar snackbar = Snackbar
                .make(activity.findViewById(R.id.layout_coordinator_fragment_list), R.string.note_restored, Snackbar.LENGTH_LONG)
                .setAction(R.string.md_undo, view -> {
                    ContentValues values1 = new ContentValues();
                    values1.put("is_trash", 1);
                    updateNote(values1);
                    refreshBadges();
                });
        snackbar.setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor));

        SnackbarHelper.showSnackbar(snackbar, 100);
    }

    public void deleteNoteConfirm() {

        Logger.debug(TAG, "deleteNoteConfirm()");

        // Build MaterialDialog
        new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                .content(R.string.md_delete_note_forever)
                .positiveText(R.string.menu_delete)
                .negativeText(R.string.md_cancel)
                .onPositive((dialog, which) -> {
                    // Attachments matching the note's quoted UUID are removed only when the note
                    // row was actually deleted; the Snackbar and badge refresh run either way, and
                    // there is no undo.
                    if (NoteTableHelper.deleteNoteForever(activity, note.getUuid())) {
                        AttachmentTableHelper.deleteMultipleAttachments("note_uuid = " + note.getQuotedUuid(), true);
                    }

                    // Build snackbar
                    SnackbarHelper.showSnackbar(Snackbar.make(activity.findViewById(R.id.layout_coordinator_fragment_list), R.string.note_deleted, Snackbar.LENGTH_SHORT), 100);

                    refreshBadges();
                }).show();
    }

    /**
     * Returns the database id of the new note, which is the value insertNote gave back.
     */
    public int makeACopy() {

        Logger.debug(TAG, "makeACopy()");

        Note copy = new Note(note);

        // Clears the id, reminder state and pin so the copy starts as an unscheduled, unpinned
        // note instead of sharing the source's alarm and notification.
        copy.setId(0);
        copy.setAlarm(0L);
        copy.setReminderFired(0);
        copy.setRecurrenceRule(0);
        copy.setPinned(0);
        // A new UUID must be set before the insert so the copy does not share the source's UUID,
        // which attachments and permanent deletion use to find the note.
        copy.setUuid(UUID.randomUUID().toString());
        copy.setId(NoteTableHelper.insertNote(copy));

        Logger.info(TAG, "Updating drawer badges");

        refreshBadges();

        return copy.getId();
    }

    public void favoriteNote() {

        Logger.debug(TAG, "favoriteNote()");

        ContentValues values = new ContentValues();
        values.put("last_modified_date", DateUtils.currentTimestamp());

        // Unlike archive and pin, this flips the in-memory Note as well, so the Snackbar text
        // below reflects the new state.
        int isFavourite;
        if (note.getFavourite() == 0) {
            note.setFavourite(1);
            isFavourite = 1;
        } else {
            note.setFavourite(0);
            isFavourite = 0;
        }
        values.put("is_favourite", isFavourite);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id = " + note.getId(), null);

        Snackbar.make(
                activity.findViewById(R.id.layout_coordinator_fragment_list),
                (note.getFavourite() == 0) ? activity.getString(R.string.menu_unfavorite) : activity.getString(R.string.nav_favorite),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.md_undo, view -> {
                    ContentValues values1 = new ContentValues();

                    // Reads the already flipped local flag and writes its inverse, which is the
                    // original value: a note that was 0 is now 1, so undo writes 0.
                    int favourite = (note.getFavourite() == 0) ? 1 : 0;
                    values1.put("is_favourite", favourite);

                    updateNote(values1);

                    refreshBadges();
                })
                .setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor))
                .show();

        refreshBadges();
    }

    /**
     * Same pattern as favoriteNote: flips the local Note, writes is_locked, and the undo writes
     * the inverse of the local flag.
     */
    public void lockNote() {

        Logger.debug(TAG, "lockNote()");

        ContentValues values = new ContentValues();
        values.put("last_modified_date", DateUtils.currentTimestamp());

        int isLocked;
        if (note.getLocked() == 0) {
            note.setLocked(1);
            isLocked = 1;
        } else {
            isLocked = 0;
            note.setLocked(0);
        }
        values.put("is_locked", isLocked);
        activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id = " + note.getId(), null);

        Snackbar.make(
                activity.findViewById(R.id.layout_coordinator_fragment_list),
                (note.getLocked() == 0) ? activity.getString(R.string.note_unlocked) : activity.getString(R.string.note_locked),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.md_undo, view -> {
                    ContentValues values1 = new ContentValues();

                    int locked = (note.getLocked() == 0) ? 1 : 0;
                    values1.put("is_locked", locked);

                    updateNote(values1);

                    refreshBadges();
                })
                .setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor))
                .show();

        refreshBadges();
    }

    public void noteTextSize() {

        Logger.debug(TAG, "noteTextSize()");

        // Starts the dialog at the note's current font size and in the note's visible color.
        SettingItem settingItem = new SettingItem(
                SettingItem.SettingType.NOTE_TEXT_SIZE,
                note.getFontSize(),
                ContextCompat.getDrawable(activity, R.drawable.ic_format_size_white_24),
                activity.getString(R.string.settings_text_size),
                note.getVisibleColor());
        settingItem.setChecked(true);

        // Each reported progress value is stored directly as font_size with a fresh modification
        // date; there is no undo.
        new SeekBarDialog(activity, settingItem, progress -> {
            ContentValues values = new ContentValues();
            values.put("last_modified_date", DateUtils.currentTimestamp());
            values.put("font_size", progress);
            activity.getContentResolver().update(NotesContentProvider.NOTES_URI, values, "_id = " + note.getId(), null);
        }).show();
    }
}
