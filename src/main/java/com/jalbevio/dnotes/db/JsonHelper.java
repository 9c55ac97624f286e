package com.jalbevio.dnotes.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.JsonMeta;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.NoteRecord;
import com.jalbevio.dnotes.model.NotesBackup;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used to create/insert data as either json or a Java objects
 */
public class JsonHelper {
    private static final String TAG = JsonHelper.class.getSimpleName();

    /**
     * This set of values is used to differentiate between the various JSON types, in order to determine
     * what method should be called for database insertion for the specified JSON type
     */
    public enum JsonType {
        TYPE_JSON_PLAIN_TEXT_INSERT,
        TYPE_JSON_SINGLE_NOTE,
        TYPE_JSON_OLD_VERSIONLESS,
        TYPE_JSON_NEW_VERSIONLESS,
        TYPE_JSON_NEW_VERSION_1
    }

    /**
     * The same instance does all reading and writing here, so attachments always go through
     * AttachmentAdapter both ways.
     */
    private final com.google.gson.Gson gson = new GsonBuilder()
            .registerTypeAdapter(Attachment.class, new AttachmentAdapter())
            .setPrettyPrinting()
            .create();

    private final Context context = DNApplication.getAppContext();
    private boolean includeAttachments = true;

    /**
     * Attachments are converted field by field under fixed JSON names. The names read below must
     * match the ones written in the second method.
     */
    public class AttachmentAdapter implements JsonDeserializer, JsonSerializer<Attachment> {

        public Attachment toAttachment(JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();

            Attachment attachment = new Attachment();

            if (jsonObject != null) {

                // Try to get values from jsonObject
                try {
                    // If any field fails, the ones after it keep their defaults and the partly
                    // filled Attachment is still returned; the error is only logged.
                    attachment.setId(jsonObject.get("id").getAsInt());

                    attachment.setUri(Uri.parse(jsonObject.get("uriString").getAsString()));
                    attachment.setMimeType(getString(jsonObject, "mimeType"));
                    attachment.setUuid(getString(jsonObject, "uuid"));
                    attachment.setCreatedDate(jsonObject.get("createdDate").getAsLong());
                    attachment.setNoteUuid(getString(jsonObject, "noteUuid"));
                    attachment.setName(getString(jsonObject, "name"));
                    attachment.setSize(jsonObject.get("size").getAsLong());
                    attachment.setLength(jsonObject.get("length").getAsLong());
                } catch (Exception e) {
                    Logger.debug(TAG, "Could not deserialize DAttachment", e);
                }
            }

            return attachment;
        }

        /** A string written as null is left out of the JSON, and is read back as null. */
        private String getString(JsonObject jsonObject, String name) {
            JsonElement element = jsonObject.get(name);
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        public JsonElement serialize(Attachment attachment, Type typeOfSrc, JsonSerializationContext context) {
            // Create JSON from the DAttachment
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", attachment.getId());
            // A null URI is written as an empty string rather than left out.
            jsonObject.addProperty("uriString", (null == attachment.getUri() ? "" : attachment.getUri().toString()));
            jsonObject.addProperty("mimeType", attachment.getMimeType());
            jsonObject.addProperty("uuid", attachment.getUuid());
            jsonObject.addProperty("createdDate", attachment.getCreatedDate());
            jsonObject.addProperty("noteUuid", attachment.getNoteUuid());
            jsonObject.addProperty("name", attachment.getName());
            jsonObject.addProperty("size", attachment.getSize());
            jsonObject.addProperty("length", attachment.getLength());

            return jsonObject;
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            return toAttachment(json, typeOfT, context);
        }
    }

    public JsonHelper() {
    }

    /**
     * Set whether the attachments should be included in the output JSON or not.
     *
     * @param includeAttachments Boolean indicating whether attachments are to be included or not
     * @return JsonHelper with either true or false for whether to include attachments
     */
    public JsonHelper setIncludeAttachments(boolean includeAttachments) {
        this.includeAttachments = includeAttachments;

        return this;
    }

    /**
     * Create newVersion JSON string from the current database of categories/notes (and attachments if exist)
     *
     * @return Database as a JSON map object
     */
    public String createJsonFromDatabase() {

        Logger.debug(TAG, "createJsonFromDatabase()");

        NotesBackup notesBackup = new NotesBackup();
        notesBackup.setNotes(NoteTableHelper.getAllNotes(true));
        notesBackup.setCategories(CategoryTableHelper.getListOfCategories(null, true));

        if (includeAttachments) {
            notesBackup.setAttachments(AttachmentTableHelper.getListOfAttachments(null, null, true));
        }

        // The user config is exported only when a pincode is set.
        if (!TextUtils.isEmpty(UserConfigTableHelper.getPincode(context))) {
            notesBackup.setUserConfig(UserConfigTableHelper.getUserConfig(context));
        }

        // Version 1 makes detectJsonType read this output back as TYPE_JSON_NEW_VERSION_1.
        notesBackup.setJsonMeta(new JsonMeta(1));

        return this.gson.toJson(notesBackup);
    }

    /**
     * Create JSON for a single note. Note that the id, category and locked values are reset
     *
     * @return Json string indicating the single note
     */
    public String createJsonForNote(int id) {

        Note note = NoteTableHelper.getNoteById(context, id);

        // The exported note carries no local row ID, no lock and no category, so importing it
        // elsewhere yields an unlocked, uncategorised note.
        note.setId(0);
        note.setLocked(0);
        note.setCategoryId("");

        return this.gson.toJson(note);
    }

    /**
     * Create new categories and notes from any of the supported JSON types, or insert the text as a new note
     *
     * @param json Json of one of the supported types, or plain text
     */
    public void createDatabaseFromJson(String json) throws ParseException {

        Logger.debug(TAG, "createDatabaseFromJson()");

        JsonType type = detectJsonType(json);

        Logger.info(TAG, "Json type: " + type);

        switch (type) {
            case TYPE_JSON_OLD_VERSIONLESS:
                createNotesFromJsonOld(json);
                break;
            case TYPE_JSON_NEW_VERSIONLESS:
                NotesBackup jsonMap = this.gson.fromJson(json, NotesBackup.class);

                // insert notes
                for (Note aNote : jsonMap.getNotes()) {

                    // Every note gets a fresh UUID, so this format never merges with existing
                    // notes. Importing the same file twice creates duplicates.
                    aNote.setUuid(UUID.randomUUID().toString());

                    insertNoteNewVersionLess(aNote);
                }

                // insert categories
                for (Category aCategory : jsonMap.getCategories()) {

                    insertCategoryNewVersionLess(aCategory);
                }

                // Check to see if user config was passed in, and if we currently have a pincode set. If not,
                // and it was passed and is valid, use it.
                if (!UserConfigTableHelper.isPincodeSet(context)) {

                    if (jsonMap.getUserConfig() != null && !TextUtils.isEmpty(jsonMap.getUserConfig().getPincode())) {

                        String pincode = jsonMap.getUserConfig().getPincode();

                        // Here we should not expect that the pin is hashed already, but in case is, we check to verify it before we set it
                        UserConfigTableHelper.setPincode(context, pincode.length() > 8 ?
                                pincode :
                                PasswordHasher.hash(pincode));
                    }
                }
                break;

            case TYPE_JSON_SINGLE_NOTE:

                insertSingleNote(json);

                break;
            case TYPE_JSON_NEW_VERSION_1:

                updateDatabaseNewVersion1(json);

                break;
            case TYPE_JSON_PLAIN_TEXT_INSERT:

                // The whole input string becomes the content of a single new note.
                Note note = new Note.Builder()
                        .withDefaults()
                        .withContent(json)
                        .build();

                // Insert a new note with the JSON as the note 'content'
                if (NoteTableHelper.insertNote(note) == -1) {

                    throw new IllegalStateException("Could not insert new note");
                }

                break;
        }
    }

    /**
     * Insert a single restored note into the database. Check if the note exists or not, based on UUID,
     * and if it doesn't, insert it. If it does, then check the last modified date and update it if it
     * is more recent than the version that is already in the database
     *
     * @param json Json of type DSingleNote
     */
    private void insertSingleNote(String json) {

        Logger.debug(TAG, "insertSingleNote()");

        Note note = this.gson.fromJson(json, Note.class);

        if (null == note) {
            throw new IllegalStateException("Note is required for database insertion");
        }

        if (TextUtils.isEmpty(note.getUuid())) {
            note.setUuid(UUID.randomUUID().toString());
        }

        // Initially, try to get note by UUID
        Note currentNote = NoteTableHelper.getNoteByUuid(note.getUuid());

        // An empty UUID on the looked-up note is taken to mean no note with that UUID exists.
        if (!TextUtils.isEmpty(currentNote.getUuid())) {
            // The stored note is replaced only when the incoming one is strictly newer; otherwise
            // the incoming note is dropped without error.
            if (DateUtils.isAfter(note.getLastModifiedDate(), currentNote.getLastModifiedDate())) {

                Logger.info(TAG, "Updating existing note with UUID: " + currentNote.getUuid());

                // If update fails, throw error
                if (!NoteTableHelper.updateNote(note, "uuid = " + note.getQuotedUuid())) {

                    throw new IllegalStateException("Could not update deserialized note");
                }
            }
        } else {
            // Insert a new one...if insert fails, throw error
            Logger.info(TAG, "Inserting new note");

            if (NoteTableHelper.insertNote(note) == -1) {

                throw new IllegalStateException("Could not insert deserialized note");
            }
        }
    }

    /**
     * Maps an old category ID, as a string, to the new row IDs of the notes that referred to it.
     * Entries are never removed, so they last as long as this helper.
     */
    private final Map<String, List<Integer>> categoryNoteIds = new HashMap<>();

    /**
     * Insert a note into the database and remember its new ID under the old category ID it refers to
     *
     * @param note Note to insert
     */
    private void insertNoteNewVersionLess(Note note) {

        Logger.debug(TAG, "insertNoteNewVersionLess()");

        try {
            int noteId = NoteTableHelper.insertNote(note);

            // The ID is set even when it is -1, so a failed note keeps -1 as its ID.
            note.setId(noteId);

            if (-1 != noteId) {

                if (!TextUtils.isEmpty(note.getCategoryId())) {
                    // Empty and "0" category IDs are never added to the map, so those notes stay
                    // uncategorised.
                    if (!note.getCategoryId().equals("0")) {

                        Logger.info(TAG, "Adding new note ID to Map using key(category ID): " + note.getCategoryId());

                        List<Integer> existingCategoryNoteIDs = categoryNoteIds.get(note.getCategoryId());

                        if (null != existingCategoryNoteIDs) {

                            Logger.info(TAG, "EXISTING - Adding note ID to Map");

                            // Add this note ID to the existing list with the corresponding category ID as the key
                            categoryNoteIds.get(note.getCategoryId()).add(noteId);

                        } else {

                            Logger.info(TAG, "NON-EXISTING - Creating new array with this note ID as the first element");

                            // Create a new array and then add it to the map as the first element, with the category ID as the key
                            List<Integer> tempNoteIds = new ArrayList<>();

                            tempNoteIds.add(noteId);

                            categoryNoteIds.put(note.getCategoryId(), tempNoteIds);
                        }
                    }
                }
            } else {
                Logger.error(TAG, "Could not insert note into database with UUID: " + note.getUuid());
            }
        } catch (SQLException e) {
            Logger.debug(TAG, "SQLException inserting new note into database", e);
        }
    }

    /**
     * Insert a newVersionLess category into the database with a new UUID, and point the notes that
     * referred to its old ID to that UUID
     *
     * @param newCategory Category to insert
     */
    private void insertCategoryNewVersionLess(Category newCategory) {

        Logger.debug(TAG, "insertCategoryNewVersionLess()");

        try {
            // The old ID must be read before setId overwrites it; it is the key into
            // categoryNoteIds.
            int oldId = newCategory.getId();

            // We need to update all notes from old id to this new category id
            newCategory.setUuid(UUID.randomUUID().toString());
            newCategory.setId(CategoryTableHelper.insertCategory(newCategory));
            int updatedNoteCount = 0;

            if (-1 != newCategory.getId()) {

                List<Integer> noteIDs = categoryNoteIds.get(String.valueOf(oldId));

                if (null != noteIDs) {

                    ContentValues values = new ContentValues();
                    values.put("category_uuid", newCategory.getUuid());

                    for (Integer noteId : noteIDs) {

                        // Notes are linked to the new category by its UUID, not by its new row ID.
                        int numberOfRows = context.getContentResolver()
                                .update(NotesContentProvider.NOTES_URI, values, "_id = " + noteId, null);

                        if (numberOfRows > 0) {
                            ++updatedNoteCount;
                        }
                    }

                    Logger.info(TAG, "Number of notes updated with new category UUID '" + newCategory.getUuid() +
                            "' replacing old id '" + oldId +
                            "': " + updatedNoteCount);
                }
            }
        } catch (SQLException e) {
            Logger.debug(TAG, "SQLException inserting category into database", e);
        }
    }

    @Deprecated
    private boolean isOldFormat(String json) {
        final String OLD_COLOR_KEY = "\"b\"";
        boolean containOldPattern = false;

        // The length check keeps the substring calls below in range. The second check looks at
        // index 3 exactly, so "[{" with nothing between the two brackets does not match.
        if (json.length() > 7) {
            if (json.substring(0, 1).equals("[") && json.substring(3, 4).equals("{")) {
                final String OLD_FONT_SIZE_KEY = "\"c\"";
                final String OLD_ALARM_KEY = "\"k\"";

                if (json.contains(OLD_COLOR_KEY) && json.contains(OLD_FONT_SIZE_KEY) && json.contains(OLD_ALARM_KEY)) {
                    containOldPattern = true;
                }
            }
        }

        return containOldPattern;
    }

    /**
     * Create new versionless notes from old format json (no categories)
     *
     * @param jsonString JSON object to use inserted
     */
    @Deprecated
    private void createNotesFromJsonOld(String jsonString) {

        Logger.debug(TAG, "createNotesFromJsonOld()");

        Type listType = new com.google.gson.reflect.TypeToken<List<NoteRecord>>() {
        }.getType();

        // Enable lenient parsing as this can be in a non-strict JSON format
        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new StringReader(jsonString));

        // Lenient mode accepts input that is not strict JSON.
        reader.setLenient(true);

        // Each record gets a fresh UUID and, once inserted, its category UUID is cleared. A failed
        // record is logged and the loop carries on.
        List<NoteRecord> oldNotes = this.gson.fromJson(reader, listType);

        for (NoteRecord oldNote : oldNotes) {
            try {
                oldNote.setUuid(UUID.randomUUID().toString());

                int noteId = NoteTableHelper.insertNote(oldNote);

                oldNote.setId(noteId);

                if (-1 == noteId) {

                    Logger.error(TAG, "Could not insert note into database with UUID: " + oldNote.getUuid());

                } else {

                    // Update the category UUID to be empty
                    ContentValues values = new ContentValues();
                    values.put("category_uuid", "");

                    DNApplication.getAppContext().getContentResolver()
                            .update(NotesContentProvider.NOTES_URI, values, "_id = " + oldNote.getId(), null);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "Exception occurred while trying to insert restored notes from JSON string", e);
            }
        }
    }

    /**
     * Update the database, replacing notes if they are older than a dates on the restored note
     *
     * @param jsonString Json of type newVersion v1.0
     */
    private void updateDatabaseNewVersion1(String jsonString) throws ParseException {

        Logger.debug(TAG, "updateDatabaseNewVersion1()");

        NotesBackup notesBackup = this.gson.fromJson(jsonString, NotesBackup.class);

        Logger.info(TAG, "\nJson Summary\n-------------");
        Logger.info(TAG, "Notes: " + notesBackup.getNotes().size());
        Logger.info(TAG, "Categories: " + notesBackup.getCategories().size());
        Logger.info(TAG, "Attachments: " + notesBackup.getAttachments().size());

        int noteCount = 0;
        int categoryCount = 0;
        int attachmentCount = 0;

        // The pattern has two spaces between day and hour. A stored or restored date that does not
        // match throws ParseException and stops the restore, leaving the notes already written in
        // place.
        DateFormat df = new SimpleDateFormat("yyyy MM dd  HH:mm:ss", Locale.getDefault());

        // Insert notes if meeting strict requirements
        ConcurrentHashMap<String, Note> notesModifiedDateHashMap = NoteTableHelper.getNoteModifiedDates();

        Note currentNote;
        Date currentNoteUpdatedDate;
        Date restoredNoteUpdatedDate;

        for (Note restoredNote : notesBackup.getNotes()) {

            currentNote = notesModifiedDateHashMap.get(restoredNote.getUuid());

            if (null != currentNote) {
                currentNoteUpdatedDate = df.parse(currentNote.getLastModifiedDate());
                restoredNoteUpdatedDate = df.parse(restoredNote.getLastModifiedDate());

                // Only strictly newer restored notes replace existing ones; equal timestamps keep
                // the current note.
                if (restoredNoteUpdatedDate.after(currentNoteUpdatedDate)) {
                    // This note exists, update it
                    if (NoteTableHelper.updateNote(restoredNote, "uuid = " + restoredNote.getQuotedUuid())) {

                        ++noteCount;
                    } else {

                        Logger.error(TAG, "Could not update note in database with UUID: " + restoredNote.getUuid());
                    }
                }
            } else {

                // Insert note into the database
                if (-1 == NoteTableHelper.insertNote(restoredNote)) {

                    Logger.error(TAG, "Could not insert note into database with UUID: " + restoredNote.getUuid());
                } else {

                    ++noteCount;
                }
            }
        }

        // Insert/Update categories
        ConcurrentHashMap<String, Category> categoriesHashMap = CategoryTableHelper.getCategoryMap();
        Category currentCategory;

        // Categories are matched by UUID. Unknown ones are inserted and counted, whether or not
        // the insert succeeds.
        for (Category restoredCategory : notesBackup.getCategories()) {

            currentCategory = categoriesHashMap.get(restoredCategory.getUuid());

            if (null != currentCategory) {
                if (!restoredCategory.equals(currentCategory) ||
                        !restoredCategory.getUuid().equals(currentCategory.getUuid())) {
                    // Update existing category
                    context.getContentResolver().update(NotesContentProvider.CATEGORIES_URI,
                            CategoryTableHelper.toContentValues(restoredCategory),
                            "uuid = " + restoredCategory.getQuotedUuid(), null);
                    ++categoryCount;
                }
            } else {
                ++categoryCount;
                // Insert new Category into the database
                CategoryTableHelper.insertCategory(restoredCategory);
            }
        }

        // Insert attachments
        Set<String> attachmentsSet = AttachmentTableHelper.getAttachmentUuids();

        for (Attachment restoredAttachment : notesBackup.getAttachments()) {

            // Attachments are only ever added; one whose UUID already exists is left untouched
            // even if its fields differ.
            if (!attachmentsSet.contains(restoredAttachment.getUuid())) {

                ++attachmentCount;
                AttachmentTableHelper.insertAttachment(restoredAttachment);
            }
        }

        // Check to see if user config was passed in, and if we currently have a pincode set. If not,
        // and it was passed and is valid, use it.
        if (!UserConfigTableHelper.isPincodeSet(context)) {

            if (notesBackup.getUserConfig() != null &&
                    !TextUtils.isEmpty(notesBackup.getUserConfig().getPincode())) {

                String pincode = notesBackup.getUserConfig().getPincode();

                // Here we should not expect that the pin is hashed already, but in case is, we check to verify it before we set it
                UserConfigTableHelper.setPincode(context, pincode.length() > 8 ?
                        pincode :
                        PasswordHasher.hash(pincode));
            }
        }

        Logger.info(TAG, "\nRestore Summary\n-------------");
        Logger.info(TAG, "Notes: " + noteCount);
        Logger.info(TAG, "Categories: " + categoryCount);
        Logger.info(TAG, "Attachments: " + attachmentCount);
    }

    /**
     * Determine if the plain text String passed in is JSON of type Single, Bergamot or Dnotes
     *
     * @param plaintext Json as a String
     * @return JsonType indicating the type of JSON, or indicating that it's plain text
     */
    public JsonType detectJsonType(String plaintext) {

        // The order matters. The old format is checked before the new one, and the single-note
        // check runs only when new-format detection has not returned.
        if (isValidJson(plaintext)) {

            /* OLD Format */
            if (isOldFormat(plaintext)) {
                return JsonType.TYPE_JSON_OLD_VERSIONLESS;
            }

            /* NEW Format */
            if (isNewVersionJson(plaintext)) {
                // Attempt to get Json meta
                try {
                    NotesBackup notesBackup = this.gson.fromJson(plaintext, NotesBackup.class);

                    if (null != notesBackup) {

                        int version = notesBackup.getJsonMeta().getVersion();

                        // A version other than -1 or 1 falls through to the single-note check.
                        if (-1 == version) {
                            return JsonType.TYPE_JSON_NEW_VERSIONLESS;
                        } else if (1 == version) {
                            return JsonType.TYPE_JSON_NEW_VERSION_1;
                        }
                    } else {
                        Logger.error(TAG, "Json object from input is null");
                    }
                } catch (JsonSyntaxException e) {
                    Logger.debug(TAG, String.format("Couldn't map json input string to class'%s'", NotesBackup.class.getSimpleName()), e);
                }
            }

            if (isSingleNoteJson(plaintext)) {
                return JsonType.TYPE_JSON_SINGLE_NOTE;
            }
        }

        return JsonType.TYPE_JSON_PLAIN_TEXT_INSERT;
    }

    private boolean hasNoteFields(String plaintext) {

        // Plain substring checks that only look for these quoted keys somewhere in the text, so
        // they can also match values or nested objects.
        return plaintext.contains("\"createdDate\"") &&
                plaintext.contains("\"isChecklist\"") &&
                plaintext.contains("\"isLocked\"");
    }

    private boolean isSingleNoteJson(String plaintext) {

        try {
            this.gson.fromJson(plaintext, Note.class);

            // The parse only has to succeed; the answer then rests on the key check.
            return hasNoteFields(plaintext);
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    private boolean isNewVersionJson(String plaintext) {

        try {
            // The NotesBackup parse is only used to trigger an exception on input that does not
            // fit; its result is thrown away.
            if (plaintext.contains("\"notes\"") &&
                    plaintext.contains("\"categories\"")) {

                this.gson.fromJson(plaintext, NotesBackup.class);

                return true;
            }
        } catch (JsonSyntaxException e) {
            Logger.debug(TAG, "Could not deserialize provided json: ", e);
        }

        return false;
    }

    /**
     * Get the GSON for this instance
     *
     * @return Gson object
     */
    public com.google.gson.Gson getGson() {
        return this.gson;
    }

    /**
     * Returns whether the passed String is valid JSON
     *
     * @param json The String to check
     * @return true if the JSON is well formed, if not false
     */
    public boolean isValidJson(String json) {

        boolean valid = false;

        try {
            new JSONObject(json);

            valid = true;
        } catch (JSONException ex) {

            //e.g. in case JSONArray is valid as well...
            try {
                new JSONArray(json);

                valid = true;
            } catch (JSONException ex1) {
                return false;
            }
        }

        // This result overrides the one above: the input counts as valid only if it parses as a
        // JSON object or array and this parse also succeeds.
        try {
            this.gson.fromJson(json, Object.class);

            valid = true;
        } catch (JsonSyntaxException e) {
            valid = false;
        }

        return valid;
    }
}
