/*
 * Runs one backup or restore job off the main thread, chosen by the type in a BackupConfig. A
 * backup writes a JSON export of the database into a named backup folder, optionally followed by
 * attachments and the preferences file. A restore reads from the folder that holds the given
 * backup file: database first, then attachments, then optional settings, and finally it repairs
 * category fields and re-registers alarms and pinned notes. A legacy path first deletes or trashes
 * existing notes and keeps a copy of the live database to roll back to. Every step reports failure
 * through the shared success flag, and onPostExecute passes that flag and resultBundle to the
 * callback.
 */
package com.jalbevio.dnotes.async;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.DatabaseHelper;
import com.jalbevio.dnotes.db.JsonHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.BackupConfig;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

@SuppressLint({"StaticFieldLeak", "DefaultLocale"})
public class DataBackupTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "b";
    // The application context, so the task holds no reference to an activity.
    private final Context appContext = DNApplication.getAppContext();
    private final BackupConfig params;
    private final BackupCallback callback;
    // Filled only on success paths: the backup folder path after a full backup, and the settings
    // copy result after a restore that found a settings file.
    private final Bundle resultBundle = new Bundle();
    // Starts true; any failing step clears it. Steps that only log, such as settings import or
    // category reset, leave it unchanged.
    private boolean success = true;

    public DataBackupTask(BackupConfig params, BackupCallback callback) {
        Logger.debug(TAG, "DataBackupTask()");
        this.params = params;
        this.callback = callback;
    }


    public interface BackupCallback {
        void onResult(boolean isSuccess, Bundle bundle);
    }


    // Run after data has been replaced so that tables exist and alarms and pinned notes are
    // registered again for the restored notes.
    private void resetCategoryFields() {
        // Make sure DB is initialized
        new DatabaseHelper(appContext).createTablesIfNotExist();

        NoteTableHelper.setupExistingAlarms(appContext);

        NoteTableHelper.setupExistingPinnedNotes(appContext);

        // Clear the category uuid of notes where it is 0
        try {
            ContentValues values = new ContentValues();
            // Notes whose category_uuid holds 0 get an empty string. Errors here are only logged
            // and do not affect success.
            values.put("category_uuid", "");
            int rows = appContext.getContentResolver()
                    .update(NotesContentProvider.NOTES_URI, values, "category_uuid = 0", null);

            Logger.info(TAG, "Number of notes that had their category_uuid field updated: " + rows);

        } catch (Exception e) {
            Logger.debug(TAG, "Could not reset category fields of notes", e);
        }
    }

    // Steps run in order and stop at the first failure, so the path is put in resultBundle only
    // when every requested part was written.
    private void localBackup(String dirName, String databaseName, boolean includeAttachments, boolean includeSettings) {
        Logger.debug(TAG, "localBackup()");

        File dir = FileUtils.createBackupDirectory(dirName);
        if(!exportDb(dir, databaseName, includeAttachments)) {
            success = false;
            Logger.warning(TAG, "Failed to export database");
            return;
        }

        if (includeAttachments) {
            if (!exportAttachments(dir)) {
                success = false;
                Logger.warning(TAG, "Failed to export attachments");
                return;
            }
        }

        if (includeSettings) {
            if (!exportSettings(dir)) {
                success = false;
                Logger.warning(TAG, "Failed to export settings");
                return;
            }
        }

        resultBundle.putString("key_backup_full_file_path", dir.getAbsolutePath());

        Logger.info(TAG, "Local backup successful");
    }

    private void localRestore(String path, boolean restoreSettings) {
        Logger.debug(TAG, "localRestore()");

        // The path names the backup file itself, and the other parts are read from its parent. For
        // example, ".../mybackup/manual_backup.txt" gives the folder mybackup and the name
        // manual_backup.txt, which takes the .txt branch of importDb.
        File dir = new File(path).getParentFile();
        if (dir == null || !dir.exists()) {
            // Backup path is invalid
            success = false;
            Logger.warning(TAG, "Backup directory doesn't exists");
            return;
        }

        String databaseName = new File(path).getName();
        if (!importDb(dir, databaseName)) {
            success = false;
            Logger.warning(TAG, "Failed to import database");
            return;
        }

        // Attachments are always imported on restore, whatever the config says; a backup without
        // an attachments folder still counts as success.
        if (!importAttachments(dir)) {
            success = false;
            Logger.warning(TAG, "Failed to import attachments");
            return;
        }

        if (restoreSettings) {
            // A failed settings import is only logged and does not clear success.
            if (!importSettings(dir)) {
                Logger.warning(TAG, "Failed to import settings");
            }
        }

        // Reset Category fields
        resetCategoryFields();

        Logger.info(TAG, "Local restore successful");
    }

    // Incremental: a source file is copied only if no file of the same name already exists
    // anywhere under the target, so a changed file that keeps its name is not copied again.
    private boolean exportAttachments(File dir) {
        Logger.debug(TAG, "exportAttachments()");

        File sourceDir = FileUtils.getAttachmentsDirectory();
        File targetDir = new File(dir, sourceDir.getName());

        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        // Passing a true filter for directories makes listFiles recurse into subfolders, but names
        // are compared without their folder path.
        Set<String> filesFromTarget = Stream.of(org.apache.commons.io.FileUtils.listFiles(targetDir, org.apache.commons.io.filefilter.FileFilterUtils.trueFileFilter(), org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE))
                .map(File::getName)
                .collect(com.annimon.stream.Collectors.toSet());

        List<File> filesToExport = Stream.of(org.apache.commons.io.FileUtils.listFiles(sourceDir, org.apache.commons.io.filefilter.FileFilterUtils.trueFileFilter(), org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE))
                .filter(f -> (!filesFromTarget.contains(f.getName())))
                .toList();

        int counter = 0;
        for (File file : filesToExport) {
            try {
                // The true flag keeps the source modification date, and every file lands at the
                // top level of targetDir.
                org.apache.commons.io.FileUtils.copyFileToDirectory(file, targetDir, true);
                Logger.info(TAG, String.format("Exporting attachment %d / %d", counter, filesToExport.size()));
                counter++;

            } catch (IOException e) {
                Logger.debug(TAG, "IOException exporting attachments", e);
                return false;
            }
        }

        // Copy the user defined navigation drawer image along with the attachments
        File drawerImage = new File(appContext.getExternalFilesDir(null), "navigation_drawer_image.png");
        // A failed image copy is only logged and does not fail the export.
        if (drawerImage.exists() && drawerImage.isFile() && FileUtils.copyFileToDirectory(targetDir, drawerImage) == null) {
            Logger.warning(TAG, "Failed to copy user defined navigation drawer image");
        }

        return true;
    }

    private boolean exportDb(File dir, String databaseName, boolean includeAttachments) {
        Logger.debug(TAG, "exportDB()");

        // Marked writable first because the previous export under this name was left read-only,
        // and overwriting it would otherwise fail.
        File file = new File(dir, databaseName);
        // A backup written before under this name was left 'Read Only'
        file.setWritable(true);

        // Create backup file
        JsonHelper jsonHelper = new JsonHelper();
        boolean written = FileUtils.writeToFile(file, jsonHelper.setIncludeAttachments(includeAttachments).createJsonFromDatabase());

        // Set backup file to 'Read Only'
        if (!file.setReadOnly()) {
            Logger.debug(TAG, String.format("Could not set database backup file '%s' to Read Only", databaseName));
        }

        // The result reflects only the write; failing to set read-only is just logged.
        return written;
    }

    // Any exception from deserializing or writing the database is reported as false.
    private boolean importJson(String jsonContent) {
        try {
            JsonHelper jsonHelper = new JsonHelper();
            jsonHelper.createDatabaseFromJson(jsonContent);
        } catch (Exception e) {
            Logger.debug(TAG, "Could not deserialize JSON", e);
            return false;
        }

        return true;
    }
    private boolean importDb(File dir, String databaseName) {
        Logger.debug(TAG, "importDb()");

        // The type is picked by substring, and .txt is checked first, so a name such as "x.db.txt"
        // is read as JSON.
        if (databaseName.contains(".txt")) {
            Logger.info(TAG, "Restoring backup from .txt file");

            String contents = FileUtils.readFileContent(new File(dir, databaseName));
            if (!TextUtils.isEmpty(contents)) {

                // Restore from file
                return importJson(contents);

            } else {
                Logger.warning(TAG, "String content read from file may not be empty");
            }

        } else if (databaseName.contains(".db")) {
            Logger.info(TAG, "Restoring backup from .db file");

            File actualDb = appContext.getDatabasePath("notes.db");
            // Copies the backup file directly over the live notes.db.
            return FileUtils.copyFile(new File(dir, databaseName), actualDb);

        } else {
            Logger.warning(TAG, "Unknown database name: " + databaseName);
        }

        return false;
    }


    @Deprecated
    private void restoreWithActions() {
        Logger.debug(TAG, "restoreWithActions()");

        // First back up the current database
        File actualDb = appContext.getDatabasePath("notes.db");
        // The live database is copied first so that restoreFromDrive can put it back if the import
        // fails after notes were deleted or trashed.
        File backupDb = new File(FileUtils.getBackupDirectory(), "database_backup.db");
        if (!FileUtils.copyFile(actualDb, backupDb)) {
            Logger.debug(TAG, "Failed to create backup of current database");
        }

        switch (params.getAction()) {

            case DELETE_ALL:
                Logger.info(TAG, "All existing notes will be deleted");

                // Delete all notes and related attachments
                NoteTableHelper.deleteMultipleNotesForever(appContext, null);

                // Delete all existing categories
                CategoryTableHelper.deleteAllCategories(appContext);

                // Delete any remaining attachments in the database
                AttachmentTableHelper.deleteMultipleAttachments(null, false);

                // Reset the last cleanup date
                PrefsHelper.getInstance(appContext).putLong("last_cleanup_date", 0L);

                break;

            case TRASH_ALL:
                Logger.info(TAG, "All existing notes will be moved to the Trash");

                // Move all existing notes to trash
                NoteTableHelper.moveAllNotesToTrash(appContext);

                // Delete all existing categories
                CategoryTableHelper.deleteAllCategories(appContext);

                break;

            case DO_NOTHING:
                Logger.info(TAG, "Keep existing Notes where they are - Do nothing.");

                break;

            default:
                break;
        }

        // The restore file is read only after the chosen action has already changed existing
        // notes.
        String fileContent = FileUtils.readFileContent(new File(params.getPath()));
        if (!TextUtils.isEmpty(fileContent)) {

            // Restore from file
            restoreFromDrive(fileContent);

        } else {
            success = false;
            Logger.warning(TAG, "String content read from file may not be empty");
            return;
        }
    }

    @Deprecated
    private void restoreFromDrive(String fileContent) {
        JsonHelper jsonHelper = new JsonHelper();
        try {
            jsonHelper.createDatabaseFromJson(fileContent);

            // Reset Category fields
            resetCategoryFields();

            Logger.info(TAG, "Drive restore successful");

        } catch (Exception e) {
            Logger.debug(TAG, "Exception restoring Notes and Categories from Google drive", e);
            success = false;

            // Restore the saved copy of the database to avoid an incomplete restore
            if (params.getAction() == BackupConfig.RestoreAction.DELETE_ALL ||
                    params.getAction() == BackupConfig.RestoreAction.TRASH_ALL) {
                Logger.warning(TAG, "Restoring to last saved database");

                File originalDatabase = appContext.getDatabasePath("notes.db");
                File backupDatabase = new File(FileUtils.getBackupDirectory(), "database_backup.db");
                if(!FileUtils.copyFile(backupDatabase, originalDatabase)) {
                    Logger.warning(TAG, "Could not restore to last saved database");
                }

                // Reset Category fields
                if (params.getAction() == BackupConfig.RestoreAction.DELETE_ALL) {
                    resetCategoryFields();
                }
            }
        }
    }

    private boolean exportSettings(File dir) {
        Logger.debug(TAG, "exportSettings()");

        File settingsFile = FileUtils.getPreferencesBackupFile();
        // The app's own preferences backup file is marked read-only before it is copied into the
        // backup folder; only the copy result is returned.
        if (!settingsFile.setReadOnly()) {
            Logger.debug(TAG, "Could not set preference backup file to 'Read Only'");
        }

        File file = new File(dir, settingsFile.getName());
        return FileUtils.copyFile(settingsFile, file);
    }

    // Mirror of exportAttachments: copies only names missing from the attachments folder.
    private boolean importAttachments(File sourceDir) {
        Logger.debug(TAG, "importAttachments()");

        File targetDir = FileUtils.getAttachmentsDirectory();
        // sourceDir now points at the folder inside the backup that has the same name as the live
        // attachments folder.
        sourceDir = new File(sourceDir, targetDir.getName());

        if (!sourceDir.exists()) {
            Logger.warning(TAG, "No attachment files found. Ensure that all db attachments entries are cleaned up");
            return true;
        }

        Set<String> filesFromTarget = Stream.of(org.apache.commons.io.FileUtils.listFiles(targetDir, org.apache.commons.io.filefilter.FileFilterUtils.trueFileFilter(), org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE))
                .map(File::getName)
                .collect(com.annimon.stream.Collectors.toSet());

        List<File> filesToImport = Stream.of(org.apache.commons.io.FileUtils.listFiles(sourceDir, org.apache.commons.io.filefilter.FileFilterUtils.trueFileFilter(), org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE))
                .filter(f -> (!filesFromTarget.contains(f.getName())))
                .toList();

        int counter = 0;
        for (File file : filesToImport) {
            try {
                org.apache.commons.io.FileUtils.copyFileToDirectory(file, targetDir, true);
                Logger.info(TAG, String.format("Importing attachment %d / %d", counter, filesToImport.size()));
                counter++;

            } catch (IOException e) {
                Logger.debug(TAG, "IOException importing attachments", e);
                return false;
            }
        }

        return true;
    }

    private boolean importSettings(File dir) {
        Logger.debug(TAG, "importSettings()");

        // Restore settings (if any)
        File targetFile = FileUtils.getPreferencesBackupFile();
        File sourceFile = new File(dir, targetFile.getName());

        if (sourceFile.exists()) {
            // This local success shadows the field, so the copy result reaches the field only
            // through the return value in localRestore, where it is just logged.
            boolean success = FileUtils.copyFile(sourceFile, targetFile);
            resultBundle.putBoolean("backup_include_settings", success);
            return success;

        } else {
            Logger.warning(TAG, "No settings file found.");
            // A backup without a settings file is not a failure, and no bundle key is set.
            return true;
        }
    }


    @Override
    protected Void doInBackground(Void... params) {

        // Check the type of action required to be performed
        switch (this.params.getType()) {
            case BACKUP:
                // The folder name comes from the config, while the database export always uses the
                // fixed file name manual_backup.txt.
                localBackup(this.params.getName(), "manual_backup.txt", this.params.isIncludeAttachments(),
                        this.params.isIncludeSettings());
                break;
            case RESTORE:
                String path = this.params.getPath();
                if (!TextUtils.isEmpty(path)) {
                    localRestore(path, this.params.isIncludeSettings());
                } else {
                    Logger.warning(TAG, "Backup file path is empty, unable to restore data");
                    success = false;
                }
                break;
            case RESTORE_WITH_ACTIONS_OLD:
                restoreWithActions();
                break;
            default:
                // An unknown type throws on the background thread, so onPostExecute and the
                // callback are not reached.
                throw new IllegalStateException("IllegalStateException unknown required action type: "
                        + this.params.getType());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // Runs on the main thread after doInBackground has returned normally.
        callback.onResult(success, resultBundle);
    }

}
