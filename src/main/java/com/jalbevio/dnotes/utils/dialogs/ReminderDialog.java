/*
 * Edits a note's reminder in a Material dialog with a date spinner, a time picker and a repeat
 * spinner. The constructor keeps a second Note built from the incoming one, builds the dialog,
 * binds its views, wires the listeners and then fills the views from the note. Each step uses what
 * the previous one set up. A shared Calendar holds the chosen date and time, and every date or
 * time change writes it straight into the note's alarm. checkFutureTime keeps Done enabled only
 * while that moment lies ahead of now. Done, Cancel and Delete each end by calling onReminderSaved
 * with a label naming the button. Cancel first restores the saved values, and Delete first clears
 * the reminder.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.adapter.SpinnerReminderAdapter;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.AlarmReceiver;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReminderDialog {

	private static final String TAG = "s";

	/**
	 * onReminderSaved is the single exit callback for all three buttons. getReminderTime is read
	 * only by delete, to decide whether an existing alarm must be cancelled.
	 */
	public interface ReminderListener {

		void onReminderSaved(String source);

		long getReminderTime();

	}

	/**
	 * The note being edited. Every change is written into it at once, not only when Done is
	 * pressed.
	 */
	private final Note note;
	/**
	 * Built from the incoming note before populateFromNote writes defaults into it. Cancel
	 * restores from it, and delete takes the alarm id from it.
	 */
	private final Note savedNote;
	/**
	 * Working date and time, shared by both pickers and the date spinner. Each handler changes
	 * some fields and then stores getTimeInMillis in the note.
	 */
	private final Calendar calendar;
	/**
	 * Date label shown in the spinner, a full month name plus day, such as "March 05" in an
	 * English locale. fullFormat below is used only in log messages.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
	private final SimpleDateFormat timeFormat;
	private final SimpleDateFormat fullFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

	private final Context context;
	private final ReminderListener listener;

	private MaterialDialog dialog;
	private View positiveButton;
	private View neutralButton;
	private TextInputLayout timeLayout;
	private Spinner dateSpinner;
	private TextView timeText;
	private Spinner repeatSpinner;

	private SpinnerReminderAdapter dateAdapter;
	/**
	 * The first onItemSelected call for each spinner is skipped by these counters, so only later
	 * calls are treated as user choices.
	 */
	private int dateSelectionCount = 0;
	private int repeatSelectionCount = 0;

	public ReminderDialog(Context context, Note note,
						  ReminderListener listener) {

		Logger.info(TAG, "ReminderDialog()");

		this.context = context;
		this.note = note;
		this.savedNote = new Note(note);
		this.listener = listener;

		NoOpHooks.configureNoteExtra(note, TAG);

		// Display time in 24-hour or 12-hour format
		String timePattern = DateUtils.isPrimaryDateFormat() ? "HH:mm" : "hh:mm a";
		this.timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
		this.calendar = Calendar.getInstance();

		// Order matters: bindViews reads the built dialog's views, the spinner setup and listeners
		// need those views, and populateFromNote writes into all of them.
		buildDialog();
		bindViews();
		setupDateSpinner();
		setupListeners();
		populateFromNote();
	}

	private void buildDialog() {
		int colorPrimary = note.getVisibleColor();
		dialog = new MaterialDialog.Builder(context)
				.title(R.string.md_edit_reminder)
				.customView(R.layout.md_reminder_edit, true)
				.positiveText(R.string.md_done)
				.negativeText(R.string.md_cancel)
				.neutralText(R.string.menu_delete)
				.onPositive((dialog, which) -> onSaveClicked())
				.onNegative((dialog, which) -> onCancelClicked())
				.onNeutral((dialog, which) -> onDeleteClicked())
				.positiveColor(colorPrimary)
				.build();
		// Touching outside the dialog doesn't close it, so an accidental tap can't leave live
		// edits in the note unresolved.
		dialog.setCanceledOnTouchOutside(false);
	}

	private void bindViews() {
		View view = dialog.getCustomView();
		if (view == null) return;

		positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
		neutralButton = dialog.getActionButton(DialogAction.NEUTRAL);
		timeLayout = view.findViewById(R.id.layout_text_time_reminder_dialog);
		dateSpinner = view.findViewById(R.id.spinner_date_reminder_dialog);
		timeText = view.findViewById(R.id.text_time_reminder_dialog);
		repeatSpinner = view.findViewById(R.id.spinner_repeat_reminder_dialog);

		// Whole rows forward taps, so tapping anywhere on a row opens its spinner or the time
		// picker.
		view.findViewById(R.id.layout_date_reminder)
				.setOnClickListener(v -> dateSpinner.performClick());
		view.findViewById(R.id.layout_time_reminder)
				.setOnClickListener(v -> showTimePicker());
		view.findViewById(R.id.layout_repeating_reminder)
				.setOnClickListener(v -> repeatSpinner.performClick());
	}

	private void setupDateSpinner() {
		String[] dateSpinnerArray= context.getResources().getStringArray(R.array.date_picker_reminder_titles);
		// Positions 1 to 3 are the today, tomorrow and pick-a-date entries handled in the date
		// listener. Position 0 is the display slot.
		int[] changedPositions = {1, 2, 3};
		dateAdapter = new SpinnerReminderAdapter(context, changedPositions, dateSpinnerArray, "DateAdapter - ");
		dateSpinner.setAdapter(dateAdapter);
	}

	private void setupListeners() {
		dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.info(TAG, "Selected item : " + dateSpinner.getSelectedItem().toString());
				dateSelectionCount++;
				// Only calls after the first one are handled, so the spinner's initial selection
				// doesn't change the note.
				if (dateSelectionCount > 1) {
					Logger.info(TAG, "Spinner date onItemSelected()");
					Logger.debug(TAG, "Position: " + position + ", ID: " + id);

					switch (position) {
						case 1:
							// Only year, month and day are copied from now, so the chosen hour and
							// minute stay. For example, 09:00 chosen while it is 15:00 today is
							// stored but fails checkFutureTime, which disables Done.
							Calendar alarmCalendar = Calendar.getInstance();

							// Set the dates only
							calendar.set(Calendar.DAY_OF_MONTH, alarmCalendar.get(Calendar.DAY_OF_MONTH));
							calendar.set(Calendar.MONTH, alarmCalendar.get(Calendar.MONTH));
							calendar.set(Calendar.YEAR, alarmCalendar.get(Calendar.YEAR));
							Logger.debug(TAG, "Today - day number: " + calendar.get(Calendar.DAY_OF_MONTH));
							Logger.debug(TAG, "Today - month number: " + calendar.get(Calendar.MONTH));
							Logger.debug(TAG, "Today - year number: " + calendar.get(Calendar.YEAR));
							checkFutureTime();

							Logger.debug(TAG, "Today - date stored in current note: " +
									fullFormat.format(calendar.getTimeInMillis()));
							note.setAlarm(calendar.getTimeInMillis());

							dateAdapter.setSelectedText(dateFormat.format(calendar.getTimeInMillis()));
							break;

						case 2:
							alarmCalendar = Calendar.getInstance();

							// Make it tomorrow
							alarmCalendar.add(Calendar.HOUR_OF_DAY, 24);

							// Set the dates only
							calendar.set(Calendar.DAY_OF_MONTH, alarmCalendar.get(Calendar.DAY_OF_MONTH));
							calendar.set(Calendar.MONTH, alarmCalendar.get(Calendar.MONTH));
							calendar.set(Calendar.YEAR, alarmCalendar.get(Calendar.YEAR));
							Logger.debug(TAG, "Tomorrow - day number: " + calendar.get(Calendar.DAY_OF_MONTH));
							Logger.debug(TAG, "Tomorrow - month number: " + calendar.get(Calendar.MONTH));
							Logger.debug(TAG, "Tomorrow - year number: " + calendar.get(Calendar.YEAR));
							checkFutureTime();

							Logger.debug(TAG, "Tomorrow - date stored in current note: " +
									fullFormat.format(calendar.getTimeInMillis()));
							note.setAlarm(calendar.getTimeInMillis());

							dateAdapter.setSelectedText(dateFormat.format(calendar.getTimeInMillis()));
							break;

						case 3:
							showDatePicker();
							break;
					}
					// Going back to position 0 lets the same entry be picked again. The resulting
					// call with position 0 matches no case.
					dateSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		timeText.setOnClickListener(view -> showTimePicker());

		repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				repeatSelectionCount++;
				if (repeatSelectionCount > 1) {
					Logger.info(TAG, "Spinner repeat onItemSelected()");
					Logger.debug(TAG, "Position: " + position + ", ID: " + id);
					Logger.debug(TAG, "Note recurrence rule : " + repeatSpinner.getSelectedItem().toString());
					// The spinner position is stored as the recurrence rule, so the order of the
					// repeat entries defines the rule values. populateFromNote selects the
					// position back using the same number.
					note.setRecurrenceRule(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void populateFromNote() {
		try {
			// A positive alarm means an existing reminder whose time is shown. Otherwise the
			// defaults are written into the note.
			if (note.getAlarm() > 0) {
				// Display correct date and time depending on if note has an alarm set
				Logger.debug(TAG, "Note has an existing reminder set - EDIT REMINDER");
				dialog.setTitle(context.getString(R.string.md_edit_reminder));

				// Get date and time of note
				calendar.setTimeInMillis(note.getAlarm());

				// Set date in dialog
				Logger.debug(TAG, "Setting date to: " +
						dateFormat.format(calendar.getTime()));
				dateAdapter.setSelectedText(dateFormat.format(calendar.getTime()));

				// Set time in dialog
				Logger.debug(TAG, "Setting time to: " +
						timeFormat.format(calendar.getTime()));
				timeText.setText(timeFormat.format(calendar.getTime()));

				// Set repeating type in spinner
				Logger.debug(TAG, "Setting repeat type to: " +
						note.getRecurrenceRule());
				repeatSpinner.setSelection(note.getRecurrenceRule());

				Logger.debug(TAG, "Date and time of current note alarm: " +
						fullFormat.format(calendar.getTimeInMillis()));
			} else {
				// Display current date and time in dialog if note does not have an existing alarm set
				Logger.debug(TAG, "Note does not have an existing reminder set - ADD REMINDER");
				dialog.setTitle(context.getString(R.string.md_add_reminder));

				// Add one hour to current time; make minute/second 0
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				Logger.debug(TAG, "Setting date/time rounded up by 1 hour later: " +
						fullFormat.format(calendar.getTimeInMillis()));

				// Set date in spinner
				dateAdapter.setSelectedText(dateFormat.format(calendar.getTime()));

				// Set time in dialog
				timeText.setText(timeFormat.format(calendar.getTime()));

				// Set default values in note for new reminder
				note.setAlarm(calendar.getTimeInMillis());
				note.setRecurrenceRule(0);
				note.setReminderFired(0);
				Logger.debug(TAG, "Note now has a temporary alarm time of: " +
						fullFormat.format(note.getAlarm()));

				// A new reminder has nothing to delete, so the Delete button is disabled and
				// hidden.
				neutralButton.setEnabled(false);
				neutralButton.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			// On this exception the title falls back to edit-reminder, and any fields set before
			// the failure keep their values.
			Logger.error(TAG, "NumberFormatException setting note reminder data", e);
			dialog.setTitle(context.getString(R.string.md_edit_reminder));
		}
	}

	private void showDatePicker() {
		DatePickerDialog picker = new DatePickerDialog(context,
				(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) -> {
					calendar.set(Calendar.YEAR, selectedYear);
					calendar.set(Calendar.MONTH, selectedMonth);
					calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
					Logger.debug(TAG, "Pick a date - day number: " + calendar.get(Calendar.DAY_OF_MONTH));
					Logger.debug(TAG, "Pick a date - month number: " + calendar.get(Calendar.MONTH));
					Logger.debug(TAG, "Pick a date - year number: " + calendar.get(Calendar.YEAR));
					checkFutureTime();

					Logger.debug(TAG, "Pick a date - date stored in current note: "
							+ fullFormat.format(calendar.getTimeInMillis()));
					note.setAlarm(calendar.getTimeInMillis());
					dateAdapter.setSelectedText(dateFormat.format(calendar.getTimeInMillis()));
				}, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		// Setting the minimum one second before now keeps today selectable and blocks earlier
		// days. Whether the time of day has already passed is left to checkFutureTime.
		picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		picker.show();
	}

	private void showTimePicker() {
		TimePickerDialog picker = new TimePickerDialog(context, (view, selectedHour, selectedMinute) -> {
			// Save selected time into note
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
			calendar.set(Calendar.MINUTE, selectedMinute);

			Logger.debug(TAG, "Pick a time... - hour of day number: " + calendar.get(Calendar.HOUR_OF_DAY));
			Logger.debug(TAG, "Pick a time... - minute number: " + calendar.get(Calendar.MINUTE));
			Logger.debug(TAG, "Pick a time... - second number: " + calendar.get(Calendar.SECOND));
			Logger.debug(TAG, "Pick a time... - day number: " + calendar.get(Calendar.DAY_OF_MONTH));
			Logger.debug(TAG, "Pick a time... - month number: " + (calendar.get(Calendar.MONTH) + 1));
			Logger.debug(TAG, "Pick a time... - year number: " + calendar.get(Calendar.YEAR));
			checkFutureTime();

			Logger.debug(TAG, "Pick a time... - date stored in current note: "
					+ fullFormat.format(calendar.getTimeInMillis()));
			note.setAlarm(calendar.getTimeInMillis());
			timeText.setText(timeFormat.format(calendar.getTimeInMillis()));
		}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				DateUtils.isPrimaryDateFormat());
		picker.show();
	}

	private void onSaveClicked() {
		Logger.info(TAG, "saveButtonAction()");
		// The time is checked again on Done because it may have passed while the dialog stayed
		// open. If it has, the listener isn't notified.
		if (checkFutureTime()) {
			Logger.debug(TAG, "Note alarm: " + note.getAlarm());
			Logger.debug(TAG, "Note reminder fired:" + note.getReminderFired());
			Logger.debug(TAG, "Note recurrence rule: " + note.getRecurrenceRule());
			listener.onReminderSaved("saveButtonAction");
			dialog.dismiss();
		}
	}

	private void onCancelClicked() {
		Logger.info(TAG, "cancelButtonAction()");

		Logger.debug(TAG, "Old note alarm: " + savedNote.getAlarm());
		Logger.debug(TAG, "Old note reminder fired:" + savedNote.getReminderFired());
		Logger.debug(TAG, "Old note recurrence rule: " + savedNote.getRecurrenceRule());

		// What to do if cancel selected
		if (savedNote.getAlarm() == 0) {
			// Saved note will always have a 0 alarm if the note is new
			// If saved note alarm is 0, it will discard and change all values to new note values
			Logger.debug(TAG, "Adding a new alarm - resetting all values to 0");
			note.setAlarm(0);
			note.setReminderFired(0);
			note.setRecurrenceRule(0);
		} else {
			// If saved note alarm is not 0, it means it is not a new note so values should be reset
			// to original saved note values
			Logger.debug(TAG, "Editing an existing alarm, resetting all values to original values");
			note.setAlarm(savedNote.getAlarm());
			note.setReminderFired(savedNote.getReminderFired());
			note.setRecurrenceRule(savedNote.getRecurrenceRule());
		}
		// The listener is notified on cancel too, so the caller picks up the restored values.
		listener.onReminderSaved("cancelButtonAction");
		dialog.dismiss();
	}

	private void onDeleteClicked() {
		Logger.info(TAG, "deleteButtonAction()");

		note.setAlarm(0);
		note.setReminderFired(0);
		note.setRecurrenceRule(0);

		// The note's alarm was just set to zero, so the existing reminder time comes from the
		// listener. An alarm is cancelled only for a note that isn't new and whose reminder time
		// is positive.
		if (!note.isNew()) {
			if (listener.getReminderTime() > 0) {
				AlarmReceiver alarm = new AlarmReceiver();
				alarm.cancelAlarm(context, savedNote.getId());
				Logger.debug(TAG, "Canceling existing repeating alarm with id: " + savedNote.getId() +
						" and repeat type: " + savedNote.getRecurrenceRule());
			} else {
				Logger.debug(TAG, "It is an existing note, but an alarm has not been created before");
			}
		} else {
			Logger.debug(TAG, "It is a new note, so there is no alarm to cancel");
		}
		listener.onReminderSaved("deleteButtonAction");
		dialog.dismiss();
	}

	/**
	 * Returns true only when the calendar is strictly after now, so a time equal to now counts as
	 * passed. Each call also enables or disables Done and sets or clears the time error, so the
	 * button tracks the latest change.
	 */
	private boolean checkFutureTime() {
		Logger.info(TAG, "isTimeInTheFuture()");

		long currentTime = System.currentTimeMillis();
		long selectedTime = calendar.getTimeInMillis();

		if (currentTime >= selectedTime) {
			Logger.warning(TAG, "Passed time selected");
			positiveButton.setEnabled(false);
			timeLayout.setError(context.getString(R.string.md_time_has_passed));
			return false;
		}

		Logger.debug(TAG, "Future time selected");
		positiveButton.setEnabled(true);
		timeLayout.setErrorEnabled(false);
		return true;
	}

	/**
	 * The dialog is fully built and filled in the constructor, so this only displays it.
	 */
	public void show() {
		dialog.show();
	}
}
