/*
 * Writes a notes.db by hand in the version 15 layout, stamps it with an older version and closes
 * it, then opens it through DatabaseHelper, whose getWritableDatabase runs the upgrade under test.
 * The checks cover the new version number, fresh uuids, notes relinked from category _id to
 * category uuid, the pincode and the attachment table. They also check that a failing upgrade
 * leaves the file as it was, so a later open can try again.
 */
package com.jalbevio.dnotes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.jalbevio.dnotes.AppStatics;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * notes.db as version 15 had it: no uuid columns, notes name their category by its _id, and no
     * attachment table yet (attachments name their note by the uuid that 16 brings).
     */
    private void createOldDatabase(int version) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notes.db"), null);
        // Here category_uuid holds a category's _id as text, e.g. '2' for Work below, and the
        // upgrade has to replace it with that category's new uuid. The note table has no uuid
        // column, which lets the failure test add one itself.
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, created_date TEXT DEFAULT CURRENT_TIMESTAMP, color INTEGER, font_size INTEGER, last_modified_date TEXT, is_favourite INTEGER DEFAULT 0, is_locked INTEGER DEFAULT 0, is_checklist INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, is_reminder_fired INTEGER DEFAULT 0, recurrence_rule INTEGER DEFAULT 0, is_trash INTEGER DEFAULT 0, is_archive INTEGER DEFAULT 0, category_uuid TEXT, is_pinned INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, color INTEGER, is_hidden INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE user_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, pincode TEXT)");
        db.execSQL("INSERT INTO category (_id, title) VALUES (1, 'Home'), (2, 'Work')");
        // 'at work' names category 2 and 'loose' names none, with an empty string; neither note
        // has a uuid yet.
        db.execSQL("INSERT INTO note (content, category_uuid) VALUES ('at work', '2'), ('loose', '')");
        // A plain pincode: after the upgrade, PasswordHasher.verify must accept the stored value
        // for '1234'.
        db.execSQL("INSERT INTO user_config (_id, pincode) VALUES (1, '1234')");
        db.setVersion(version);
        db.close();
    }

    /**
     * Returns the first column of the first row as text, counts included ("2"). A query with no
     * rows leaves the cursor before the first row and getString throws, so every query passed here
     * must match a row.
     */
    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void version15IsUpgradedTo16() {
        createOldDatabase(15);

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();

        assertEquals(16, db.getVersion());
        String work = one(db, "SELECT uuid FROM category WHERE title = 'Work'");
        assertNotNull(work);
        assertNotEquals(work, one(db, "SELECT uuid FROM category WHERE title = 'Home'"));
        assertEquals(work, one(db, "SELECT category_uuid FROM note WHERE content = 'at work'"));
        // COUNT(DISTINCT uuid) skips NULLs, so "2" means that both notes got a uuid and that the
        // two differ.
        assertEquals("2", one(db, "SELECT COUNT(DISTINCT uuid) FROM note"));
        assertTrue(PasswordHasher.verify("1234", one(db, "SELECT pincode FROM user_config")));
        AttachmentTableHelper.insertAttachment(new Attachment(Uri.parse("file:///x/a.jpg"), "image/jpeg", "att", 1L));
        assertTrue(AttachmentTableHelper.getAttachmentUuids().contains("att"));
    }

    @Test
    public void upgradeFromBefore15RunsThe15To16StepToo() {
        createOldDatabase(14);

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();

        // Starting at 14 with the same layout, the note still ends up linked to Work's uuid, so
        // the 15 to 16 step runs for older starts too.
        assertEquals(one(db, "SELECT uuid FROM category WHERE title = 'Work'"), one(db, "SELECT category_uuid FROM note WHERE content = 'at work'"));
    }

    @Test
    public void failedUpgradeScriptLeavesTheOldVersionToRetry() {
        createOldDatabase(15);
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("notes.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Giving note a uuid column beforehand makes the upgrade's own ALTER on note fail with a
        // duplicate column.
        old.execSQL("ALTER TABLE note ADD COLUMN uuid TEXT");
        old.close();

        try {
            new DatabaseHelper(app).getWritableDatabase();
            fail("upgrade reported as done");
        } catch (SQLiteException expected) {
            // duplicate column: the script stops here
        }
        // Opened read-only straight through SQLiteDatabase, so the check sees the file without the
        // helper trying the upgrade again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("notes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(15, db.getVersion());
        // Column index -1 means category has no uuid column, so no part of the upgrade stayed in
        // the file.
        assertEquals(-1, db.rawQuery("SELECT * FROM category", null).getColumnIndex("uuid"));
        db.close();
    }
}
