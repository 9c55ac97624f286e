/*
 * Holds the backup title, built once from the app name resource plus a fixed " Backup" suffix.
 */
package com.jalbevio.dnotes.utils.callbacks;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;

public interface BackupConstants {
    String backupTitle = DNApplication.getAppContext().getString(R.string.app_name) + " Backup";
}
