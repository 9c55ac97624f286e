/*
 * Describes one backup or restore request, with one constructor for each kind of operation. Each
 * constructor first sets every mutable field to a default (empty name and path, both include flags
 * false, action DO_NOTHING). It then overwrites only the fields its operation uses, so the rest
 * keep their defaults. A type that does not match the constructor only logs a warning, and the
 * given type is still stored.
 */
package com.jalbevio.dnotes.model;

import com.jalbevio.dnotes.utils.Logger;

public class BackupConfig {
    private final static String TAG = "i";

    /**
     * Final, and set from the caller's argument in every constructor, even when it does not match
     * the kind that constructor expects.
     */
    private final OperationType type;
    private String name;
    private boolean includeSettings;
    private boolean includeAttachments;
    private String path;
    private RestoreAction action;

    // Restore with one of the deprecated action types
    @Deprecated
    public BackupConfig(OperationType type, String path, RestoreAction action) {
        this.name = "";
        this.includeSettings = false;
        this.includeAttachments = false;
        this.path = "";
        this.action = RestoreAction.DO_NOTHING;

        // Example: passing BACKUP here logs the warning but still yields a config with type
        // BACKUP, the given path and action, and includeSettings false.
        if (type != OperationType.RESTORE_WITH_ACTIONS_OLD) {
            Logger.warning(TAG, "RESTORE_WITH_ACTIONS_OLD type required when calling this constructor");
        }
        this.type = type;
        this.path = path;
        this.action = action;
    }

    // Restore
    public BackupConfig(OperationType type, String path, boolean includeSettings) {
        this.name = "";
        this.includeSettings = false;
        this.includeAttachments = false;
        this.path = "";
        this.action = RestoreAction.DO_NOTHING;

        if (type != OperationType.RESTORE) {
            Logger.warning(TAG, "RESTORE type required when calling this constructor");
        }
        // For a restore, includeAttachments stays false and name stays empty.
        this.type = type;
        this.path = path;
        this.includeSettings = includeSettings;
    }

    // Backup
    public BackupConfig(OperationType type, String name, boolean includeSettings, boolean includeAttachments) {
        this.name = "";
        this.includeSettings = false;
        this.includeAttachments = false;
        this.path = "";
        this.action = RestoreAction.DO_NOTHING;

        if (type != OperationType.BACKUP) {
            Logger.warning(TAG, "BACKUP type required when calling this constructor");
        }
        // For a backup, path stays empty and action stays DO_NOTHING; for example, (BACKUP,
        // "daily", true, false) gives name "daily" with settings included and attachments
        // excluded.
        this.type = type;
        this.name = name;
        this.includeSettings = includeSettings;
        this.includeAttachments = includeAttachments;
    }

    /**
     * @return Type of the operation.
     */
    public OperationType getType() {
        return type;
    }

    /**
     * @return Name of the backup.
     */
    public String getName() {
        return name;
    }

    /**
     * @return TRUE if settings should be saved/loaded, FALSE otherwise.
     */
    public boolean isIncludeSettings() {
        return includeSettings;
    }

    /**
     * @return TRUE if attachments should be saved, FALSE otherwise.
     */
    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    /**
     * @return Path to the backup file.
     */
    public String getPath() {
        return path;
    }

    public RestoreAction getAction() {
        return action;
    }

    public enum OperationType {
        BACKUP, RESTORE, RESTORE_WITH_ACTIONS_OLD
    }

    @Deprecated
    public enum RestoreAction {
        DELETE_ALL, TRASH_ALL, DO_NOTHING
    }
}
