/*
 * On a boot-completed broadcast, re-registers the stored alarms and pinned notes through the note
 * table helper, then posts the quick actions notification if its preference is on.
 */
package com.jalbevio.dnotes.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;

/**
 * Set alarms after boot if any available
 */

public class BootAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = BootAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.info(TAG, "BootAlarmReceiver()");

        // Only ACTION_BOOT_COMPLETED starts the restore; a null intent or any other action does
        // nothing.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Set the alarms here.

            NoteTableHelper.setupExistingAlarms(context);
            NoteTableHelper.setupExistingPinnedNotes(context);

            // Show quick actions notification in status bar if enabled
            if (PrefsHelper.getInstance(DNApplication.getAppContext()).getBoolean("settings_quick_actions_notification",
                    false)) {
                // Reached only when the quick actions preference is stored as true; a missing
                // value counts as false.
                NotificationHelper notificationHelper = new NotificationHelper(DNApplication.getAppContext());
                notificationHelper.showQuickActionsNotification();
            }

        }
    }
}
