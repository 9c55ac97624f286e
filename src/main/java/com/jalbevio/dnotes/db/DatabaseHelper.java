/*
 * Manages the SQLite store for notes, categories, user config and attachments, creating the
 * current schema on first use and stepping older databases up one version at a time. onUpgrade
 * walks each version step, runs an asset SQL script for it through runMigrationScript and
 * executeScript, and after the 15 to 16 script calls migrateFrom15To16. That Java step gives
 * categories and notes random UUIDs, rewrites each note's category link from a numeric id to the
 * matching category UUID, and hashes a short stored pincode. createTablesIfNotExist can be called
 * on its own to add the category, user_config and attachment tables to an open database.
 */
package com.jalbevio.dnotes.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "d";

	private final Context context;

	public DatabaseHelper(Context context) {
		// Version 16 is what onUpgrade counts up to; SQLiteOpenHelper calls onCreate or onUpgrade
		// only when a database is first opened.
		super(context, "notes.db", null, 16);
		this.context = context;
		Logger.verbose(TAG, "DatabaseHelper()");
	}

	/**
	 * Must run after the 15 to 16 script, since it writes uuid columns that this code does not
	 * create.
	 */
	private void migrateFrom15To16(final SQLiteDatabase db) {
		Logger.verbose(TAG, "upgradingFrom15to16()");
		ContentValues contentValues = new ContentValues();
		Cursor c = db.query("category", new String[]{"_id"}, null, null, null, null, null);
		// Maps each category's integer _id to its new UUID, so the note pass below can translate
		// links.
		Map<Integer, String> mapCatIds = new HashMap<>();
		if (c != null) {
			Logger.debug(TAG, "Number of categories: " + c.getCount());
			try {
				while (c.moveToNext()) {
					Category cat = new Category();
					cat.setId(c.getInt(c.getColumnIndex("_id")));
					cat.setUuid(UUID.randomUUID().toString());
					// The same ContentValues is reused, and only its uuid key is overwritten on
					// each row.
					contentValues.put("uuid", cat.getUuid());
					mapCatIds.put(cat.getId(), cat.getUuid());
					Logger.debug(TAG, "New category UUID: " + cat.getUuid());
					int updated = db.update("category", contentValues, "_id=" + cat.getId(), null);
					Logger.debug(TAG, String.format("Number of categories with ID '%d' updated: %d", cat.getId(), updated));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		c = db.query("note", new String[]{"_id", "category_uuid"}, null, null, null, null, null);
		if (c != null) {
			Logger.debug(TAG, "Number of notes: " + c.getCount());
			try {
				while (c.moveToNext()) {
					Note note = new Note();
					int idIndex = c.getColumnIndex("_id");
					note.setId(c.getInt(idIndex));
					note.setUuid(UUID.randomUUID().toString());
					// Before this step category_uuid holds a category's integer id as text, e.g.
					// "3".
					note.setCategoryId(c.getString(c.getColumnIndex("category_uuid")));
					// With "3" mapped to a new UUID the note gets that UUID; an empty value or an
					// id with no category keeps its old text. A non-numeric value makes
					// Integer.valueOf throw, the catch logs it, and later notes are not updated.
					if (!TextUtils.isEmpty(note.getCategoryId()) && !mapCatIds.isEmpty() && mapCatIds.containsKey(Integer.valueOf(note.getCategoryId()))) {
						note.setCategoryId(mapCatIds.get(Integer.valueOf(note.getCategoryId())));
					}
					contentValues = new ContentValues();
					contentValues.put("uuid", note.getUuid());
					contentValues.put("category_uuid", note.getCategoryId());
					// Update UUID and category UUID of the note
					int i = db.update("note", contentValues, "_id=" + note.getId(), null);
					Logger.debug(TAG, String.format("Number of notes with ID '%d' updated: %d", note.getId(), i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		}

		// Only the row with _id 1 is read for the pincode.
		c = db.query("user_config", UserConfigTableHelper.userConfigColumns, "_id = 1", null, null, null, null);
		if (c != null && c.moveToFirst()) {
			try {
				String pincode = c.getString(c.getColumnIndex("pincode"));
				// If not empty
				if (!TextUtils.isEmpty(pincode)) {
					// If character length <= 8
					if (pincode.length() <= 8) {
						String hashedPassword = PasswordHasher.hash(pincode);
						ContentValues userConfig = new ContentValues();
						userConfig.put("pincode", hashedPassword);
						int rowsUpdated = db.update("user_config", userConfig, "_id = 1", null);
						if (rowsUpdated == 1) {
							Logger.debug(TAG, "Pincode successfully hashed");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}
	}

	/**
	 * A step with no script still works, because AssetManager.open throws an IOException for a
	 * missing asset, which is only logged. SQL errors are not IOExceptions and reach onUpgrade.
	 */
	private void runMigrationScript(SQLiteDatabase db, Context context, String sqlFileToRun) {
		if (!TextUtils.isEmpty(sqlFileToRun)) {
			Logger.debug(TAG, "Script found. Executing...");
			AssetManager am = context.getAssets();
			BufferedReader br = null;
			try {
				InputStream inputStream = am.open(sqlFileToRun);
				InputStreamReader isr = new InputStreamReader(inputStream);
				br = new BufferedReader(isr);

				executeScript(db, br);

			} catch (IOException e) {
				Logger.error(TAG, "IOException: ", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						Logger.error(TAG, "IOException: ", e);
					}
				}
			}
		} else {
			Logger.debug(TAG, "SQL script file name is empty");
		}
	}

	/**
	 * Lines build up until one ends in ";", then the whole block runs as one statement. For
	 * "CREATE TABLE t (", "a TEXT);" both lines run together. A final block with no closing ";" is
	 * never run, and "x; " with a trailing space does not end a statement.
	 */
	private void executeScript(SQLiteDatabase db, BufferedReader br) throws IOException {
		String line;
		StringBuilder statement = new StringBuilder();
		while ((line = br.readLine()) != null) {
			statement.append(line).append("\n");
			if (line.endsWith(";")) {
				db.execSQL(statement.toString());
				statement = new StringBuilder();
			}
		}
	}

	/**
	 * Opening the database here may first trigger onCreate or onUpgrade. The note table is not
	 * created here, and the connection is closed before returning.
	 */
	public void createTablesIfNotExist() {
		Logger.verbose(TAG, "createTablesIfNotExist()");
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("CREATE TABLE IF NOT EXISTS category (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, color INTEGER, is_hidden INTEGER DEFAULT 0, uuid TEXT )");
			db.execSQL("CREATE TABLE IF NOT EXISTS user_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, pincode TEXT )");
			db.execSQL("CREATE TABLE IF NOT EXISTS attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, mime_type TEXT, uuid TEXT, created_date INTEGER, note_uuid TEXT, name TEXT, size INTEGER, length INTEGER)");
			db.close();
		} catch (Exception e) {
			Logger.error(TAG, "Exception creating database tables(if not exists): ", e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.verbose(TAG, "onCreate()");
		// Creates the current version 16 schema directly, so a new install runs no migration
		// scripts.
		db.execSQL("CREATE TABLE IF NOT EXISTS note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, created_date TEXT DEFAULT CURRENT_TIMESTAMP, color INTEGER, font_size INTEGER, last_modified_date TEXT, is_favourite INTEGER DEFAULT 0, is_locked INTEGER DEFAULT 0, is_checklist INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, is_reminder_fired INTEGER DEFAULT 0, recurrence_rule INTEGER DEFAULT 0, is_trash INTEGER DEFAULT 0, is_archive INTEGER DEFAULT 0, category_uuid TEXT, is_pinned INTEGER DEFAULT 0, uuid TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS category (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, color INTEGER, is_hidden INTEGER DEFAULT 0, uuid TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS user_config (_id INTEGER PRIMARY KEY AUTOINCREMENT, pincode TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS attachment (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, mime_type TEXT, uuid TEXT, created_date INTEGER, note_uuid TEXT, name TEXT, size INTEGER, length INTEGER)");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.verbose(TAG, "onDowngrade()");
		Logger.debug(TAG, "Do nothing.");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.verbose(TAG, "onUpgrade()");
		Logger.debug(TAG, "Updating table from " + oldVersion + " to " + newVersion);
		try {
			// From version 14 to 16 this runs sql/from_14_to_15.sql, then sql/from_15_to_16.sql,
			// then migrateFrom15To16.
			for (int version = oldVersion; version < newVersion; version++) {
				String migrationFileName = String.format("sql/from_%d_to_%d.sql", version, version + 1);
				Logger.debug(TAG, "Looking for migration file: " + migrationFileName);
				runMigrationScript(db, context, migrationFileName);

				// The Java migration runs on the 15 to 16 step, after that step's script.
				if (version == 15) {
					migrateFrom15To16(db);
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "Exception running upgrade script: ", e);
			// Rethrown so the upgrade is rolled back and the version stays, to be retried
			throw e;
		}
	}
}
