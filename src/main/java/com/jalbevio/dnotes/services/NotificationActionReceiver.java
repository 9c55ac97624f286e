/*
 * Handles two notification button actions. Closing a pinned note's notification also clears that
 * note's is_pinned flag in the database. Closing the quick actions notification also turns off its
 * preference, so it stays hidden. Any other action is only logged.
 */
package com.jalbevio.dnotes.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.utils.IntentUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "onReceive()");
        Logger.debug(TAG, "Action: " + intent.getAction());

        if (IntentUtils.hasAction(intent, "action_notification_close_pinned_note")) {
            // If the extra is missing, the id falls back to 1, so notification 1 and the note with
            // _id 1 are the ones affected.
            int intentNoteId = intent.getIntExtra("key_persistent_notification_id", 1);
            Logger.debug(TAG, "Note id: " + intentNoteId);
            // Close the notification
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.cancelNotification(intentNoteId);

            // Update the note
            ContentValues values = new ContentValues();
            values.put("is_pinned", 0);
            // The selection is built by appending the integer id, so only the row whose _id
            // matches is unpinned; the row count is only logged.
            int rowsUpdated = context.getContentResolver().update(
                    NotesContentProvider.NOTES_URI,
                    values,
                    "_id = " + intentNoteId, null);
            Logger.debug(TAG, "Rows updated: " + rowsUpdated);

        } else if (IntentUtils.hasAction(intent, "action_notification_close_quick_actions")) {

            // Close the notification
            NotificationHelper notificationHelper = new NotificationHelper(context);
            // Cancels the quick actions notification by its fixed id 9999.
            notificationHelper.cancelNotification(9999);

            // Set the settings option to false
            PrefsHelper preferencesHelper = PrefsHelper.getInstance(context);
            // Turning the preference off also stops the boot receiver from posting this
            // notification again after a restart.
            preferencesHelper.putBoolean("settings_quick_actions_notification", false);
        }
    }
}
