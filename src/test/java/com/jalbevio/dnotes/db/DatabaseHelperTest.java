/*
 * Checks that DatabaseHelper, opened for writing on a fresh app, creates the note, category,
 * user_config and attachment tables, by reading their names back from sqlite_master.
 */
package com.jalbevio.dnotes.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsItsFourTables() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // The IN list keeps any other tables in the file out of the result, and ORDER BY name
        // gives the alphabetical order the assertion compares against.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('note', 'category', 'user_config', 'attachment') ORDER BY name", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("attachment", "category", "note", "user_config"), tables);
    }
}
