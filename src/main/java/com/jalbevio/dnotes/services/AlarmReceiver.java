package com.jalbevio.dnotes.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Receive alarm from the system
 */

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Used only to format the advanced alarm time for the log.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private Calendar alarmCalendar;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.info(TAG, "OnReceive()");

        // The note id arrives as a decimal string under "receiverNoteId", written by
        // scheduleAlarmIntent.
        if(intent!=null && !intent.getStringExtra("receiverNoteId").isEmpty()) {
            Note note = null;
            try {
                // Query the note from the database
                note = NoteTableHelper.getNoteById(context, Integer.parseInt(intent.getStringExtra("receiverNoteId")));
            } catch (Exception e) {
                Logger.error(TAG, "Exception querying database for note with triggered alarm", e);
                // If the query fails or the id does not parse, the alarm is dropped and the
                // database is left unchanged.
                return;
            }
            Logger.debug(TAG, "Before values of note received:");
            NoOpHooks.configureNoteExtra(note, TAG);

            // Starts at the current time; advanceReminder then replaces it with the note's stored
            // alarm plus as many periods as bring it into the future.
            alarmCalendar = Calendar.getInstance();

            // A rule above 5 reaches the default branch of advanceReminder, which throws
            // IllegalStateException.
            if (note.getRecurrenceRule() > 0 ) {
                //Schedule the alarm again according to the selected repeat option and date
                this.advanceReminder(note);
            }

            ContentValues values = new ContentValues();
            // Rules 1 to 5 repeat: notify if due, store the advanced time and set the next alarm.
            // Any other rule is handled as a one-shot reminder.
            if (note.getRecurrenceRule() > 0 && note.getRecurrenceRule() <= 5) {
                Logger.debug(TAG, "Repeat set for note ID: " + note.getId());

                this.showNotificationIfDue(context, note);

                // The advanced time is stored, so the next receipt advances from it again. For
                // example, a daily alarm at 08:00 is stored as 08:00 the next day.
                values.put("alarm", alarmCalendar.getTimeInMillis());

                /*******Call for setting the alarm again *****/
                this.setAlarm(context, alarmCalendar.getTimeInMillis(), note.getId());

            } else {
                Logger.debug(TAG, "No repeat set for note ID " + note.getId());
                if (note.getTrash() == 0) {
                    NotificationHelper reminderNotification = new NotificationHelper(context);
                    reminderNotification.showReminderNotification(note);
                }

                // For a one-shot reminder the alarm is cleared, marked as fired, and its rule is
                // reset so it is not scheduled again.
                values.put("alarm", 0);
                values.put("is_reminder_fired", 1);
                values.put("recurrence_rule", 0);
            }

            // Update the note in the database with values from content values
            int rowsUpdated = context.getContentResolver().update(NotesContentProvider.NOTES_URI,
                    values,
                    "_id = " + note.getId(), null);

            if (rowsUpdated > 0) Logger.debug(TAG, "Database update() successful with " + rowsUpdated + " rows updated");
        } else {
            Logger.warning(TAG, "Error intent received is null");
        }
    }

    /**
     * Show a notification if alarm is in the future or less than 24h old.
     */
    private void showNotificationIfDue(Context context, Note note) {
        if (note.getTrash() == 0) {
            // The fired time is compared, not the next occurrence that alarmCalendar holds here.
            if(note.getAlarm() >= System.currentTimeMillis()) {
                NotificationHelper reminderNotification = new NotificationHelper(context);
                reminderNotification.showReminderNotification(note);
                Logger.debug(TAG, "Alarm is in the future - showing notification");
            } else if(Math.abs(System.currentTimeMillis() - note.getAlarm()) < AlarmManager.INTERVAL_DAY) {
                NotificationHelper reminderNotification = new NotificationHelper(context);
                reminderNotification.showReminderNotification(note);
                Logger.debug(TAG, "Alarm is less than 24 hours old - showing notification");
            } else {
                Logger.debug(TAG, "Alarm is greater than 24 hours in the past - NOT showing notification");
            }
        }
    }

    /** Move the alarm date/time to the next possible occurrence */
    private void advanceReminder(Note note) {

        // The new time is computed from the stored alarm, not from now, a period at a time until
        // it is in the future. A daily alarm stored for three days ago therefore moves to tomorrow.
        alarmCalendar.setTimeInMillis(note.getAlarm());

        do switch (note.getRecurrenceRule()) {
            case 1:
                alarmCalendar.add(Calendar.HOUR, 1);
                break;
            case 2:
                alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case 3:
                // Adding one WEEK_OF_MONTH moves the date forward by 7 days.
                alarmCalendar.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case 4:
                // Calendar clamps the day of month, so 31 January plus one month becomes the last
                // day of February.
                alarmCalendar.add(Calendar.MONTH, 1);
                break;
            case 5:
                // 29 February plus one year becomes 28 February.
                alarmCalendar.add(Calendar.YEAR, 1);
                break;
            default:
                throw new IllegalStateException("Exception with unknown reminder type: " + note.getRecurrenceRule());
        } while (alarmCalendar.getTimeInMillis() <= System.currentTimeMillis());
        Logger.debug(TAG, "Re-insert reminder with type: " + note.getRecurrenceRule() + " and new date: " + dateFormat.format(alarmCalendar.getTime()));
    }

    /**
     * Using the note id as the request code gives each note its own PendingIntent.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one. This fills the pendingIntent and
     * alarmManager fields that setAlarm reads.
     */
    private void scheduleAlarmIntent(Context context, int noteId) {
        Intent receiverIntent = new Intent(context, AlarmReceiver.class);
        receiverIntent.putExtra("receiverNoteId", Integer.toString(noteId));

        pendingIntent = PendingIntent.getBroadcast(context, noteId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the alart according the time received
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // If the alarm has been set, enable to device to receive alarms after reboot.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootAlarmReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Cancel an alarm
     *
     * @param context Context
     * @param noteId Note ID
     */
    public void cancelAlarm(Context context, int noteId) {
        Logger.info(TAG, "cancelAlarm()");

        Logger.debug(TAG, "Note ID: " + noteId);

        Intent intent = new Intent(context, AlarmReceiver.class);
        // The PendingIntent matches by component and request code; extras are ignored in the
        // match, so none are needed to find the note's alarm.
        pendingIntent = PendingIntent.getBroadcast(context, noteId, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * Sets up the alarm using note id and alarm date/time.
     *
     * @param context Context
     * @param alarmDate Alarm date
     * @param noteId Note id
     */
    public void setAlarm(Context context, long alarmDate, int noteId) {
        Logger.info(TAG, "setAlarm()");

        Logger.debug(TAG, "Note ID: " + noteId);

        // Must run first, because it sets the pendingIntent and alarmManager fields used below.
        // alarmDate is wall-clock epoch milliseconds.
        this.scheduleAlarmIntent(context, noteId);

        // Set the alarm according the time received
        if (alarmManager != null) {
            // From KitKat on, set() may be deferred and batched, so setExact keeps the reminder on
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmDate, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate, pendingIntent);
            }
        }

    }

}
