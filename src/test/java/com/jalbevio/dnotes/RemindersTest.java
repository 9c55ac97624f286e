/*
 * Robolectric tests follow a reminder from the editor's reminder dialog through AlarmManager,
 * AlarmReceiver and notifications. They also cover pinned-note and quick-actions notifications and
 * what comes back after boot. Notes go in through NoteTableHelper. Their alarms are read from the
 * shadow AlarmManager, fired through it, or delivered by calling AlarmReceiver.onReceive with the
 * note id as the "receiverNoteId" string extra. The stored note is then read back for its alarm,
 * repeat rule and fired flag, and notifications are read by note id. The repeat rules used here, 1
 * to 5, step by hour, day, week, month and year.
 */
package com.jalbevio.dnotes;

import static com.jalbevio.dnotes.Frames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.AlarmReceiver;
import com.jalbevio.dnotes.services.BootAlarmReceiver;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both shadows wrap the application's system services and are built with each test instance.
     * Tests read through them what the app scheduled and posted.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    // Robolectric's spinner shadow calls the listener on every setSelection, even from inside the
    // listener; ReminderDialog resets its date spinner there, as a real spinner allows.
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Cleared after each test so that later tests get Robolectric's default spinner shadow
        // back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int insertNote(String title, long alarm, int rule) {
        // The content is fixed. Only the title, the alarm in epoch ms (0 for none) and the repeat
        // rule (0 for none) vary. Returns the new row id.
        Note note = new Note.Builder().withDefaults().withContent("Take the blue folder").build();
        note.setTitle(title);
        note.setAlarm(alarm);
        note.setRecurrenceRule(rule);
        return NoteTableHelper.insertNote(note);
    }

    private Note stored(int id) {
        return NoteTableHelper.getNoteById(context, id);
    }

    private void fire(int id) {
        // Calls the receiver directly rather than through AlarmManager, so no alarm has to be
        // scheduled first. The id goes in as a String, the same form the tests read back from
        // scheduled alarm intents.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("receiverNoteId", String.valueOf(id)));
    }

    private static long at(int year, int month, int day, int hour) {
        // The month is zero-based, matching the Calendar constants passed in. Minutes and seconds
        // are 0, in the default time zone.
        return new GregorianCalendar(year, month, day, hour, 0).getTimeInMillis();
    }

    @Test
    public void reminderSetInTheEditorIsScheduledWhenTheNoteIsSaved() {
        // The "action_create_reminder" action opens the editor with the reminder dialog already
        // showing, which the latest-dialog lookup then picks up.
        Intent intent = new Intent(context, EditorActivity.class).setAction("action_create_reminder");
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_date_reminder_dialog)).setSelection(2); // tomorrow
        idle();
        ((Spinner) dialog.findViewById(R.id.spinner_repeat_reminder_dialog)).setSelection(2); // daily
        idle();
        // Confirming only gives the reminder to the editor. The alarm is scheduled when the back
        // press saves the titled note.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ((EditText) editor.get().findViewById(R.id.edit_editor_title)).setText("Dentist");
        editor.get().onBackPressed();
        idle();

        // The saved note is found through the scheduled alarm's own intent. This checks that the
        // alarm carries the note's id, fires at the stored time and keeps rule 2. Only the
        // calendar day is compared with tomorrow.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Note note = stored(Integer.parseInt(fired.getStringExtra("receiverNoteId")));
        assertEquals("Dentist", note.getTitle());
        assertEquals(note.getAlarm(), alarm.getTriggerAtMs());
        assertEquals(2, note.getRecurrenceRule());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar set = Calendar.getInstance();
        set.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), set.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void reminderDialogTakesAPickedDateAndTimeAndRefusesAPastTime() {
        Intent intent = new Intent(context, EditorActivity.class).setAction("action_create_reminder");
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        Spinner date = (Spinner) dialog.findViewById(R.id.spinner_date_reminder_dialog);
        View done = dialog.getActionButton(DialogAction.POSITIVE);

        // With today picked, 00:00 has already passed. The dialog disables Done and shows
        // md_time_has_passed on the time field.
        date.setSelection(1); // today
        idle();
        pickTime(dialog, 0, 0);
        assertFalse(done.isEnabled());
        assertEquals(context.getString(R.string.md_time_has_passed),
                ((TextInputLayout) dialog.findViewById(R.id.layout_text_time_reminder_dialog)).getError().toString());

        // Entry 3 opens a DatePickerDialog. A date in the next year keeps the picked 08:30 in the
        // future whatever the test clock says.
        date.setSelection(3); // pick a date
        idle();
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(nextYear, Calendar.MARCH, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pickTime(dialog, 8, 30);
        assertTrue(done.isEnabled());
        done.performClick();
        editor.get().onBackPressed();
        idle();

        // The new note is the only one in the table, so entry 0 is that note. Its alarm must equal
        // 14 March of next year at 08:30:00 local time, and must also equal the scheduled trigger.
        Note saved = NoteTableHelper.getAllNotes(false).get(0);
        assertEquals(new GregorianCalendar(nextYear, Calendar.MARCH, 14, 8, 30).getTimeInMillis(), saved.getAlarm());
        assertEquals(saved.getAlarm(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void reminderDeletedInTheEditorCancelsItsAlarm() {
        long inAnHour = System.currentTimeMillis() + 3600000;
        // The note is stored and its alarm set by hand, as for a saved reminder, before the editor
        // opens it.
        int id = insertNote("Dentist", inAnHour, 0);
        new AlarmReceiver().setAlarm(context, inAnHour, id);
        ActivityController<EditorActivity> editor = open(id);

        // Tapping the reminder chip reopens the dialog, and its neutral button deletes the
        // reminder. Saving on back must then cancel the alarm and zero the stored time.
        editor.get().findViewById(R.id.layout_flexbox_reminder).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        editor.get().onBackPressed();
        idle();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, stored(id).getAlarm());
    }

    @Test
    public void firedOneShotReminderNotifiesOpensTheNoteAndIsMarkedFired() {
        // the quick-actions notification, shown first, leaves the reminders' channel loud
        new NotificationHelper(context).showQuickActionsNotification();
        // The alarm is set for now and fired through the shadow AlarmManager, so the pending
        // intent that setAlarm built is what reaches the receiver.
        int id = insertNote("Dentist", System.currentTimeMillis(), 0);
        new AlarmReceiver().setAlarm(context, System.currentTimeMillis(), id);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        // The notification is posted under the note id. Its content intent opens EditorActivity
        // with the note's content URI. A one-shot reminder then clears its alarm and sets the
        // fired flag to 1.
        Notification shown = notifications.getNotification(id);
        assertEquals("Dentist", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EditorActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.parse(NotesContentProvider.NOTES_URI + "/" + id), open.getParcelableExtra("vnd.android.cursor.item/note"));
        Note note = stored(id);
        assertEquals(1, note.getReminderFired());
        assertEquals(0, note.getAlarm());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, context.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getImportance());
    }

    @Test
    public void firedRepeatingReminderNotifiesAndMovesToItsNextTime() {
        long now = System.currentTimeMillis();
        // Rule 1 repeats hourly. Firing at now posts a notification, stores and schedules now +
        // 3600000 ms, and leaves the fired flag at 0.
        int id = insertNote("Stretch", now, 1);
        fire(id);

        assertNotNull(notifications.getNotification(id));
        assertEquals(now + 3600000, stored(id).getAlarm());
        assertEquals(0, stored(id).getReminderFired());
        assertEquals(now + 3600000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void repeatRulesGiveTheNextTimes() {
        // a leap year to come, L, and the year after it
        int l = Calendar.getInstance().get(Calendar.YEAR) + 1;
        while (!new GregorianCalendar().isLeapYear(l)) l++;
        // L starts at next year and steps to the first leap year, so February has 29 days in L and
        // 28 in L + 1. Hour: 23:00 on 3 March goes to 00:00 on 4 March. Day: 31 December crosses
        // into 1 January of L + 1. Week: 25 February + 7 days, with 29 days in February, is 3
        // March. Month: 31 January of L + 1 has no 31 February and lands on 28 February. Year: 29
        // February of L becomes 28 February of L + 1.
        int[][] cases = {
                // rule, from y/m/d/h, to y/m/d/h
                {1, l, Calendar.MARCH, 3, 23, l, Calendar.MARCH, 4, 0},
                {2, l, Calendar.DECEMBER, 31, 8, l + 1, Calendar.JANUARY, 1, 8},
                {3, l, Calendar.FEBRUARY, 25, 8, l, Calendar.MARCH, 3, 8},
                {4, l + 1, Calendar.JANUARY, 31, 8, l + 1, Calendar.FEBRUARY, 28, 8},
                {5, l, Calendar.FEBRUARY, 29, 8, l + 1, Calendar.FEBRUARY, 28, 8},
        };
        for (int[] c : cases) {
            // Each case gets its own note, fired directly; only the stored next alarm is checked.
            int id = insertNote("Rule " + c[0], at(c[1], c[2], c[3], c[4]), c[0]);
            fire(id);
            assertEquals("rule " + c[0], at(c[5], c[6], c[7], c[8]), stored(id).getAlarm());
        }
    }

    @Test
    public void repeatingReminderDeliveredDaysLateMovesToItsNextFutureTimeWithoutNotifying() {
        // Three days back plus one minute, with rule 2. The next daily times, two days ago and
        // yesterday, are past; the third, three days on, is one minute ahead. So the note moves to
        // that time without posting.
        long threeDaysAgo = System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY + 60000;
        int id = insertNote("Stretch", threeDaysAgo, 2);
        fire(id);

        assertNull(notifications.getNotification(id));
        // The expected time is built with Calendar day steps, keeping the same local hour even
        // across a daylight-saving change.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(threeDaysAgo);
        next.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(next.getTimeInMillis(), stored(id).getAlarm());
        assertEquals(stored(id).getAlarm(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void afterBootAlarmsAndPinnedNotesComeBackEvenWhenAnotherAlarmWasCancelled() {
        long later = System.currentTimeMillis() + 3600000;
        int kept = insertNote("Kept", later, 0);
        int dropped = insertNote("Dropped", later, 0);
        new AlarmReceiver().setAlarm(context, later, kept);
        new AlarmReceiver().setAlarm(context, later, dropped);
        // With its alarm cancelled and its stored time zeroed, "Dropped" has nothing left to
        // restore. Rows are updated through the content provider with an _id selection.
        new AlarmReceiver().cancelAlarm(context, dropped);
        context.getContentResolver().update(NotesContentProvider.NOTES_URI, values("alarm", 0), "_id = " + dropped, null);
        // A pinned note with no alarm and the quick-actions setting on give the boot receiver two
        // notifications to bring back.
        int pinned = insertNote("Pinned", 0, 0);
        context.getContentResolver().update(NotesContentProvider.NOTES_URI, values("is_pinned", 1), "_id = " + pinned, null);
        PrefsHelper.getInstance(context).putBoolean("settings_quick_actions_notification", true);
        // Clears every scheduled alarm, so only what the boot receiver schedules is counted
        // afterwards.
        ShadowAlarmManager.reset();

        ComponentName boot = new ComponentName(context, BootAlarmReceiver.class);
        // The boot receiver component has to be enabled for the broadcast to reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(boot));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Only "Kept" is rescheduled. "Pinned" comes back as a notification under its id, and 9999
        // is the id under which these tests read the quick-actions notification.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(String.valueOf(kept), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("receiverNoteId"));
        assertEquals("Pinned", notifications.getNotification(pinned).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notifications.getNotification(9999));
    }

    @Test
    public void pinnedNoteIsOngoingWithShareAndCloseRefreshedOnSaveAndClosedByItsButton() {
        int id = insertNote("Groceries", 0, 0);
        ActivityController<EditorActivity> editor = open(id);
        // The options button opens a bottom sheet, whose item is clicked by its visible text.
        editor.get().findViewById(R.id.image_editor_options_bottom_sheet).performClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.menu_pin_as_notification));
        idle();
        Notification pinned = notifications.getNotification(id);
        // A pinned note's notification is ongoing and carries two actions in this order: share,
        // then close.
        assertTrue((pinned.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(context.getString(R.string.nav_share), pinned.actions[0].title);
        assertEquals(context.getString(R.string.snackbar_close), pinned.actions[1].title);

        ((EditText) editor.get().findViewById(R.id.edit_editor_content)).setText("Milk, eggs");
        editor.get().onBackPressed();
        idle();
        // The editor refreshes the pinned notification on a background thread.
        waitFor(() -> "Milk, eggs".contentEquals(notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT)));
        pinned = notifications.getNotification(id);
        assertEquals("Milk, eggs", pinned.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The share action's intent carries the saved content as EXTRA_TEXT, and the note's pinned
        // column is 1.
        assertEquals("Milk, eggs", shadowOf(pinned.actions[0].actionIntent).getSavedIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, stored(id).getPinned());

        // Sending the close action removes the notification and clears the stored pinned flag.
        send(pinned.actions[1].actionIntent);
        assertNull(notifications.getNotification(id));
        assertEquals(0, stored(id).getPinned());
    }

    @Test
    public void quickActionsNotificationButtonsOpenTheEditorAndCloseTurnsTheSettingOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("intent_fragment_settings");
        // The preference is found by identity among the ListView's items and clicked through
        // performItemClick, the path a tap on its row takes.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference setting = fragment.findPreference("settings_quick_actions_notification");
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == setting) list.performItemClick(null, i, i);
        }
        idle();

        // apply inflates the RemoteViews into real views, whose clicks fire the PendingIntents the
        // notification set on them.
        View buttons = notifications.getNotification(9999).contentView.apply(context, null);
        assertEquals(EditorActivity.class.getName(), clicked(buttons, R.id.image_notification_text_note).getComponent().getClassName());
        // The checklist button sends a Note parcel with its checklist flag set, rather than an
        // action string.
        Note checklist = clicked(buttons, R.id.image_notification_checklist).getParcelableExtra("key_dnote_parcel");
        assertEquals(1, checklist.getChecklist());
        assertEquals("action_create_reminder", clicked(buttons, R.id.image_notification_reminder).getAction());
        assertEquals("action_create_photo", clicked(buttons, R.id.image_notification_photo).getAction());
        assertEquals("action_create_voice_rec", clicked(buttons, R.id.image_notification_voice_recording).getAction());
        assertEquals(MainActivity.class.getName(), clicked(buttons, R.id.image_notification_main_list).getComponent().getClassName());

        // Close removes the notification and writes the setting false. Reading it back with a
        // default of true shows that false was stored.
        buttons.findViewById(R.id.image_notification_close).performClick();
        idle();
        assertNull(notifications.getNotification(9999));
        assertEquals(false, PrefsHelper.getInstance(context).getBoolean("settings_quick_actions_notification", true));
    }

    private ActivityController<EditorActivity> open(int id) {
        // Opens an existing note by its content URI under NOTES_URI, the same extra the reminder
        // notification uses.
        Intent intent = new Intent(context, EditorActivity.class)
                .putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + id));
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        idle();
        return editor;
    }

    private static void clickText(View view, String text) {
        // Walks the tree depth-first and clicks the parent of every TextView whose text matches,
        // since the label sits inside the clickable row.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            ((View) view.getParent()).performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private Intent clicked(View buttons, int id) {
        buttons.findViewById(id).performClick();
        idle();
        // Activities started by the notification's PendingIntents are recorded on the application
        // shadow, so the next one there is what the button opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void pickTime(MaterialDialog dialog, int hour, int minute) {
        // Opens the TimePickerDialog from the time field, sets the time, confirms it and lets the
        // reminder dialog react.
        dialog.findViewById(R.id.layout_time_reminder).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test and keeps the cause.
            throw new AssertionError(e);
        }
        // Runs whatever the intent's target posted to the main looper before the caller checks its
        // effects.
        idle();
    }

    private static ContentValues values(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }
}
