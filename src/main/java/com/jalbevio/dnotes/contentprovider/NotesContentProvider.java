/*
 * Serves notes, categories and attachments from the SQLite database through content URIs. Each URI
 * maps to a table and, in its '/#' form, to one row by its _ID. query, insert, update and delete
 * all use the same matcher codes 1 to 6: odd codes are whole tables and even codes are single
 * rows. Note lists are sorted here using sort settings cached in fields by loadPreferences, which
 * runs at creation and again whenever a caller invokes call with "updateSharedPreferences". Writes
 * notify the content resolver, so cursors that query registered on the same URI are told to
 * reload.
 */
package com.jalbevio.dnotes.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jalbevio.dnotes.actions.SortOptionsSheet;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.DatabaseHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.Arrays;
import java.util.HashSet;

public class NotesContentProvider extends ContentProvider {

  private final static String TAG = NotesContentProvider.class.getSimpleName();

  // Content URIs for the notes, categories and attachments tables
  public static final Uri NOTES_URI = Uri.parse("content://com.jalbevio.bergnotes.beta.provider/notes");
  public static final Uri CATEGORIES_URI = Uri.parse("content://com.jalbevio.bergnotes.beta.provider/categories");
  public static final Uri ATTACHMENTS_URI = Uri.parse("content://com.jalbevio.bergnotes.beta.provider/attachments");

  // UriMatcher that is used to handle incoming URI's
  private static final UriMatcher URI_MATCHER;
  static {
    // Codes 1, 3 and 5 match a whole table, and codes 2, 4 and 6 match the same table with a
    // numeric row id as the last segment; every switch in this class relies on that pairing. Any
    // other URI gives NO_MATCH and falls into the default branches.
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "notes", 1);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "notes/#", 2);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "categories", 3);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "categories/#", 4);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "attachments", 5);
    URI_MATCHER.addURI("com.jalbevio.bergnotes.beta.provider", "attachments/#", 6);
  }

  // Reference to the helper that helps setting up the SQLite database
  private DatabaseHelper dbHelper;
  // SORTING FIELDS
  private SortOptionsSheet.SortBy sortField;
  /**
   * Held with a leading space, e.g. " DESC", so it can be appended directly after a column name in
   * an ORDER BY clause.
   */
  private String sortOrder;
  /**
   * When true, note lists get is_favourite DESC as their first sort key; it defaults to true if
   * the preference was never stored.
   */
  private boolean favoritesOnTop;

  @Override
  public boolean onCreate() {
    dbHelper = new DatabaseHelper(getContext());
    // The sort fields must be filled before the first query, because query switches on sortField
    // for note lists.
    loadPreferences();
    return false;
  }

  /**
   * An unset key yields EDITED_DATE. A stored name that is not a SortBy constant makes valueOf
   * throw, so the preference is overwritten with EDITED_DATE and that constant is returned; for
   * example, a stored "XYZ" reads as EDITED_DATE from then on.
   */
  private SortOptionsSheet.SortBy readSortField(PrefsHelper prefs) {
    try {
      return SortOptionsSheet.SortBy.valueOf(prefs.getString("settings_sort_by", SortOptionsSheet.SortBy.EDITED_DATE.name()));
    }catch (Exception e){
      Logger.warning(TAG,"Exception parsing value of SortBy from preferences");
      prefs.putString("settings_sort_by", SortOptionsSheet.SortBy.EDITED_DATE.name());
      return SortOptionsSheet.SortBy.EDITED_DATE;
    }
  }

  /**
   * Uses the same recovery as readSortField but for the direction, defaulting to DESC. The
   * returned text is later spliced into SQL right after a column name.
   */
  private String readSortOrder(PrefsHelper prefs) {
    try {
      return String.valueOf(SortOptionsSheet.SortOrder.valueOf(prefs.getString("setting_sort_order",
          SortOptionsSheet.SortOrder.DESC.name())));
    }catch (Exception e){
      Logger.warning(TAG,"Exception parsing value of SortOrder from preferences");
      prefs.putString("setting_sort_order", SortOptionsSheet.SortOrder.DESC.name());
      return String.valueOf(SortOptionsSheet.SortOrder.DESC);
    }
  }

  private void loadPreferences() {
    Logger.debug(TAG, "updateSharedPreferences()");
    PrefsHelper prefs = PrefsHelper.getInstance(getContext());
    sortField = readSortField(prefs);
    // The leading space separates the column from the direction when they are concatenated, e.g.
    // "title" + " DESC".
    sortOrder = " " + readSortOrder(prefs);
    favoritesOnTop = prefs.getBoolean("settings_show_favorite_notes_on_top", true);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Lets other components refresh the cached sort settings after changing preferences; any other
    // method name is ignored, and null is always returned.
    if(method.equals("updateSharedPreferences")) this.loadPreferences();
    return null;
  }

  @Override
  public String getType(Uri uri) {
    // Maps the matcher code to a MIME type, dir for a whole table and item for one row; an unknown
    // URI gives null rather than an exception.
    switch (URI_MATCHER.match(uri)) {
      case 1:
        return "vnd.android.cursor.dir/notes";
      case 2:
        return "vnd.android.cursor.item/note";
      case 3:
        return "vnd.android.cursor.dir/categories";
      case 4:
        return "vnd.android.cursor.item/category";
      case 5:
        return "vnd.android.cursor.dir/attachments";
      case 6:
        return "vnd.android.cursor.item/attachment";
      default:
        return null;
    }
  }

  /**
   * Validates the projection, picks the table from the URI and, for a row URI, restricts the query
   * to its _ID. The caller's sortOrder argument is replaced: notes use the cached preferences,
   * categories use title ASC, attachments use _ID ASC, and single rows get no order. Any exception
   * during the query is logged and null is returned. A non-null cursor is registered for change
   * notifications on the requested URI.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Logger.debug(TAG, "query()");
    Logger.info(TAG, "uri.toString(): " + uri.toString());
    // Using SQLiteQueryBuilder instead of query() method
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // Check if the caller has requested a column which does not exists
    if (projection != null) Logger.info(TAG, "Projection: " + Arrays.toString(projection));
    // For checkProjection to accept a non-null projection, the last segment must be notes,
    // categories or attachments. A row URI therefore passes only with a null projection.
    checkProjection(projection, uri.getLastPathSegment());
    // Set the table and, for a single record, its row restriction
    int uriType = URI_MATCHER.match(uri);
    switch (uriType) {
      case 1: case 3: case 5:
        Logger.info(TAG, "case " + (uriType == 1 ? "NOTE_LIST" : uriType == 3 ? "CATEGORY_LIST" : "ATTACHMENT_LIST") + " - URI type: " + uriType);
        queryBuilder.setTables(uriType == 1 ? "note" : uriType == 3 ? "category" : "attachment");
        break;
      case 2: case 4: case 6:
        Logger.info(TAG, "case " + (uriType == 2 ? "NOTE_ID" : uriType == 4 ? "CATEGORY_ID" : "ATTACHMENT_ID") + " - URI type: " + uriType);
        queryBuilder.setTables(uriType == 2 ? "note" : uriType == 4 ? "category" : "attachment");
        // The '#' pattern only matches digits, so the clause is e.g. _id=42; the builder ANDs it
        // with the caller's selection.
        queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    Cursor cursor = null;
    try {
      if (uriType == 1) {
        Logger.info(TAG,"Sorting for NOTE_LIST table");
        // With favorites on top, title sorting and DESC, the clause becomes "is_favourite DESC,
        // title DESC"; without favorites on top it is just "title DESC".
        String primarySortOrder = favoritesOnTop ? "is_favourite" + " DESC, " : "";
        Logger.info(TAG,"Sort order: " + this.sortOrder);
        Logger.info(TAG,"Primary sort(is_favourite DESC / \"\"): " + primarySortOrder);
        Logger.info(TAG,"Secondary sort: " + sortField);

        // The parameter sortOrder is reused to hold the full ORDER BY clause, while this.sortOrder
        // holds only the direction. A sortField constant with no case here leaves the cursor null.
        switch (sortField) {
          case TITLE:
            sortOrder = primarySortOrder + "title" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;

          case EDITED_DATE:
            sortOrder = primarySortOrder + "last_modified_date" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;

          case CREATED_DATE:
            sortOrder = primarySortOrder + "created_date" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;

          case CATEGORY:
            sortOrder = primarySortOrder + "category_uuid" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;

          case REMINDER:
            sortOrder = primarySortOrder + "alarm" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;

          case COLOR:
            sortOrder = primarySortOrder + "color" + this.sortOrder;
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        }
      }else if (uriType == 3) {
        Logger.info(TAG,"Sorting for CATEGORY_LIST table");
        // Categories always sort by title ascending, regardless of the note sort preferences.
        sortOrder = "title" + " ASC";
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
      }else if (uriType == 5) {
        Logger.info(TAG,"Sorting for ATTACHMENT_LIST table");
        sortOrder = BaseColumns._ID + " ASC";
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
      }else {
        Logger.info(TAG,"No sorting, retrieving ONE record from " +
            (uriType == 2 ? "NOTES" : uriType == 4 ? "CATEGORIES" : "ATTACHMENTS") + " table");
        cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, null);
      }
    }catch (Exception e){ Logger.error(TAG,"Exception querying database from content provider", e); }
    // Make sure that potential listeners are getting notified
    if(cursor != null && getContext() != null)
      try{ cursor.setNotificationUri(getContext().getContentResolver(), uri); }
      catch (NullPointerException e){ Logger.debug(TAG,"NullPointerException registering content watcher for URI changes", e); }
    return cursor;
  }

  /**
   * Only whole-table URIs accept inserts; a row URI or an unknown URI throws
   * IllegalArgumentException. SQLiteDatabase.insert returns -1 on failure, so any id not above
   * zero returns null without notifying. Otherwise the new row's URI, e.g. NOTES_URI/7 for id 7,
   * is returned and its observers are notified.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Logger.debug(TAG, "insert()");
    int uriType = URI_MATCHER.match(uri);
    SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
    long id;
    Uri insertUri;
    Logger.info(TAG, "Uri type: " + uriType);
    switch (uriType) {
      case 1:
        id = sqlDB.insert("note", null, values);
        if (id > 0) {
          Logger.info(TAG, "case NOTE_LIST - Insert ID: " + String.valueOf(id));
          insertUri = ContentUris.withAppendedId(NOTES_URI, id);
        } else return null;
        break;
      case 3:
        id = sqlDB.insert("category", null, values);
        if (id > 0) {
          Logger.info(TAG, "case CATEGORY_LIST - Insert ID: " + String.valueOf(id));
          insertUri = ContentUris.withAppendedId(CATEGORIES_URI, id);
        } else return null;
        break;
      case 5:
        id = sqlDB.insert("attachment", null, values);
        if (id > 0) {
          Logger.info(TAG, "case ATTACHMENT_LIST - Insert ID: " + String.valueOf(id));
          insertUri = ContentUris.withAppendedId(ATTACHMENTS_URI, id);
        } else return null;
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    notifyChange(insertUri, id);
    return insertUri;
  }

  /**
   * Rejects a projection that names any column outside the table's known column list. A null
   * projection passes without checks, and duplicate names collapse in the set, so they don't
   * matter.
   */
  private void checkProjection(String[] projection, String lastPathSegment) {
    Logger.debug(TAG, "checkColumns()");
    Logger.info(TAG, "Last path segment of URI: " + lastPathSegment);
    if(projection != null) {
      HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
      HashSet<String> availableColumns;
      switch (lastPathSegment) {
        case "notes":  availableColumns = new HashSet<>(Arrays.asList(NoteTableHelper.noteColumns)); break;
        case "categories": availableColumns = new HashSet<>(Arrays.asList(CategoryTableHelper.PROJECTION)); break;
        case "attachments": availableColumns = new HashSet<>(Arrays.asList(AttachmentTableHelper.PROJECTION)); break;
        default: throw new IllegalStateException("Unknown last path segment: " + lastPathSegment);
      }
      // Check if all columns which are requested are available
      if (!availableColumns.containsAll(requestedColumns)) throw new IllegalArgumentException("Unknown columns in projection");
    }
    Logger.info(TAG, "All columns in projection [] are valid and exists");
  }

  /**
   * For a row URI the _ID clause is ANDed with the caller's selection, e.g. _id=5 and (is_trash =
   * 1). An empty selection deletes by id alone and passes no selectionArgs. Observers of the URI
   * are notified even when no row was removed.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    Logger.debug(TAG, "delete()");
    int rowsDeleted;
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    int uriType = URI_MATCHER.match(uri);
    switch (uriType) {
      case 1: case 3: case 5:
        Logger.info(TAG, "case " + (uriType == 1 ? "NOTE_LIST" : uriType == 3 ? "CATEGORY_LIST" : "ATTACHMENT_LIST") + " - URI type: " + uriType);
        rowsDeleted = database.delete(uriType == 1? "note" : uriType == 3 ? "category" : "attachment", selection, selectionArgs);
        break;
      case 2: case 4: case 6:
        Logger.info(TAG, "case " + (uriType == 2 ? "NOTE_ID" : uriType == 4 ? "CATEGORY_ID" : "ATTACHMENT_ID") + " - URI type: " + uriType);
        String idString = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection))
          rowsDeleted = database.delete(uriType == 2? "note" : uriType == 4 ? "category" : "attachment", BaseColumns._ID + "=" + idString, null);
        else
          rowsDeleted = database.delete(uriType == 2? "note" : uriType == 4 ? "category" : "attachment", BaseColumns._ID + "=" + idString + " and (" + selection + ")", selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    Logger.info(TAG, "Number of rows deleted: " + rowsDeleted);
    notifyChange(uri,0);
    return rowsDeleted;
  }

  /**
   * Works the same way as delete: the table comes from the matcher code, row URIs get an _ID
   * clause ANDed with any selection, and a change notification goes out on the given URI whatever
   * the row count.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    Logger.debug(TAG, "update()");
    int rowsUpdated;
    SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
    int uriType = URI_MATCHER.match(uri);
    switch (uriType) {
      case 1: case 3: case 5:
        Logger.info(TAG, "case " + (uriType == 1 ? "NOTE_LIST" : uriType == 3 ? "CATEGORY_LIST" : "ATTACHMENT_LIST") + " - URI type: " + uriType);
        rowsUpdated = sqlDB.update(uriType == 1? "note" : uriType == 3 ? "category" : "attachment", values, selection, selectionArgs);
        break;
      case 2: case 4: case 6:
        Logger.info(TAG, "case " + (uriType == 2 ? "NOTE_ID" : uriType == 4 ? "CATEGORY_ID" : "ATTACHMENT_ID") + " - URI type: " + uriType);
        String idString = uri.getLastPathSegment();
        if (TextUtils.isEmpty(selection))
          rowsUpdated = sqlDB.update(uriType == 2? "note" : uriType == 4 ? "category" : "attachment", values, BaseColumns._ID + "=" + idString, null);
        else
          rowsUpdated = sqlDB.update(uriType == 2? "note" : uriType == 4 ? "category" : "attachment", values, BaseColumns._ID + "=" + idString + " and (" + selection + ")", selectionArgs);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    Logger.info(TAG, "Number of rows updated: " + rowsUpdated);
    notifyChange(uri,0);
    return rowsUpdated;
  }

  /**
   * Notifies every observer of the URI with no observer excluded; when getContext returns null,
   * nothing is sent.
   */
  private void notifyChange(Uri uri, long id) {
    Logger.info(TAG, "notifyChange()");
    if(getContext() != null)
      try { getContext().getContentResolver().notifyChange(uri, null); }
      catch (NullPointerException e){ Logger.debug(TAG, "NullPointerException notifying that content URI has changed", e); }
  }

}
