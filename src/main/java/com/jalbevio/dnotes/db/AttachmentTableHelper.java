package com.jalbevio.dnotes.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.StringUtils;
import com.jalbevio.dnotes.utils.UriResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Handles the db operations of the Attachment table
 */
public class AttachmentTableHelper {

    // Projection for db queries - all columns
    public static final String[] PROJECTION = {
            "_id",
            "uri",
            "mime_type",
            "uuid",
            "created_date",
            "note_uuid",
            "name",
            "size",
            "length"
    };

    /**
     * Generates a new Attachment object from row data in the cursor.
     *
     * @param cursor Cursor object
     * @return Attachment object
     */
    private static Attachment fromCursor(Cursor cursor) {
        // Reads every column in PROJECTION, so the cursor must have been queried with that
        // projection. A column missing from the cursor gives index -1 and the getter fails.
        final Attachment a = new Attachment();
        a.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        a.setUri(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))));
        a.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
        a.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        a.setCreatedDate(cursor.getLong(cursor.getColumnIndex("created_date")));
        a.setNoteUuid(cursor.getString(cursor.getColumnIndex("note_uuid")));
        a.setName(cursor.getString(cursor.getColumnIndex("name")));
        a.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        a.setLength(cursor.getLong(cursor.getColumnIndex("length")));
        return a;
    }

    /**
     * Gets attachments for a particular note
     * @param noteUuid uuid of the note whose attachments are needed
     * @param limit integer limiting the number of selected attachments
     * @return List of attachments
     */
    public static List<Attachment> getAttachmentsForNote(String noteUuid, int limit) {
        // Only uri, mime_type and created_date are filled in; every other field stays as a new
        // Attachment has it. A limit of zero or less returns an empty list.
        List<Attachment> attachments = new ArrayList<>();
        int counter = 0;
        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        final String[] proj = new String[] {
                "uri",
                "mime_type",
                "created_date"
        };
        final String sel = "note_uuid = ?";
        // No sort order is passed, so which rows fall within the limit depends on the provider's
        // default order.
        Cursor cursor = resolver.query(NotesContentProvider.ATTACHMENTS_URI, proj, sel, new String[]{noteUuid}, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext() && counter < limit) {
                    final Attachment a =new Attachment();
                    a.setUri(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))));
                    a.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                    a.setCreatedDate(cursor.getLong(cursor.getColumnIndex("created_date")));
                    attachments.add(a);
                    counter += 1;
                }
            }
            catch(SQLException e){
                // The error is logged, and any attachments read before the failure are still
                // returned.
                Logger.error("AttachmentTableHelper", "SQLException querying database for all stored attachments", e);
            }
            finally {
                cursor.close();
            }
        }
        return attachments;
    }

    /**
     * Returns a list of all stored attachments in the database
     * @param selection String determining the rows returned
     * @param selectionArgs String[] containing values for variables in the selection string
     * @param resetIds boolean indicating whether to reset IDs from database (caution required) or not
     * @return A list of Attachment objects
     */
    public static List<Attachment> getListOfAttachments(String selection, String[] selectionArgs, boolean resetIds){
        Logger.verbose("AttachmentTableHelper", "getListOfAttachments()");

        if(selection != null)
            Logger.debug("AttachmentTableHelper", "Selection: " + selection);

        List<Attachment> mAttachments = new ArrayList<>();

        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        // The selection and its arguments are passed on unchanged; a null selection returns every
        // attachment.
        Cursor cursor = resolver.query(NotesContentProvider.ATTACHMENTS_URI, AttachmentTableHelper.PROJECTION, selection, selectionArgs, null);

        if(cursor != null){
            try {
                Logger.debug("AttachmentTableHelper", "Number of attachments: " + cursor.getCount());
                while(cursor.moveToNext()) {
                    final Attachment a = fromCursor(cursor);
                    // With resetIds set, every returned attachment has id 0 in place of its stored
                    // _id.
                    if (resetIds)
                        a.setId(0);
                    mAttachments.add(a);
                }
            }
            catch(SQLException e){
                Logger.error("AttachmentTableHelper", "SQLException querying database for all attachments", e);
            }
            finally {
                cursor.close();
            }
        }
        return mAttachments;
    }

    /**
     * Returns a set of all uuids of attachments stored in the database
     * @return Set type object
     */
    public static Set<String> getAttachmentUuids(){
        // This is a set, so a uuid shared by several rows appears only once.
        Set<String> attachmentUuids = new HashSet<>();

        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        String[] projection = new String[]{"uuid"};
        Cursor cursor = resolver.query(NotesContentProvider.ATTACHMENTS_URI, projection, null, null, null);

        if(cursor != null){
            try {
                Logger.debug("AttachmentTableHelper", "Number of attachments: " + cursor.getCount());
                while(cursor.moveToNext()) {
                    attachmentUuids.add(cursor.getString(cursor.getColumnIndex("uuid")));
                }
            }
            catch(SQLException e){
                Logger.error("AttachmentTableHelper", "SQLException querying database for attachments", e);
            }
            finally {
                cursor.close();
            }
        }
        return attachmentUuids;
    }
    
    /**
     * Adds a stored attachment to the database.
     *
     * @param attachment the attachment object to be inserted into the database
     */
    public static void insertAttachment(Attachment attachment){
        Logger.verbose("AttachmentTableHelper", "insertAttachment()");

        // Provide a name if none is given
        if(TextUtils.isEmpty(attachment.getName()))
            attachment.setName(UriResolver.getFileName(DNApplication.getAppContext(), attachment.getUri()));
        // Checked again because the resolver may return no usable name, in which case a name is
        // built from the created date.
        if(StringUtils.isEmpty(attachment.getName()))
        {
            // Ensure that attachment is provided with a created date
            if(attachment.getCreatedDate() == 0){
                // A created date of 0 is replaced with the current time, so the date-based name
                // reflects when the insert happened.
                Logger.warning("AttachmentTableHelper", "Attachment should already have a created date assigned");
                attachment.setCreatedDate(System.currentTimeMillis());
            }
            try {
                // The name is the created date written as year, month and day digits with no
                // separators, followed by the URI's file extension.
                attachment.setName(new SimpleDateFormat("yyyMMdd", Locale.getDefault()).format(attachment.getCreatedDate()) + FileUtils.getFileExtension(attachment.getUri()));
            }
            catch(Exception e){
                Logger.error("AttachmentTableHelper", "Could not update attachment name", e);
                // If building the name with the extension throws, the date part alone is used.
                attachment.setName(new SimpleDateFormat("yyyMMdd", Locale.getDefault()).format(attachment.getCreatedDate()));
            }
        }
        // The stored id is -1 when the insert fails, and the hook below runs only for a row that
        // was actually inserted.
        attachment.setId(insertNewAttachment(attachment));

        if(attachment.getId() != -1){
            NoOpHooks.configureAttachment(attachment, "AttachmentTableHelper", true);
        }
        else
            Logger.warning("AttachmentTableHelper", "Could not insert new attachment with UUID: " + attachment.getUuid() );
    }

    /**
     * Deletes attachment from storage and database
     * @param attachment attachment object to be deleted
     * @param srcStorage boolean indicating whether the attachment file is also deleted from storage
     */
    public static void deleteAttachment(Attachment attachment, boolean srcStorage) {
        Logger.verbose("AttachmentTableHelper", "deleteAttachment()");
        try {
            // Remove attachment from the db and if operation is completed attachment file from storage
            Logger.debug("AttachmentTableHelper", "Attachment to be deleted from storage and/or database:");
            // The hook runs before the row is removed, even if the delete then affects no rows.
            NoOpHooks.configureAttachment(attachment, "AttachmentTableHelper", false);
            int i = DNApplication.getAppContext().getContentResolver().delete(NotesContentProvider.ATTACHMENTS_URI,
                    "_id = " + attachment.getId(), null);
            if (i > 0) {
                Logger.debug("AttachmentTableHelper", "Attachment deleted from database");
                // The file is removed only when a row was deleted and srcStorage is set. Its path
                // is taken from the attachment URI.
                if(srcStorage && FileUtils.deleteFile(attachment.getUri().getPath()))
                    Logger.debug("AttachmentTableHelper", "Attachment file deleted from storage");
            }
            Logger.debug("AttachmentTableHelper", "------");
        }
        catch (Exception e) {
            // Any failure, including one in the hook or in file deletion, is logged and not
            // rethrown.
            Logger.error("AttachmentTableHelper", "Exception deleting attachment from storage and/or database", e);
        }
    }

    /**
     * Deletes multiple attachments from database
     * @param selection string denoting rows to be deleted
     * @param srcStorage boolean indicating whether the attachment files are also deleted from storage
     */
    public static void deleteMultipleAttachments(String selection, boolean srcStorage) {
        Logger.verbose("AttachmentTableHelper", "deleteMultipleAttachments()");

        ContentResolver resolver = DNApplication.getAppContext().getContentResolver();
        final String[] projection = {"_id", "uri"};
        // No selection arguments are passed, so any values must be written into the selection
        // string itself.
        Cursor cursor = resolver.query(NotesContentProvider.ATTACHMENTS_URI, projection, selection, null, null);
        if(cursor != null){
            Logger.debug("AttachmentTableHelper", "Number of attachments to delete: " + cursor.getCount());
            try{
                while(cursor.moveToNext()){
                    // Instantiate attachment object to be deleted
                    Attachment a = new Attachment();
                    a.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    a.setUri(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))));
                    // deleteAttachment catches its own exceptions, so one failing row does not
                    // stop the loop. Rows are deleted one at a time while the cursor is still
                    // open.
                    deleteAttachment(a, srcStorage);
                    Logger.debug("AttachmentTableHelper", "------");
                }
            }
            catch (Exception e){
                Logger.error("AttachmentTableHelper", "Could complete operation of deleting multiple attachments", e);
            }
            finally {
                cursor.close();
            }
        }
    }

    /**
     * Converts the Attachment object into a ContentValues object
     *
     * @return ContentValues object
     */
    private static ContentValues toContentValues(Attachment a) {
        final ContentValues cv = new ContentValues();
        // The URI must be non-null here because toString is called on it.
        cv.put("uri", a.getUri().toString());
        cv.put("mime_type", a.getMimeType());
        cv.put("uuid", a.getUuid());
        cv.put("created_date", a.getCreatedDate());
        cv.put("note_uuid", a.getNoteUuid());
        cv.put("name", a.getName());
        cv.put("size", a.getSize());
        cv.put("length", a.getLength());

        return cv;
    }

    /**
     * Inserts a new attachment into the database.
     *
     * @param attachment Attachment object containing details to be inserted
     * @return ID of the newly inserted attachment, -1 on error
     */
    private static int insertNewAttachment(Attachment attachment) {
        Logger.verbose("AttachmentTableHelper", "insertNewAttachment()");

        if (attachment != null) {
            Context context = DNApplication.getAppContext();
            Uri u = context.getContentResolver().insert(NotesContentProvider.ATTACHMENTS_URI, toContentValues(attachment));
            if (u != null) {
                // The id comes from the last path segment of the returned URI; for example, a URI
                // ending in /42 gives 42. A non-numeric segment throws NumberFormatException.
                int id = Integer.valueOf(u.getLastPathSegment());
                Logger.debug("AttachmentTableHelper", "New attachment inserted with ID: " + id);
                return id;
            }
        }
        else
            Logger.warning("AttachmentTableHelper", "Attachment required for database insertion");
        // A return of -1 covers both a null attachment and a null URI from the provider.
        return -1;
    }
}
