/*
 * Exercises NotesContentProvider through the application's ContentResolver under Robolectric, so
 * each call takes the path any client's would: URI matching, column checks, then the database.
 * Three helpers insert a note, list note titles and read one row's title, and the tests combine
 * them to check row URIs, how selections are scoped on row URIs, sort order taken from
 * preferences, and refusal of unknown URIs and columns. Preferences written through PrefsHelper
 * change note order only after the provider's "updateSharedPreferences" call, so the sort test
 * makes that call after each change.
 */
package com.jalbevio.dnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider com.jalbevio.bergnotes.beta.provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    private ContentResolver resolver;
    private PrefsHelper prefs;

    @Before
    public void setUp() {
        // The resolver and PrefsHelper come from the same Robolectric application, so prefs a test
        // writes are the ones the provider reads on its next call.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Title, favourite flag and modified date are the only columns that vary, and content is
     * always empty. The modified string lets the sort test order rows by edited date, e.g. "3" is
     * the newest of "1", "2" and "3".
     */
    private Uri insertNote(String title, int favourite, String modified) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", "");
        values.put("is_favourite", favourite);
        values.put("last_modified_date", modified);
        return resolver.insert(NotesContentProvider.NOTES_URI, values);
    }

    private List<String> noteTitles() {
        List<String> titles = new ArrayList<>();
        // Only the title is projected, so getString(0) is that title; "_id ASC" is the caller's
        // order, which the provider replaces once preferences are loaded.
        try (Cursor c = resolver.query(NotesContentProvider.NOTES_URI, new String[]{"title"}, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    private String titleAt(Uri row) {
        // A null projection returns all columns, hence the lookup by name; a deleted row gives an
        // empty cursor and so null.
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("title")) : null;
        }
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesNotesCategoriesAndAttachments() {
        // the attachment table has no title column: its "name" plays the part here
        for (Uri table : new Uri[]{NotesContentProvider.NOTES_URI, NotesContentProvider.CATEGORIES_URI}) {
            ContentValues values = new ContentValues();
            values.put("title", "one");
            values.put("uuid", "u-1");
            Uri row = resolver.insert(table, values);
            assertNotNull(table.toString(), row);
            // Stripping the trailing "/<id>" from the returned row URI must give back the table
            // URI, e.g. NOTES_URI/7 becomes NOTES_URI.
            assertEquals(table, Uri.parse(row.toString().replaceAll("/\\d+$", "")));
            assertEquals("one", titleAt(row));

            values.put("title", "two");
            // The update goes to the table URI with a uuid selection and must report exactly one
            // changed row.
            assertEquals(1, resolver.update(table, values, "uuid = ?", new String[]{"u-1"}));
            assertEquals("two", titleAt(row));

            // Deleting by row URI with no selection removes just that row, which titleAt can then
            // no longer find.
            assertEquals(1, resolver.delete(row, null, null));
            assertNull(titleAt(row));
        }

        ContentValues attachment = new ContentValues();
        attachment.put("uri", "file:///a.jpg");
        attachment.put("note_uuid", "u-1");
        // Attachments are keyed by note_uuid rather than uuid, and this update goes through the
        // row URI instead of the table.
        Uri row = resolver.insert(NotesContentProvider.ATTACHMENTS_URI, attachment);
        assertEquals(NotesContentProvider.ATTACHMENTS_URI, Uri.parse(row.toString().replaceAll("/\\d+$", "")));
        attachment.put("uri", "file:///b.jpg");
        assertEquals(1, resolver.update(row, attachment, null, null));
        try (Cursor c = resolver.query(NotesContentProvider.ATTACHMENTS_URI, new String[]{"uri"}, "note_uuid = ?", new String[]{"u-1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("file:///b.jpg", c.getString(0));
        }
        // Selections on the table URI also work: deleting by note_uuid removes the one row and
        // leaves the table empty.
        assertEquals(1, resolver.delete(NotesContentProvider.ATTACHMENTS_URI, "note_uuid = ?", new String[]{"u-1"}));
        try (Cursor c = resolver.query(NotesContentProvider.ATTACHMENTS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void singleRowUrisTouchOnlyTheirRow() {
        Uri first = insertNote("first", 0, "1");
        Uri second = insertNote("second", 0, "2");
        ContentValues values = new ContentValues();
        values.put("title", "changed");

        // a selection on a row URI is ANDed onto the id, so it cannot reach the other row
        assertEquals(0, resolver.update(first, values, "title = ?", new String[]{"second"}));
        assertEquals(1, resolver.update(first, values, "title = ? OR title = ?", new String[]{"first", "second"}));
        // The first row is now titled "changed", so neither "x" nor "second" matches it and
        // nothing is deleted, even though row two is titled "second".
        assertEquals(0, resolver.delete(first, "title = ? OR title = ?", new String[]{"x", "second"}));
        assertEquals(1, resolver.delete(second, "title = ?", new String[]{"second"}));
        assertEquals(Arrays.asList("changed"), noteTitles());
        // Rebuilding the URI from the parsed id shows the returned URI is NOTES_URI plus the new
        // id.
        assertEquals("changed", titleAt(ContentUris.withAppendedId(NotesContentProvider.NOTES_URI, ContentUris.parseId(first))));
    }

    @Test
    public void notesAreSortedByTheSortPrefsOnceUpdateSharedPreferencesIsCalled() {
        // Titles a, b and c, with b the only favourite, and edited dates 3, 1 and 2. TITLE ASC
        // with favourites on top gives b, a, c.
        insertNote("a", 0, "3");
        insertNote("b", 1, "1");
        insertNote("c", 0, "2");
        prefs.putString("settings_sort_by", "TITLE");
        prefs.putString("setting_sort_order", "ASC");
        prefs.putBoolean("settings_show_favorite_notes_on_top", true);
        resolver.call(NotesContentProvider.NOTES_URI, "updateSharedPreferences", null, null);
        // the caller's order ("_id ASC") is replaced by the prefs' order for note lists
        assertEquals(Arrays.asList("b", "a", "c"), noteTitles());

        // DESC by title with no favourite lift would give c, b, a, but the list keeps b, a, c
        // until the next call re-reads the prefs.
        prefs.putString("setting_sort_order", "DESC");
        prefs.putBoolean("settings_show_favorite_notes_on_top", false);
        assertEquals("cached until the call", Arrays.asList("b", "a", "c"), noteTitles());
        resolver.call(NotesContentProvider.NOTES_URI, "updateSharedPreferences", null, null);
        assertEquals(Arrays.asList("c", "b", "a"), noteTitles());

        // an unknown stored value falls back to the edited date and is written back
        prefs.putString("settings_sort_by", "SIZE");
        resolver.call(NotesContentProvider.NOTES_URI, "updateSharedPreferences", null, null);
        assertEquals("EDITED_DATE", prefs.getString("settings_sort_by", ""));
        // With DESC still set and no favourite lift, edited dates 3, 2 and 1 give a, c, b.
        assertEquals(Arrays.asList("a", "c", "b"), noteTitles());
    }

    @Test
    public void unknownUrisAndColumnsAreRefused() {
        // The authority is the provider's own, so only the unmatched path can cause the refusal.
        Uri unknown = Uri.parse("content://com.jalbevio.bergnotes.beta.provider/tags");
        for (Runnable call : new Runnable[]{
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, new ContentValues()),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null),
                () -> resolver.query(NotesContentProvider.NOTES_URI, new String[]{"title", "secret"}, null, null, null)}) {
            // AssertionError is not an IllegalArgumentException, so a call that returns normally
            // escapes the catch and fails the test. The last entry shows that one unknown column
            // ("secret") refuses the whole projection.
            try {
                call.run();
                throw new AssertionError("not refused");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
