/*
 * Builds SQL WHERE strings for the note lists from fixed trash, archive, favourite, locked and
 * reminder conditions, plus two clauses computed once in the constructor. The constructor queries
 * the content provider for hidden categories and for attachment owners, so each instance reflects
 * the data at the moment it was created. Categories hidden or attachments added later show up only
 * in a new instance. Every list except the category list appends the hidden-category clause to its
 * base condition.
 */
package com.jalbevio.dnotes.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class NoteSelections {
    private static final String TAG = "c";

    /**
     * Active means neither trashed nor archived, and the favourite, locked and reminder conditions
     * start from the same two tests.
     */
    private final String activeSelection = "is_trash = 0 AND is_archive = 0";
    private final String archivedSelection = "is_trash = 0 AND is_archive = 1";
    private final String favouriteSelection = "is_trash = 0 AND is_archive = 0 AND is_favourite = 1";
    private final String lockedSelection = "is_trash = 0 AND is_archive = 0 AND is_locked = 1";
    /**
     * A note counts as a reminder while its alarm value is positive, or once its reminder has
     * fired.
     */
    private final String reminderSelection = "is_trash = 0 AND is_archive = 0 AND (alarm > 0 OR is_reminder_fired = 1)";
    /**
     * The %s is inserted verbatim, so the caller must pass the uuid already quoted.
     */
    private final String categorySelectionFormat = "category_uuid = %s AND is_trash = 0 ";
    private final String hiddenCategoryClause;
    private final String attachmentClause;

    public NoteSelections() {
        // Both clauses query the provider here, so the application context must already be
        // available.
        hiddenCategoryClause = buildHiddenCategoryClause();
        attachmentClause = buildAttachmentClause();
    }

    private String buildHiddenCategoryClause() {
        StringBuilder selection = new StringBuilder();

        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(
                NotesContentProvider.CATEGORIES_URI,
                new String[]{"uuid"},
                "is_hidden = 1",
                null, null
        );
        if (cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    // Each hidden category adds one exclusion, e.g. hidden uuids a and b give "
                    // AND category_uuid != 'a' AND category_uuid != 'b'". With none, the clause is
                    // empty and adds nothing.
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    // Exclude hidden categories
                    selection
                            .append(" AND ")
                            .append("category_uuid")
                            .append(" != '")
                            .append(uuid)
                            .append("'");
                }
                Logger.debug(TAG, "Custom category selection string: " + selection.toString());
            } catch(SQLException ex) {
                Logger.error(TAG, "SQLException querying database for categories", ex);
            } finally {
                cursor.close();
            }
        }

        return selection.toString();
    }

    private String buildAttachmentClause() {
        StringBuilder selection = new StringBuilder();

        // A set is used because a note with several attachments appears once per attachment in the
        // cursor.
        Set<String> uuids = new HashSet<>();
        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        Cursor cursor = resolver.query(
                NotesContentProvider.ATTACHMENTS_URI,
                new String[]{"note_uuid"},
                null, null, null
        );
        if (cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    String uuid = cursor.getString(cursor.getColumnIndex("note_uuid"));
                    uuids.add(uuid);
                }
            } catch(SQLException ex) {
                Logger.error(TAG, "SQLException querying database for attachments", ex);
            } finally {
                cursor.close();
            }
        }

        // Set an "always false" subclause to kick off the chain
        if (!uuids.isEmpty()) {
            // For example, note uuids x and y give " AND ( _id = -1 OR uuid = 'x' OR uuid = 'y')",
            // so every uuid can be prefixed with OR in the same way.
            selection.append(" AND ( ").append("_id").append(" = -1");
            for(String uuid : uuids) {
                selection.append(" OR ")
                        .append("uuid")
                        .append(" = '")
                        .append(uuid)
                        .append("'");
            }
            selection.append(")");

            Logger.debug(TAG, "Custom attachment selection string:" + selection.toString());
        }

        return selection.toString();
    }

    public String activeNotes() {
        return activeSelection + hiddenCategoryClause;
    }

    public String categoryNotes(String categoryUUID) {
        // Unlike the other lists, this one keeps archived notes and skips the hidden-category
        // clause, e.g. "'abc'" gives "category_uuid = 'abc' AND is_trash = 0 ".
        return String.format(categorySelectionFormat, categoryUUID);
    }

    public String archivedNotes() {
        return archivedSelection + hiddenCategoryClause;
    }

    public String favouriteNotes() {
        return favouriteSelection + hiddenCategoryClause;
    }

    public String lockedNotes() {
        return lockedSelection + hiddenCategoryClause;
    }

    public String attachmentNotes() {
        return activeSelection + hiddenCategoryClause +
                (TextUtils.isEmpty(attachmentClause) ? " AND " + "_id" + " = -1" : attachmentClause);
    }

    public String reminderNotes() {
        return reminderSelection + hiddenCategoryClause;
    }
}
