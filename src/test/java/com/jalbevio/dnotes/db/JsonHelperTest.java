/*
 * Exercises JsonHelper's backup export and import against the app's database. First it checks
 * detectJsonType's classification of each format, then createDatabaseFromJson for a version 1
 * backup, a single-note export, a versionless backup, the letter-keyed old array and plain text.
 * Notes are seeded through NoteTableHelper and read back through NotesContentProvider's notes URI
 * by the notes helper. That helper flattens each row to a sorted "a|b" string, so the assertions
 * do not depend on row order.
 */
package com.jalbevio.dnotes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.jalbevio.dnotes.AppStatics;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.JsonHelper.JsonType;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Credentials;
import com.jalbevio.dnotes.model.JsonMeta;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.NotesBackup;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();
    /** An old backup as isOldFormat knows it: an array whose records key their fields by letters. */
    private static final String OLD_BACKUP = "[\r\n{\"a\":3,\"b\":-1,\"c\":18,\"d\":\"Old title\",\"e\":\"old note\",\"f\":\"2016 01 02  10:00:00\","
            + "\"g\":\"2016 01 03  11:00:00\",\"h\":1,\"k\":0},\r\n{\"a\":4,\"b\":-1,\"c\":18,\"d\":\"\",\"e\":\"second old note\",\"k\":0}\r\n]";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only uuid, content and last-modified date are set, the fields the merge tests depend on.
     * Dates are written like "2020 01 01  10:00:00", with two spaces, and the merge compares them
     * to pick the newer note.
     */
    private static Note note(String uuid, String content, String lastModified) {
        Note note = new Note();
        note.setUuid(uuid);
        note.setContent(content);
        note.setLastModifiedDate(lastModified);
        return note;
    }

    /** Column values of every note joined as "a|b|...", sorted. */
    private List<String> notes(String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(NotesContentProvider.NOTES_URI, columns, null, null, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(c.getString(i));
                }
                // A NULL column comes back from getString as null, which String.join writes as
                // "null". An empty column adds nothing, so a row can end with a bare bar.
                rows.add(String.join("|", row));
            }
        }
        // Sorting makes the list independent of the order the provider returns rows in.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void detectsEachFormat() {
        JsonHelper json = new JsonHelper();
        assertEquals(JsonType.TYPE_JSON_NEW_VERSION_1, json.detectJsonType(json.createJsonFromDatabase()));
        int id = NoteTableHelper.insertNote(note("u1", "milk", "2020 01 01  10:00:00"));
        assertEquals(JsonType.TYPE_JSON_NEW_VERSION_1, json.detectJsonType(json.createJsonFromDatabase()));
        assertEquals(JsonType.TYPE_JSON_SINGLE_NOTE, json.detectJsonType(json.createJsonForNote(id)));
        // An object with notes and categories but no jsonMeta key counts as versionless.
        assertEquals(JsonType.TYPE_JSON_NEW_VERSIONLESS, json.detectJsonType("{\"notes\":[],\"categories\":[]}"));
        assertEquals(JsonType.TYPE_JSON_OLD_VERSIONLESS, json.detectJsonType(OLD_BACKUP));
        assertEquals(JsonType.TYPE_JSON_PLAIN_TEXT_INSERT, json.detectJsonType("milk, eggs"));
        // Broken JSON is classed as plain text instead of making detection fail.
        assertEquals(JsonType.TYPE_JSON_PLAIN_TEXT_INSERT, json.detectJsonType("{\"notes\": [, \"categories\""));
    }

    @Test
    public void versionOneMergesByUuidAndTheNewerNoteWins() throws Exception {
        NoteTableHelper.insertNote(note("a", "a stored", "2020 01 01  10:00:00"));
        NoteTableHelper.insertNote(note("b", "b stored", "2022 01 01  10:00:00"));
        NotesBackup backup = new NotesBackup();
        backup.setNotes(Arrays.asList(note("a", "a restored", "2021 01 01  10:00:00"),
                note("b", "b restored", "2021 01 01  10:00:00"), note("c", "c restored", "2021 01 01  10:00:00")));
        backup.setCategories(Arrays.asList(new Category(0, "Work", 1, 0, "cat")));
        // a file of a type that has no MIME type
        backup.setAttachments(Arrays.asList(new Attachment(Uri.parse("file:///x/att.xyz"), null, "att", 1L)));
        backup.setUserConfig(new Credentials("1", "1234"));
        // JsonMeta(1) marks the backup as version 1, the format that merges notes by uuid.
        backup.setJsonMeta(new JsonMeta(1));

        JsonHelper json = new JsonHelper();
        json.createDatabaseFromJson(json.getGson().toJson(backup));
        // Importing the same backup twice must not duplicate anything: afterwards there are three
        // notes, one category and one attachment.
        json.createDatabaseFromJson(json.getGson().toJson(backup));

        // Stored a is dated 2020 and b 2022, while every restored note is dated 2021. So a's
        // restored copy is newer and replaces it, b keeps its stored content, and c, which is
        // unknown, is inserted.
        assertEquals(Arrays.asList("a|a restored", "b|b stored", "c|c restored"), notes("uuid", "content"));
        assertEquals(1, CategoryTableHelper.getListOfCategories(null, false).size());
        assertEquals(Arrays.asList("att"), new ArrayList<>(AttachmentTableHelper.getAttachmentUuids()));
        assertTrue(PasswordHasher.verify("1234", UserConfigTableHelper.getPincode(app)));
    }

    @Test
    public void singleNoteImportUpdatesTheStoredNoteOnlyWhenNewer() throws Exception {
        JsonHelper json = new JsonHelper();
        // Exporting the stored note and parsing it back gives a Note that carries the row's uuid
        // u1, so each import below targets that row.
        Note exported = json.getGson().fromJson(json.createJsonForNote(
                NoteTableHelper.insertNote(note("u1", "first", "2020 01 01  10:00:00"))), Note.class);

        exported.setContent("older");
        exported.setLastModifiedDate("2019 01 01  10:00:00");
        json.createDatabaseFromJson(json.getGson().toJson(exported));
        exported.setContent("newer");
        exported.setLastModifiedDate("2021 01 01  10:00:00");
        json.createDatabaseFromJson(json.getGson().toJson(exported));

        // The imports were dated 2019, before the stored 2020, and then 2021, after it. The end
        // state is a single row u1 with the newer content, not a second row.
        assertEquals(Arrays.asList("u1|newer"), notes("uuid", "content"));
    }

    @Test
    public void versionlessImportGivesNewUuidsAndRelinksCategories() throws Exception {
        // The note names its category by categoryId "3", the backup category's id, not by its
        // uuid.
        String backup = "{\"notes\":[{\"uuid\":\"u1\",\"content\":\"filed\",\"categoryId\":\"3\"}],"
                + "\"categories\":[{\"id\":3,\"title\":\"Home\",\"uuid\":\"old\"}],\"userConfig\":{\"pincode\":\"1234\"}}";
        new JsonHelper().createDatabaseFromJson(backup);

        Category home = CategoryTableHelper.getListOfCategories(null, false).get(0);
        // A versionless import does not keep the backup's uuids: the category's "old" is replaced.
        assertNotEquals("old", home.getUuid());
        String note = notes("uuid", "category_uuid").get(0);
        // "\\|" escapes the bar, which split reads as a regex. The note's uuid is not u1, and its
        // category_uuid equals the new category uuid, so the link went through id 3.
        assertNotEquals("u1", note.split("\\|")[0]);
        assertEquals(home.getUuid(), note.split("\\|")[1]);
        assertTrue(PasswordHasher.verify("1234", UserConfigTableHelper.getPincode(app)));
    }

    @Test
    public void oldBackupRecordsBecomeUncategorisedNotes() throws Exception {
        new JsonHelper().createDatabaseFromJson(OLD_BACKUP);

        List<String> notes = notes("title", "content", "created_date", "last_modified_date", "font_size", "is_favourite", "category_uuid");
        // The first record's values come back as title, content, created and last-modified dates,
        // font size 18 and favourite 1. The second has no date or favourite keys, so those read
        // back as null and 0. Both notes get an empty category_uuid, hence the trailing bar.
        assertEquals(Arrays.asList("Old title|old note|2016 01 02  10:00:00|2016 01 03  11:00:00|18|1|",
                "|second old note|null|null|18|0|"), notes);
        List<String> uuids = notes("uuid");
        // Each old record gets a uuid of its own.
        assertNotEquals(uuids.get(0), uuids.get(1));
    }

    @Test
    public void plainTextBecomesOneNote() throws Exception {
        new JsonHelper().createDatabaseFromJson("milk, eggs");

        // The whole text becomes the content of a single note.
        assertEquals(Arrays.asList("milk, eggs"), notes("content"));
    }
}
