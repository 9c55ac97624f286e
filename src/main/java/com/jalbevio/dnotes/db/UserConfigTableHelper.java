package com.jalbevio.dnotes.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Credentials;
import com.jalbevio.dnotes.utils.Logger;

/**
 * Class to present a common API to the database layer and app's UI
 * 
 */
public class UserConfigTableHelper {
	
	public static final String[] userConfigColumns = { "_id", "pincode" };
	
	private static SQLiteDatabase database;
	
	/**
	 * Get the user's config settings (currently just their app pincode).
	 * 
	 * @param context context of caller
	 * @return a Credentials object
	 */
	public static Credentials getUserConfig(final Context context) {
		final Credentials userConfig = new Credentials();
		userConfig.setId("1");
		userConfig.setPincode(getPincode(context));
		return userConfig;
	}
	
	/**
	 * Set the user's app pincode.
	 * 
	 * @param context context of caller
	 * @param pincode pincode to set
	 */
	public static void setPincode(final Context context, final String pincode) {
		Logger.debug(UserConfigTableHelper.class.getSimpleName(), "setPincode()");
		final DatabaseHelper databaseHelper = new DatabaseHelper(context);
		database = databaseHelper.getWritableDatabase();
		
		// Check if user config table contains a row with ID = 1
		final String sqlQuery = "SELECT * FROM user_config WHERE _id = 1";
		final Cursor cursor = database.rawQuery(sqlQuery, null);
		
		// A null pincode is refused before any write, so the stored value is never replaced by
		// null.
		if (pincode == null || cursor == null) {
			es.dmoral.toasty.Toasty.error(DNApplication.getAppContext(), DNApplication.getAppContext().getString(R.string.error), Toast.LENGTH_SHORT).show(); 
			Logger.warning(UserConfigTableHelper.class.getSimpleName(), "pincode is null");
			if (cursor != null) cursor.close();
			database.close();
			return;
		}
		
		try {
			final ContentValues values = new ContentValues();
			values.put("pincode", pincode);
			// user_config holds at most one row, _id = 1, which is updated if present. Otherwise a
			// row is inserted with only the pincode.
			if (cursor.moveToFirst()) {
				Logger.info(UserConfigTableHelper.class.getSimpleName(), "Row in user_config exists");
				database.update("user_config", values, "_id = 1", null);
			} else {
				Logger.info(UserConfigTableHelper.class.getSimpleName(), "Inserting new record");
				// New user's pincode
				database.insert("user_config", null, values);
			}
		} catch (SQLException e) {
			Logger.debug(UserConfigTableHelper.class.getSimpleName(), "SQLException accessing database for user config", e);
		} finally {
			cursor.close();
			database.close();
		}
	}
	
	/**
	 * Retrieve the user's configuration (currently just their app pincode).
	 * 
	 * @param context context of caller
	 * @return String of pincode
	 */
	public static String getPincode(final Context context) {
		Logger.debug(UserConfigTableHelper.class.getSimpleName(), "getPincode()");
		final DatabaseHelper databaseHelper = new DatabaseHelper(context);
		database = databaseHelper.getReadableDatabase();
		
		// Check if user config table contains a row with ID = 1
		final String sqlQuery = "SELECT * FROM user_config WHERE _id = 1";
		final Cursor cursor = database.rawQuery(sqlQuery, null);
		String pincode = "";
		
		// With no row, the empty string is returned, which callers see as no pincode.
		if (cursor != null && cursor.moveToFirst()) {
			try {
				Logger.info(UserConfigTableHelper.class.getSimpleName(), "Row in user_config exists");
				pincode = cursor.getString(cursor.getColumnIndex("pincode"));
			} catch (SQLException e) {
				pincode = "";
				Logger.debug(UserConfigTableHelper.class.getSimpleName(), "SQLException querying database for user config", e);
			} finally {
				cursor.close();
				database.close();
			}
		} else {
			if (cursor != null) cursor.close();
			database.close();
		}
		return pincode;
	}
	
	/**
	 * Check if the user's app pincode has been set (currently just their app pincode).
	 * 
	 * @param context context of caller
	 * @return true if pincode has been set, otherwise false
	 */
	public static boolean isPincodeSet(final Context context) {
		Logger.debug(UserConfigTableHelper.class.getSimpleName(), "isPincodeSet()");
		final DatabaseHelper databaseHelper = new DatabaseHelper(context);
		database = databaseHelper.getReadableDatabase();
		
		// Check if user config table contains a row with ID = 1 with valid pincode
		final String sqlQuery = "SELECT * FROM user_config WHERE _id = 1";
		final Cursor cursor = database.rawQuery(sqlQuery, null);
		String pincode = "";
		
		if (cursor != null && cursor.moveToFirst()) {
			try {
				Logger.info(UserConfigTableHelper.class.getSimpleName(), "Row in user_config exists");
				pincode = cursor.getString(cursor.getColumnIndex("pincode"));
			} catch (Exception e) {
				Logger.debug(UserConfigTableHelper.class.getSimpleName(), "SQLException querying database for user config", e);
			} finally {
				cursor.close();
				database.close();
			}
		} else {
			if (cursor != null) cursor.close();
			database.close();
		}
		return !TextUtils.isEmpty(pincode) && pincode.length() >= 4;
	}
}
