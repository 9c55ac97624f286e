package com.jalbevio.dnotes.utils;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.utils.callbacks.BackupConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

/**
 * File helpers for attachments, backups and exports; the file work itself is done by commons-io.
 * Attachments live in the app's external files dir ("files"), named by their uuid and extension.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    public static File getAttachmentsDirectory() {
        return DNApplication.getAppContext().getExternalFilesDir(null);
    }

    public static File getCacheDirectory() {
        return DNApplication.getAppContext().getCacheDir();
    }

    /**
     * The backup root on external storage, e.g. "/storage/emulated/0/D Notes Backup".
     */
    public static File getBackupDirectory() {
        return new File(Environment.getExternalStorageDirectory(), BackupConstants.backupTitle);
    }

    public static File createBackupDirectory(String name) {
        File dir = new File(getBackupDirectory(), name);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            Logger.warning(TAG, "Could not create backup directory: " + dir);
        }
        return dir;
    }

    /**
     * The name of the default shared preferences file.
     */
    public static String getSettingsFileName() {
        return DNApplication.getAppContext().getPackageName() + "_preferences.xml";
    }

    public static File getPreferencesBackupFile() {
        return new File(DNApplication.getAppContext().getApplicationInfo().dataDir, "shared_prefs" + File.separator + getSettingsFileName());
    }

    /**
     * Creates an empty file named name + extension in the attachments folder, or returns null.
     */
    public static File createFile(String extension, String name) {
        File file = new File(getAttachmentsDirectory(), name + extension);
        try {
            org.apache.commons.io.FileUtils.touch(file);
            return file;
        } catch (IOException e) {
            Logger.error(TAG, "IOException creating file " + file, e);
            return null;
        }
    }

    /**
     * Copies the content of uri into a new attachment file. The name is left empty.
     */
    public static Attachment createAttachment(Uri uri) {
        String uuid = UUID.randomUUID().toString();
        File file = copyUriToFile(uri, uuid + getFileExtension(uri));
        if (file == null) {
            return null;
        }
        Attachment attachment = new Attachment(Uri.fromFile(file), getMimeType(uri), uuid, System.currentTimeMillis());
        attachment.setSize(file.length());
        return attachment;
    }

    /**
     * Copies the content of uri into the attachments folder under name, or returns null.
     */
    public static File copyUriToFile(Uri uri, String name) {
        File file = new File(getAttachmentsDirectory(), name);
        try {
            return writeStreamToFile(file, DNApplication.getAppContext().getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            Logger.error(TAG, "IOException opening " + uri, e);
            return null;
        }
    }

    /**
     * Writes the stream to file and closes it. Returns file, or null on failure.
     */
    public static File writeStreamToFile(File file, InputStream stream) {
        try {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(stream, file);
            return file;
        } catch (IOException e) {
            Logger.error(TAG, "IOException writing stream to " + file, e);
            return null;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteFile(String path) {
        return org.apache.commons.io.FileUtils.deleteQuietly(new File(path));
    }

    /**
     * Deletes attachment files whose uuid no attachment in the database has. Files not named by
     * a uuid, such as the drawer image, stay.
     */
    public static void deleteStaleFiles() {
        Set<String> uuids = AttachmentTableHelper.getAttachmentUuids();
        for (File file : listFiles(getAttachmentsDirectory(), null, false)) {
            String uuid = FilenameUtils.getBaseName(file.getName());
            if (uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") && !uuids.contains(uuid)) {
                Logger.info(TAG, "Deleting stale file " + file.getName() + ": " + deleteFile(file.getPath()));
            }
        }
    }

    /**
     * The mime type for the extension of url, or "" when unknown.
     */
    public static String getMimeType(String url) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase());
        return type != null ? type : "";
    }

    /**
     * The type a content uri reports, else the type of its extension.
     */
    public static String getMimeType(Uri uri) {
        String type = DNApplication.getAppContext().getContentResolver().getType(uri);
        return type != null ? type : getMimeType(uri.toString());
    }

    /**
     * The extension of the uri's file name with its leading dot, e.g. ".pdf", or "".
     */
    public static String getFileExtension(Uri uri) {
        String extension = FilenameUtils.getExtension(UriResolver.getFileName(DNApplication.getAppContext(), uri));
        return TextUtils.isEmpty(extension) ? "" : "." + extension;
    }

    public static String byteCountToDisplaySize(long size) {
        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
    }

    public static String formatSize(Attachment attachment) {
        return byteCountToDisplaySize(new File(attachment.getUri().getPath()).length());
    }

    public static long getFolderSize(File dir) {
        return org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
    }

    public static long getTotalInternalMemorySize() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static Collection<File> listFiles(File dir, String[] extensions, boolean recursive) {
        return org.apache.commons.io.FileUtils.listFiles(dir, extensions, recursive);
    }

    /**
     * Reads the whole stream as UTF-8 text, closing it when close is set.
     */
    public static String readText(InputStream stream, boolean close) throws IOException {
        try {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } finally {
            if (close) {
                stream.close();
            }
        }
    }

    /**
     * Returns the file's UTF-8 content, or null when it can't be read.
     */
    public static String readFileContent(File file) {
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(TAG, "IOException reading " + file, e);
            return null;
        }
    }

    /**
     * Writes text as UTF-8, creating missing parent folders.
     */
    public static boolean writeToFile(File file, String text) {
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "IOException writing " + file, e);
            return false;
        }
    }

    public static boolean copyFile(File source, File target) {
        try {
            org.apache.commons.io.FileUtils.copyFile(source, target);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "IOException copying " + source + " to " + target, e);
            return false;
        }
    }

    /**
     * Returns the copy, or null on failure.
     */
    public static File copyFileToDirectory(File dir, File file) {
        try {
            org.apache.commons.io.FileUtils.copyFileToDirectory(file, dir);
            return new File(dir, file.getName());
        } catch (IOException e) {
            Logger.error(TAG, "IOException copying " + file + " to " + dir, e);
            return null;
        }
    }
}
