package com.jalbevio.dnotes.utils.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.Locale;

/**
 * Startup chores are settings migration, a periodic alarm and pinned refresh, and stale-file
 * cleanup. It also shows the changelog from startup or from the menu.
 */
public class StartupManager {

    /** Log tag */
    private static final String TAG = "e";

    /** Context */
    private final Context context;

    /** Preferences */
    private final PrefsHelper preferences;


    /* Public constructor */
    public StartupManager(Context context){
        this.context = context;
        preferences = PrefsHelper.getInstance(context);
    }


    /**
     * Should we show the legacy change log screen (i.e. dialog box)?
     *
     * @return 			boolean		true if should show legacy screen
     */
    private boolean shouldShowLegacyChangelog(){

        /* Migrate legacy settings - must be performed regardless */
        int lastVersion = migrateLegacySettings();

       /* Show legacy changelog */
        return lastVersion < 26 &&
                lastVersion != 0 &&
                isEnglishLocale();
    }


    /**
     * Migrate settings stored by versions before 26
     * @return	int		Last version
     */
    private int migrateLegacySettings(){
        // 0 means no stored version. Migration still runs, but the legacy changelog is skipped.
        int lastVersion = preferences.getInt("last_version_code", 0);

        // Storing 26 makes this migration run once; later starts read 26 and skip it.
        if (lastVersion < 26){

            /* Store latest version code */
            preferences.putInt("last_version_code", 26);

            /* Remove old sorting setting */
            preferences.remove("sorting_column");

            /* Rename sort favorite setting */
            boolean sortFavorites = preferences.getBoolean("settings_sort_favorite_notes_first", true);
            // Copied before the old key is removed. It defaults to true when the old key never
            // existed.
            preferences.putBoolean("settings_show_favorite_notes_on_top", sortFavorites);
            preferences.remove("settings_sort_favorite_notes_first");
        }
        return lastVersion;
    }


    /**
     * Check if this device has its default locale set to English
     * @return Is English locale
     */
    private boolean isEnglishLocale(){
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return language.equals("en");
    }


    /**
     * Refresh note alarms and pinned notes if the last refresh was more than 3 hours ago
     */
    private void refreshNoteAlarms(){
        Logger.debug(TAG, "refreshNoteAlarmsAndNotifications()");

        long lastRefresh = preferences.getLong("last_note_refresh_time", 0);

        /* First run - store refresh time as now */
        if (lastRefresh == 0){
            // First run only records the time and returns, so neither a refresh nor the
            // quick-actions notification happens on it.
            long timeNow = System.currentTimeMillis();
            preferences.putLong("last_note_refresh_time", timeNow);
            return;
        }

        /* Refresh all pinned and reminder notes */
        else if (System.currentTimeMillis() > lastRefresh + (1000 * 60 * 60 * 3)){
            // Three hours is 10,800,000 ms, well within int range.
            Logger.info(TAG, "Refreshing all pinned and reminder notes");

            long timeNow = System.currentTimeMillis();
            preferences.putLong("last_note_refresh_time", timeNow);

            /* Refresh note alarms and pinned status */
            NoteTableHelper.setupExistingAlarms(context);
            NoteTableHelper.setupExistingPinnedNotes(context);
        }

        /* Show quick actions notification */
        boolean showNotification = PrefsHelper.getInstance(context)
                .getBoolean("settings_quick_actions_notification", false);

        // Shown on every call after the first run, whether or not a refresh happened.
        if (showNotification){
            new NotificationHelper(context).showQuickActionsNotification();
        }
    }


    /**
     * Cleanup stale files
     */
    private void cleanupStaleFiles(){
        Logger.debug(TAG, "routineFileCleanup()");
        
        // Without write permission, neither the timestamp nor any files change.
        int permission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED){
            long lastFileCleanDate = preferences.getLong("last_cleanup_date", 0);

            /* First run - store cleanup date as now */
            if (lastFileCleanDate == 0) {
                long timeNow = System.currentTimeMillis();
                preferences.putLong("last_cleanup_date", timeNow);
            }

            /* Two days since last cleanup - time to clean-up */
            else if (System.currentTimeMillis() > lastFileCleanDate + (1000 * 60 * 60 * 24 * 2)){
                // Two days is 172,800,000 ms, still within int range before widening to long.
                Logger.info(TAG, "Performing routine file cleanup");

                long timeNow = System.currentTimeMillis();
                preferences.putLong("last_cleanup_date", timeNow);

                FileUtils.deleteStaleFiles();
            }
        }
    }


    /**
     * Show (change log) screen
     * @param onStartup		From startup or from menu
     */
    public void showScreen(boolean onStartup){
        Logger.debug(TAG, "showScreen()");

        MaterialDialog.Builder builder;

        if (onStartup) {
            // Migration runs inside this check on every startup call. When the legacy changelog
            // shows, refresh and cleanup wait for a later start.
            if (shouldShowLegacyChangelog()) {
                builder = new MaterialDialog.Builder(context);
            } else {
                refreshNoteAlarms();
                cleanupStaleFiles();
                return;
            }

        } else {
            // From the menu the changelog always shows, and no migration or chores run.
            builder = new MaterialDialog.Builder(context);
        }

        builder.title(context.getString(R.string.about_changelog))
                .customView(R.layout.md_change_log, false)
                .positiveText(context.getString(R.string.ok))
                .show();
    }
}
