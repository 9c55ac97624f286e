/*
 * Static helpers that read and write note rows through the notes content provider and keep note
 * alarms and notifications in step with those rows. Reads turn a cursor row into a Note through
 * noteFromCursor, and full writes turn a Note into column values through toContentValues. Inserts
 * and full updates are refused when title plus content reach 200000 characters. Most methods open
 * a cursor, log any SQLException, and close the cursor in a finally block. The delete paths first
 * read each row's id and alarm so the alarm and notification can be cancelled before the row is
 * gone. Single-note lookups return a new Note instead of null when nothing matches.
 */
package com.jalbevio.dnotes.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.AlarmReceiver;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to present a common API to the database layer and app's UI
 *
 */
@SuppressLint("DefaultLocale")
public class NoteTableHelper {

    /**
     * Full projection for reads that build a complete Note. noteFromCursor looks each column up by
     * name, so the order here does not matter, but every column it reads must be listed here.
     */
    public static final String[] noteColumns = {"_id", "title",
            "content", "created_date", "color",
            "font_size", "last_modified_date", "is_favourite",
            "is_locked", "is_checklist",
            "alarm", "is_reminder_fired",
            "recurrence_rule", "is_trash", "is_archive",
            "category_uuid", "is_pinned", "uuid"};
    /**
     * Projection for getNoteSummaryById. Only these six fields are filled on the returned Note, so
     * a new summary field needs its column added here as well.
     */
    public static final String[] summaryColumns = {"_id", "title",
            "content", "color",
            "is_checklist", "alarm"};

    /**
     * The minimum set of columns needed to re-register or cancel a note's alarm.
     * deleteNoteForever, setupExistingAlarms and cancelExistingNoteAlarms use it.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String[] alarmColumns = {"_id", "alarm",
            "is_reminder_fired", "recurrence_rule"};

    /**
     * Retrieve the number of notes found (based on a supplied selection statement).
     *
     * @param context       context of the caller
     * @param selectionStmt selection statement
     * @return Number of notes found
     */
    public static int countNotes(final Context context, final String selectionStmt) {
        // Stays 0 when the resolver returns a null cursor or the selection matches no rows. A null
        // selection is passed to the provider unchanged and so counts every note.
        int count = 0;
        // Only fetch the ID column
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                new String[]{"_id"},
                selectionStmt,
                null,
                null
        );
        if (cursor != null) {
            try {
                // moveToFirst is false on an empty result, so an empty result leaves count at 0
                // and getCount is read only when at least one row exists.
                if (cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Insert (new) note in the database.
     *
     * @param note note to be inserted
     * @return id of newly inserted note
     */
    public static int insertNote(final Note note) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "insertCategory()");
        // Stays -1 in three cases: the note is null, the note is over the character limit, or the
        // provider returns no uri.
        int newId = -1;
        if (note != null) {
            // exceedsCharacterLimit calls length() on both the title and the content, so both must
            // be non-null by this point.
            if (exceedsCharacterLimit(note)) {
                Logger.warning(NoteTableHelper.class.getSimpleName(), String.format("Maximum note character limit of '%d' exceeded", 200000));
            } else {
                // addId is false, so any id already on the note is left out and the new row's _id
                // is assigned on the database side.
                final Uri uri = DNApplication.getAppContext().getContentResolver().insert(NotesContentProvider.NOTES_URI, toContentValues(note, false));
                if (uri != null) {
                    // Takes the new row id from the end of the returned uri. For example, a last
                    // segment of "42" gives 42. A segment that is not numeric would make
                    // Integer.valueOf throw NumberFormatException.
                    newId = Integer.valueOf(uri.getLastPathSegment());
                    Logger.info(NoteTableHelper.class.getSimpleName(), "New note inserted with ID: " + newId);
                }
            }
        } else {
            Logger.warning(NoteTableHelper.class.getSimpleName(), "Note required for database insertion");
        }
        return newId;
    }

    /**
     * Get the ContentValues representation of a note.
     *
     * @param note note to convert to content values
     * @return the ContentValues representation of a note object
     */
    private static ContentValues toContentValues(final Note note, final boolean addId) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "getDNoteContentValues()");
        final ContentValues cv = new ContentValues();
        if (addId) {
            cv.put("_id", note.getId());
        }
        cv.put("title", note.getTitle());
        cv.put("content", note.getContent());
        cv.put("created_date", note.getCreatedDate());
        cv.put("color", note.getColor());
        cv.put("font_size", note.getFontSize());
        cv.put("last_modified_date", note.getLastModifiedDate());
        cv.put("is_favourite", note.getFavourite());
        cv.put("is_locked", note.getLocked());
        cv.put("is_checklist", note.getChecklist());
        cv.put("alarm", note.getAlarm());
        cv.put("is_reminder_fired", note.getReminderFired());
        cv.put("recurrence_rule", note.getRecurrenceRule());
        cv.put("is_trash", note.getTrash()); // int of is_trash state
        cv.put("is_archive", note.getArchive()); // int of is_archive state
        cv.put("category_uuid", note.getCategoryId());
        cv.put("is_pinned", note.getPinned());
        cv.put("uuid", note.getUuid());
        return cv;
    }

    /**
     * Get a note by ID.
     *
     * @param context context of the caller
     * @param id      note ID
     * @return a Note object
     */
    public static Note getNoteById(final Context context, final int id) {
        // The int id is joined straight into the selection. This is a numeric match on _id, such
        // as "_id=7".
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                noteColumns,
                "_id=" + id,
                null,
                null
        );
        // Stays null if the query fails or matches nothing. The block at the end then replaces it
        // with a new Note, so callers never receive null.
        Note dNote = null;
        if (cursor != null) {
            try {
                // Only the first matching row is read. _id is expected to be unique, so there
                // should be at most one.
                if (cursor.moveToFirst()) {
                    dNote = noteFromCursor(cursor);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for note from Cursor object", e);
            } finally {
                cursor.close();
            }
        }
        if (dNote == null) {
            Logger.warning(NoteTableHelper.class.getSimpleName(), "No note found with ID: " + id);
            dNote = new Note();
        }
        return dNote;
    }

    /**
     * Convert Cursor object to a Note object.
     *
     * @param cursor cursor object to obtain a note from
     * @return a Note object
     */
    @SuppressWarnings("WeakerAccess")
    private static Note noteFromCursor(final Cursor cursor) {
        // Reads whichever row the cursor is on at the moment, so the caller must position the
        // cursor first. The cursor must have been queried with noteColumns, because every column
        // here is looked up by name.
        final Note dNote = new Note();
        dNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        dNote.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        dNote.setContent(cursor.getString(cursor.getColumnIndex("content")));
        dNote.setCreatedDate(cursor.getString(cursor.getColumnIndex("created_date")));
        dNote.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        dNote.setFontSize(cursor.getInt(cursor.getColumnIndex("font_size")));
        dNote.setLastModifiedDate(cursor.getString(cursor.getColumnIndex("last_modified_date")));
        dNote.setFavourite(cursor.getInt(cursor.getColumnIndex("is_favourite")));
        dNote.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")));
        dNote.setChecklist(cursor.getInt(cursor.getColumnIndex("is_checklist")));
        dNote.setArchive(cursor.getInt(cursor.getColumnIndex("is_archive")));
        dNote.setCategoryId(cursor.getString(cursor.getColumnIndex("category_uuid")));
        dNote.setTrash(cursor.getInt(cursor.getColumnIndex("is_trash")));
        // alarm is read as a long. Elsewhere in this class a value greater than 0 means the note
        // has an alarm.
        dNote.setAlarm(cursor.getLong(cursor.getColumnIndex("alarm")));
        dNote.setReminderFired(cursor.getInt(cursor.getColumnIndex("is_reminder_fired")));
        dNote.setRecurrenceRule(cursor.getInt(cursor.getColumnIndex("recurrence_rule")));
        dNote.setPinned(cursor.getInt(cursor.getColumnIndex("is_pinned")));
        dNote.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        return dNote;
    }

    /**
     * Get a note by UUID.
     *
     * @param uuid note UUID
     * @return a Note object
     */
    public static Note getNoteByUuid(final String uuid) {
        // The uuid is bound as a selection argument rather than joined into the string, so quotes
        // or other characters in it are not read as SQL.
        final Cursor cursor = DNApplication.getAppContext().getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                noteColumns,
                "uuid = ?",
                new String[]{uuid},
                null
        );
        Note dNote = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    dNote = noteFromCursor(cursor);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for note from Cursor object", e);
            } finally {
                cursor.close();
            }
        }
        // As in getNoteById, a missing uuid produces a new Note rather than null.
        if (dNote == null) {
            Logger.warning(NoteTableHelper.class.getSimpleName(), "No note found with UUID: " + uuid);
            dNote = new Note();
        }
        return dNote;
    }

    /**
     * Get all existing notes currently in the database.
     *
     * @param isExport - true if notes are to be exported otherwise false
     * @return a list of Note objects
     */
    public static List<Note> getAllNotes(final boolean isExport) {
        // Stays empty when the cursor is null. If an SQLException interrupts the loop, the notes
        // already read stay in the list.
        final List<Note> notes = new ArrayList<>();
        final Cursor cursor = DNApplication.getAppContext().getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                noteColumns,
                null,
                null,
                null
        );
        if (cursor != null) {
            try {
                Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes to deserialize to JSON: " + cursor.getCount());
                // A new cursor starts before the first row, so moveToNext visits every row in
                // turn, in the order the provider returns them. No sort order is requested.
                while (cursor.moveToNext()) {
                    final Note dNote = noteFromCursor(cursor);
                    if (isExport) {
                        // Reset ID for export
                        dNote.setId(0);
                    }
                    notes.add(dNote);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for all notes", e);
            } finally {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Unlock all locked notes.
     */
    public static void unlockAllLockedNotes() {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "unlockAllLockedNotes()");
        try {
            // Clears the lock on exactly the rows that have is_locked = 1. Every other column,
            // including trash and archive state, is left unchanged.
            final ContentValues updateCv = new ContentValues();
            updateCv.put("is_locked", 0);
            final int rowsUpdated = DNApplication.getAppContext().getContentResolver().update(
                    NotesContentProvider.NOTES_URI,
                    updateCv,
                    "is_locked = 1",
                    null
            );
            Logger.info(NoteTableHelper.class.getSimpleName(), "Rows updated: " + rowsUpdated);
        } catch (SQLException e) {
            // On failure the user sees a short error toast shown with the application context, and
            // the failure is also logged.
            es.dmoral.toasty.Toasty.error(DNApplication.getAppContext(), DNApplication.getAppContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException updating database by unlocking all locked notes", e);
        }
    }

    /**
     * Move all unlocked notes into Trash.
     *
     * @param context context of caller
     */
    @Deprecated
    public static void moveAllNotesToTrash(final Context context) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "moveAllNotesToTrash()");
        // Sets is_trash to 1 on every unlocked note, including notes already in trash, and leaves
        // locked notes where they are. Rows are only flagged, not removed. No SQLException is
        // caught here, so a failure reaches the caller.
        final ContentValues updateCv = new ContentValues();
        // Move all unlocked notes to the Trash
        updateCv.put("is_trash", 1);
        final int numDeleted = context.getContentResolver().update(
                NotesContentProvider.NOTES_URI,
                updateCv,
                "is_locked = 0",
                null
        );
        Logger.info(NoteTableHelper.class.getSimpleName(), "Number of rows deleted to trash: " + numDeleted);
    }

    /**
     * Set the category of a note.
     *
     * @param context context of caller
     */
    public static void setNoteCategoryId(final Context context, final int noteId, final String catId) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "setNoteCategoryId");
        // Changes only the category and the modification date of the one row whose _id is noteId.
        final ContentValues updateCv = new ContentValues();
        updateCv.put("category_uuid", catId);
        // The modification timestamp is updated together with the category, so the row's
        // last_modified_date reflects this change, as read by getNoteModifiedDates.
        updateCv.put("last_modified_date", DateUtils.currentTimestamp());
        try {
            // The number of rows updated is discarded, so a noteId that matches no row fails
            // silently.
            context.getContentResolver().update(
                    NotesContentProvider.NOTES_URI,
                    updateCv,
                    "_id = " + noteId,
                    null
            );
        } catch (SQLException e) {
            Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException updating database for note with ID of " + noteId, e);
        }
    }

    /**
     * Update notes matching a selection with a new colour.
     *
     * @param context       context of the caller
     * @param selectionStmt selection statement
     * @param color         color to set
     */
    public static void updateNotesWithNewColor(final Context context, final String selectionStmt, final int color) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "updateNotesWithNewColor()");
        Logger.info(NoteTableHelper.class.getSimpleName(), "Selection: " + selectionStmt);
        try {
            // Only the color column is written. Unlike setNoteCategoryId, last_modified_date is
            // left unchanged. A null selectionStmt recolours every note.
            final ContentValues updateCv = new ContentValues();
            updateCv.put("color", color);
            final int rowsUpdated = context.getContentResolver().update(
                    NotesContentProvider.NOTES_URI,
                    updateCv,
                    selectionStmt,
                    null
            );
            Logger.info(NoteTableHelper.class.getSimpleName(), "Notes updated: " + rowsUpdated);
        } catch (SQLException e) {
            Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException updating notes in database with new color", e);
        }
    }

    /**
     * Update a note.
     *
     * @param dNote      note to be updated
     * @param selectionStmt selection statement
     * @return true if updated, otherwise false
     */
    public static boolean updateNote(final Note dNote, final String selectionStmt) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "updateNote()");
        // Stays false when the note is null, over the character limit, or the update does not
        // touch exactly one row.
        boolean isUpdated = false;
        if (dNote != null) {
            if (exceedsCharacterLimit(dNote)) {
                Logger.warning(NoteTableHelper.class.getSimpleName(), String.format("Maximum note character limit of '%d' exceeded", 200000));
            } else {
                // Overwrites every column except _id with the Note's values, including uuid and
                // created_date. A partly filled Note therefore blanks the matching row's other
                // columns.
                final ContentValues cv = toContentValues(dNote, false);
                final int rowsUpdated = DNApplication.getAppContext().getContentResolver().update(
                        NotesContentProvider.NOTES_URI,
                        cv,
                        selectionStmt,
                        null
                );
                // The selection decides which rows change, and success means exactly one row
                // changed. For example, a selection that matches two rows still rewrites both but
                // returns false, and one that matches none returns false.
                isUpdated = rowsUpdated == 1;
            }
        } else {
            Logger.warning(NoteTableHelper.class.getSimpleName(), "Note required for database updating");
        }
        return isUpdated;
    }

    /**
     * Get note summary by ID.
     *
     * @param context context of the caller
     * @param id      note ID
     * @return a Note object
     */
    public static Note getNoteSummaryById(final Context context, final int id) {
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                summaryColumns,
                "_id=" + id,
                null,
                null
        );
        // Built before the query and returned in every case. A missing id yields an empty Note
        // without the warning that getNoteById logs.
        final Note dNote = new Note();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    dNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    dNote.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    dNote.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    dNote.setColor(cursor.getInt(cursor.getColumnIndex("color")));
                    dNote.setChecklist(cursor.getInt(cursor.getColumnIndex("is_checklist")));
                    // The fields outside summaryColumns are left as the new Note's defaults.
                    dNote.setAlarm(cursor.getLong(cursor.getColumnIndex("alarm")));
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for note with ID of " + id, e);
            } finally {
                cursor.close();
            }
        }
        return dNote;
    }

    /**
     * Get the UUIDs of notes matching a selection.
     *
     * @param selection selection statement
     * @return a list of note UUIDs
     */
    public static List<String> getNoteUuids(final String selection) {
        // Empty if the cursor is null. Order follows the provider, because no sort order is given.
        // A null selection returns the uuid of every note.
        final List<String> dNoteUuids = new ArrayList<>();
        final Cursor cursor = DNApplication.getAppContext().getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                new String[]{"uuid"},
                selection,
                null,
                null
        );
        if (cursor != null) {
            try {
                Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    dNoteUuids.add(cursor.getString(cursor.getColumnIndex("uuid")));
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for notes", e);
            } finally {
                cursor.close();
            }
        }
        return dNoteUuids;
    }

    /**
     * Get note modified dates.
     *
     * @return a Map of notes, keyed by UUID
     */
    public static ConcurrentHashMap<String, Note> getNoteModifiedDates() {
        // Maps each uuid to a Note that carries only uuid and last_modified_date. If two rows
        // share a uuid, the later row wins.
        final ConcurrentHashMap<String, Note> notesHM = new ConcurrentHashMap<>();
        final Cursor cursor = DNApplication.getAppContext().getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                new String[]{"uuid", "last_modified_date"},
                null,
                null,
                null
        );
        if (cursor != null) {
            try {
                Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    final Note dNote = new Note();
                    dNote.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                    dNote.setLastModifiedDate(cursor.getString(cursor.getColumnIndex("last_modified_date")));
                    // ConcurrentHashMap rejects null keys and values. A row with a null uuid makes
                    // put throw NullPointerException, which the SQLException catch below does not
                    // handle.
                    notesHM.put(dNote.getUuid(), dNote);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for notes", e);
            } finally {
                cursor.close();
            }
        }
        return notesHM;
    }

    /**
     * Restore all notes currently in Trash folder.
     *
     * @param context context of caller
     */
    public static void restoreAllTrashNotes(final Context context) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "restoreAllTrashNotes()");
        final ContentValues updateCv = new ContentValues();
        // Restore all notes from trash (but don't unlock)
        updateCv.put("is_trash", 0);
        // Only rows with is_trash = 1 are changed, and their lock state is kept. No SQLException
        // is caught here.
        final int rowsUpdated = context.getContentResolver().update(
                NotesContentProvider.NOTES_URI,
                updateCv,
                "is_trash = 1",
                null
        );
        Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes recovered from Trash: " + rowsUpdated);
    }

    /**
     * Delete note permanently from database.
     *
     * @param uuid note to be deleted
     * @return true if deleted successfully, otherwise false
     */
    public static boolean deleteNoteForever(final Context context, final String uuid) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "deleteNoteForever()");
        boolean isDeleted = false;
        // Matches the note only while it is in trash. Calling this for a note outside trash finds
        // no row, cancels nothing, and returns false.
        final String selection = "uuid = ? AND is_trash = 1";
        final String[] selectionArgs = new String[]{uuid};
        // The row is queried before deletion because its _id and alarm are needed to cancel the
        // alarm and notification. That information cannot be read once the row is gone.
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                alarmColumns,
                selection,
                selectionArgs,
                null
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final long alarmTime = cursor.getLong(cursor.getColumnIndex("alarm"));
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    Logger.info(NoteTableHelper.class.getSimpleName(), "Current note alarm: " + alarmTime);
                    // Only a positive alarm value has a registered alarm to cancel.
                    if (alarmTime > 0) {
                        Logger.info(NoteTableHelper.class.getSimpleName(), "Cancelling alarm before note deletion...");
                        new AlarmReceiver().cancelAlarm(context.getApplicationContext(), id);
                    }
                    final NotificationHelper helper = new NotificationHelper(context);
                    // The notification keyed by the note id is cancelled whether or not the note
                    // had an alarm.
                    helper.cancelNotification(id);
                    // Reuses the same selection and uuid argument, so the delete hits the same
                    // trash-only row that was just read.
                    final int numDeleted = context.getContentResolver().delete(
                            NotesContentProvider.NOTES_URI,
                            selection,
                            selectionArgs
                    );
                    // True only when exactly one row was removed. The log line below runs whatever
                    // the count.
                    isDeleted = numDeleted == 1;
                    Logger.info(NoteTableHelper.class.getSimpleName(), "Deleted note with id: " + uuid);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for note with ID of " + uuid, e);
            } finally {
                cursor.close();
            }
        }
        return isDeleted;
    }

    /* Check whether a note's title and content together reach the character limit */
    private static boolean exceedsCharacterLimit(final Note dNote) {
        // Both title and content must be non-null, or length() throws NullPointerException.
        final int titleLength = dNote.getTitle().length();
        final int contentLength = dNote.getContent().length();
        final int totalLength = titleLength + contentLength;
        // The limit is inclusive. For example, a 100-character title plus 199899 characters of
        // content gives 199999 and passes, while one more character gives 200000 and is rejected.
        return totalLength >= 200000;
    }

    /**
     * Register previously set alarms.
     *
     * @param context context of caller
     */
    public static void setupExistingAlarms(final Context context) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "setupExistingAlarms()");
        // Used only to log the time of a one-off alarm. DateFormat.format accepts a Number and
        // treats it as milliseconds since the epoch, so the stored alarm is logged that way.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                alarmColumns,
                "alarm > 0",
                null,
                null
        );
        // A single Note is reused for every row. The id, alarm, recurrence rule and reminder-fired
        // fields are all overwritten on each pass, so those values never carry over from the
        // previous row.
        final Note dNote = new Note();
        if (cursor != null) {
            try {
                Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes that have existing alarms: " + cursor.getCount());
                // Loop through all notes that have existing alarm
                final AlarmReceiver alarmReceiver = new AlarmReceiver();
                while (cursor.moveToNext()) {
                    // Store already set alarm in alarm manager if an alarm exists
                    dNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    dNote.setAlarm(cursor.getLong(cursor.getColumnIndex("alarm")));
                    dNote.setRecurrenceRule(cursor.getInt(cursor.getColumnIndex("recurrence_rule")));
                    dNote.setReminderFired(cursor.getInt(cursor.getColumnIndex("is_reminder_fired")));
                    NoOpHooks.configureNoteExtra(dNote, NoteTableHelper.class.getSimpleName());
                    // recurrence_rule 0 means a one-off alarm; any other value is logged as
                    // repeating. Both kinds are re-registered by the same setAlarm call.
                    if (dNote.getRecurrenceRule() == 0) {
                        Logger.info(NoteTableHelper.class.getSimpleName(), "Setting non-repeating alarm for: " + formatter.format(dNote.getAlarm()));
                    } else {
                        Logger.info(NoteTableHelper.class.getSimpleName(), "Setting REPEATING alarm for note ID:  " + dNote.getId());
                    }
                    // Only the alarm time and the note id are passed. The recurrence rule read
                    // above affects only which log line is written.
                    alarmReceiver.setAlarm(context, dNote.getAlarm(), dNote.getId());
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for notes with alarms set", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Delete multiple notes permanently from database.
     *
     * @param context       context of caller
     * @param selectionStmt selection statement
     */
    public static void deleteMultipleNotesForever(final Context context, final String selectionStmt) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "deleteMultipleNotesForever()");
        // A null selection is valid. It is simply not logged, and both the cancel step and the
        // delete then cover every note.
        if (selectionStmt != null) {
            Logger.info(NoteTableHelper.class.getSimpleName(), "Selection: " + selectionStmt);
        }
        // Cancel the alarms of the notes to delete
        cancelExistingNoteAlarms(context, selectionStmt);
        final int numDeleted = context.getContentResolver().delete(
                NotesContentProvider.NOTES_URI,
                selectionStmt,
                null
        );
        Logger.info(NoteTableHelper.class.getSimpleName(), "Number of notes permanently deleted: " + numDeleted);
    }

    /**
     * Check if note is locked.
     *
     * @param context context of caller
     * @param id      note ID
     * @return true if note locked otherwise false
     */
    public static boolean isNoteLocked(final Context context, final int id) {
        // Stays false when no row has this id or the query fails.
        boolean isLocked = false;
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                new String[]{"is_locked"},
                "_id = " + id,
                null,
                null
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only a stored value of exactly 1 counts as locked, and any other value reads
                    // as unlocked.
                    isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) == 1;
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database to check if note is locked with ID of " + id, e);
            } finally {
                cursor.close();
            }
        }
        return isLocked;
    }

    /**
     * Cancel existing note alarms.
     *
     * @param context       context of caller
     * @param selectionStmt selection statement
     */
    public static void cancelExistingNoteAlarms(final Context context, final String selectionStmt) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "cancelExistingNoteAlarms()");
        // Uses whatever selection the caller supplies. deleteMultipleNotesForever passes its
        // delete selection here, so both touch the same rows.
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                alarmColumns,
                selectionStmt,
                null,
                null
        );
        // One Note is reused across rows. Only its id and alarm are refreshed on each pass, and
        // those are the only fields this loop reads.
        final Note dNote = new Note();
        final NotificationHelper helper = new NotificationHelper(context);
        if (cursor != null) {
            try {
                final AlarmReceiver alarmReceiver = new AlarmReceiver();
                while (cursor.moveToNext()) {
                    dNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    dNote.setAlarm(cursor.getLong(cursor.getColumnIndex("alarm")));
                    Logger.info(NoteTableHelper.class.getSimpleName(), "Note ID: " + dNote.getId());
                    Logger.info(NoteTableHelper.class.getSimpleName(), "Note alarm: " + dNote.getAlarm());
                    // A system alarm is cancelled only for rows with a positive alarm value.
                    if (dNote.getAlarm() > 0) {
                        Logger.info(NoteTableHelper.class.getSimpleName(), "Cancelling alarm before note deletion...");
                        alarmReceiver.cancelAlarm(context.getApplicationContext(), dNote.getId());
                    }
                    // The notification is cancelled for every matching row, with or without an
                    // alarm.
                    helper.cancelNotification(dNote.getId());
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException querying database for notes with alarms set", e);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Update all notes in the database with a new text size.
     *
     * @param context  context of caller
     * @param fontSize new font size
     */
    public static void updateAllNotesWithNewTextSize(final Context context, final int fontSize) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "updateAllNotesWithNewTextSize()");
        Logger.info(NoteTableHelper.class.getSimpleName(), "New font size: " + fontSize);
        try {
            final ContentValues updateCv = new ContentValues();
            // The selection is null, so every note's font_size is set, with no change to
            // last_modified_date.
            updateCv.put("font_size", fontSize);
            final int rowsUpdated = context.getContentResolver().update(
                    NotesContentProvider.NOTES_URI,
                    updateCv,
                    null,
                    null
            );
            Logger.info(NoteTableHelper.class.getSimpleName(), "Notes updated: " + rowsUpdated);
        } catch (SQLException e) {
            Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException updating notes in database with new text size", e);
        }
    }

    /**
     * Display existing pinned notes in the notification drawer.
     *
     * @param context context of caller
     */
    public static void setupExistingPinnedNotes(final Context context) {
        Logger.debug(NoteTableHelper.class.getSimpleName(), "setupExistingPinnedNotes()");
        // Selects pinned notes only to learn their ids. Each note is then reloaded in full through
        // getNoteById before it is shown.
        final Cursor cursor = context.getContentResolver().query(
                NotesContentProvider.NOTES_URI,
                noteColumns,
                "is_pinned = 1",
                null,
                null
        );
        // Reassigned on each pass from getNoteById, so the setId call only carries the id into
        // that lookup.
        Note dNote = new Note();
        final NotificationHelper helper = new NotificationHelper(context);
        if (cursor != null) {
            try {
                Logger.info(NoteTableHelper.class.getSimpleName(), "Number of pinned notes: " + cursor.getCount());
                while (cursor.moveToNext()) {
                    dNote.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    // Opens a second query for each pinned row. If the row is gone by then,
                    // getNoteById returns a new Note, and that new Note is what gets shown.
                    dNote = getNoteById(context, dNote.getId());
                    // Called once per pinned note, with the complete Note that was reloaded for
                    // it.
                    helper.showPinnedNotification(dNote);
                }
            } catch (SQLException e) {
                Logger.debug(NoteTableHelper.class.getSimpleName(), "SQLException updating notes in database", e);
            } finally {
                cursor.close();
            }
        }
    }
}
