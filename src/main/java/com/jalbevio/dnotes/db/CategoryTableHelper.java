package com.jalbevio.dnotes.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.annimon.stream.Stream;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the db operations in the Category table
 */
public class CategoryTableHelper {

    // Projection for db queries - all columns
    public static final String[] PROJECTION = {
            "_id",
            "title",
            "color",
            "is_hidden",
            "uuid"
    };

    /**
     * Adds a new category to the database
     *
     * @param c Category object to be added to the database
     * @return Id of the newly inserted category, -1 on error
     */
    public static int insertCategory(Category c) {
        Logger.verbose("CategoryTableHelper", "insertCategory()");

        if (c != null) {
            Context context = DNApplication.getAppContext();
            Uri u = context.getContentResolver().insert(NotesContentProvider.CATEGORIES_URI, toContentValues(c));
            if (u != null) {
                // The id comes from the last path segment of the returned URI; for example, a URI
                // ending in /7 gives 7. A non-numeric segment throws NumberFormatException.
                int id = Integer.valueOf(u.getLastPathSegment());
                Logger.debug("CategoryTableHelper", "New category inserted with ID: " + id);
                return id;
            }
        }
        else
            Logger.warning("CategoryTableHelper", "Category required for database insertion");

        // A return of -1 covers both a null category and a null URI from the provider.
        return -1;
    }

    /**
     * Returns a category from the database
     *
     * @param context application context
     * @param catId   ID of category to be returned
     * @return Category object
     */
    public static Category getCategoryById(Context context, int catId) {

        Cursor cursor = context.getContentResolver().query(NotesContentProvider.CATEGORIES_URI, PROJECTION,
                "_id = " + catId, null, null);

        // If no row matches, this new Category is returned with none of its fields read from the
        // database.
        Category category = new Category();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The id is taken from the argument, not from the cursor.
                    category.setId(catId);
                    category.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    category.setColor(cursor.getInt(cursor.getColumnIndex("color")));
                    category.setHidden(cursor.getInt(cursor.getColumnIndex("is_hidden")));
                    category.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                }
            }
            catch(Exception e){
                Logger.error("CategoryTableHelper", "Exception querying database for category data", e);
            }
            finally {
                cursor.close();
            }
        }
        return category;
    }

    /**
     * Returns a category title given its uuid
     * @param categoryUuid string uuid of the category whose title is required
     * @return The category title string
     */
    public static String getCategoryTitle(String categoryUuid){
        // The empty string is returned when no row matches or the query fails.
        String categoryTitle = "";
        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        String[] proj = {"title"};
        String sel = "uuid = ?";
        Cursor cursor = resolver.query(NotesContentProvider.CATEGORIES_URI, proj, sel,
                new String[]{String.valueOf(categoryUuid)}, null);

        if(cursor != null){
            try{
                if(cursor.moveToFirst()) {
                    categoryTitle = cursor.getString(cursor.getColumnIndex("title"));
                }
            }
            catch(SQLException e){
                Logger.error("CategoryTableHelper", "SQLException querying cursor for category data", e);
            }
            finally {
                cursor.close();
            }
        }
        return categoryTitle;
    }

    /**
     * Gets a list of categories from the database
     * @param projection projection to be included in database query
     * @param inputToExport boolean indicating whether the IDs of the returned categories are reset to zero
     * @return a list of categories from the database
     */
    public static List<Category> getListOfCategories(final String[] projection, boolean inputToExport){
        Logger.verbose("CategoryTableHelper", "getListOfCategories()");
        // Set when the full projection is used, so that all fields are read from the cursor
        boolean fullProjection = false;
        String[] proj;

        // Initialize projection if no projection was provided
        if(projection == null) {
            proj = PROJECTION;
            fullProjection = true;
        }
        else
            proj = projection;

        List<Category> mCategories = new ArrayList<>();

        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        // A caller-supplied projection must include uuid, and also _id unless inputToExport is
        // set, because both are read from every row.
        Cursor mCursor = resolver.query(NotesContentProvider.CATEGORIES_URI, proj, null, null, null);

        if(mCursor != null){
            Logger.debug("CategoryTableHelper", "Category count in database table: " + mCursor.getCount());

            try{
                if(mCursor.getCount() > 0) {
                    while(mCursor.moveToNext()){
                        Category mCategory = new Category();
                        // Reset IDs if requested
                        if(!inputToExport)
                            mCategory.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                        else
                            mCategory.setId(0);
                        mCategory.setUuid(mCursor.getString(mCursor.getColumnIndex("uuid")));
                        if(fullProjection) {
                            // Title, color and hidden are read only with the full projection;
                            // otherwise they keep their defaults.
                            mCategory.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
                            mCategory.setColor(mCursor.getInt(mCursor.getColumnIndex("color")));
                            mCategory.setHidden(mCursor.getInt(mCursor.getColumnIndex("is_hidden")));
                        }
                        mCategories.add(mCategory);
                    }
                }
            }
            catch(SQLException e){
                Logger.error("CategoryTableHelper", "SQLException querying cursor for category data", e);
            }
            finally {
                mCursor.close();
            }
        }
        return mCategories;
    }

    /**
     * Creates a map of all categories in the database table, keyed by uuid
     * @return ConcurrentHashMap of categories, empty map on fail
     */
    public static ConcurrentHashMap<String, Category> getCategoryMap(){

        final ConcurrentHashMap<String, Category> categories = new ConcurrentHashMap<>();

        // Null projection queries all columns
        List<Category> categoryList = getListOfCategories(null, false);

        // Ids are cleared here even though the list was read with its real ids. If two rows share
        // a uuid, the later one replaces the earlier. A null uuid makes ConcurrentHashMap.put
        // throw, and that exception is not caught here.
        Stream.of(categoryList).forEach(category -> {
            category.setId(0);      // Set id of each category to zero
            categories.put(category.getUuid(), category);
        });
        return categories;
    }

    /**
     * Deletes all categories from the database
     *
     * @param context application context
     */
    public static void deleteAllCategories(Context context) {
        Logger.verbose("CategoryTableHelper", "deleteAllCategories()");
        // Notes keep their category_uuid values here; only deleteCategory clears them.
        int i = context.getContentResolver().delete(NotesContentProvider.CATEGORIES_URI, null, null);
        if (i > 0)
            Logger.debug("CategoryTableHelper", "Number of categories deleted: " + i);
    }

    /**
     * Deletes a single category from the database
     *
     * @param context application context
     * @param catId   UUID of the category to be deleted
     */
    public static void deleteCategory(Context context, String catId) {
        Logger.verbose("CategoryTableHelper", "deleteCategory()");
        int i = context.getContentResolver().delete(NotesContentProvider.CATEGORIES_URI,
                "uuid = ?", new String[]{catId});
        // Notes are changed only when a category row was actually deleted, so an unknown uuid
        // leaves notes untouched.
        if (i > 0) {
            // Uncategorize notes associated with deleted category
            uncategorizeNotes(context, catId);
            Logger.debug("CategoryTableHelper", "Number of categories deleted (should be 1): " + i);
        }
    }

    /**
     * Converts the Category object to a ContentValues object
     *
     * @param c Category object
     * @return Category converted to a ContentValues object
     */
    public static ContentValues toContentValues(Category c) {
        final ContentValues cv = new ContentValues();
        // Every column except _id is written.
        cv.put("title", c.getTitle());
        cv.put("color", c.getColor());
        cv.put("is_hidden", c.getHidden());
        cv.put("uuid", c.getUuid());
        return cv;
    }

    /**
     * Updates notes that had a particular category prior to its deletion
     * @param context application context
     * @param oldCatId UUID of the category that has been deleted
     */
    private static void uncategorizeNotes(Context context, String oldCatId) {
        Logger.verbose("CategoryTableHelper", "uncategorizeNotes()");
        try {
            ContentValues cv = new ContentValues();
            // Every note that held the old uuid gets an empty category_uuid.
            cv.put("category_uuid", "");
            int i = context.getContentResolver().update(NotesContentProvider.NOTES_URI, cv,
                    "category_uuid = ?", new String[]{oldCatId});

            Logger.debug("CategoryTableHelper", "Number of notes updated: " + i);
        }
        catch (Exception e) {
            // Failures are logged and not thrown, so the category stays deleted even if its notes
            // still hold the old uuid.
            Logger.error("CategoryTableHelper", "Exception updating notes in database with new category ID: " + oldCatId, e);
        }
    }
}
