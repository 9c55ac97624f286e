/*
 * Asks for a local backup name and whether to include attachments and settings. The choices are
 * saved to preferences and restored the next time the sheet opens. The outcome is reported to a
 * BackupCallback only on dismissal: onBackup if the positive button was pressed, and onCancelled
 * for every other way the sheet closes.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BackupLocalSheet extends ResponsiveSheet {
    private static final String TAG = "h";

    private BackupCallback callback;
    private EditText nameInput;
    private CheckBox attachmentsCheck;
    private CheckBox settingsCheck;

    /**
     * Fetched from the application context when the field is initialized, so it does not depend on
     * the fragment being attached.
     */
    private final PrefsHelper prefs = PrefsHelper.getInstance(DNApplication.getAppContext());
    private boolean backupRequested = false;

    @Override
    public void bindContent(Dialog dialog) {
        nameInput = dialog.findViewById(R.id.edit_backup_name);
        // Pattern year-month-day_hour-minute-second with no slashes or colons, computed once per
        // bind; this hint is the fallback name.
        String defaultBackupName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Calendar.getInstance().getTimeInMillis());
        nameInput.setHint(defaultBackupName);
        // The last saved name is restored as text; an empty saved value leaves only the timestamp
        // hint visible.
        nameInput.setText(prefs.getString("backup_name", ""));

        attachmentsCheck = dialog.findViewById(R.id.check_attachments);
        attachmentsCheck.setChecked(prefs.getBoolean("backup_include_attachments", true));

        settingsCheck = dialog.findViewById(R.id.check_settings);
        settingsCheck.setChecked(prefs.getBoolean("backup_include_settings", true));

        dialog.findViewById(R.id.text_negative_button_sheet).setOnClickListener((view) -> dismissAllowingStateLoss());

        TextView positiveButton = dialog.findViewById(R.id.text_positive_button_sheet);
        positiveButton.setText(R.string.backup);
        positiveButton.setOnClickListener((view) -> {
            // Must be set before the dismiss, because onDismiss reads it to choose between backup
            // and cancel.
            backupRequested = true;

            // Stores the raw text, possibly empty, so an empty field reopens empty with a fresh
            // timestamp hint.
            prefs.putString("backup_name", nameInput.getText().toString());
            prefs.putBoolean("backup_include_settings", settingsCheck.isChecked());
            prefs.putBoolean("backup_include_attachments", attachmentsCheck.isChecked());

            dismissAllowingStateLoss();
        });
    }

    public void initialize(ActivityHost activityHost, Note note, BaseSheet.SheetCallback callback) {
        this.callback = (BackupCallback) callback;

        show(activityHost.getSupportFragmentManager(), TAG);
    }

    @Override
    protected String getTitle() {
        // A null title makes BaseSheet.bindTitle hide the title view.
        return null;
    }

    @Override
    protected int getTitleColor() {
        return 0;
    }

    @Override
    protected boolean isTitleBold() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.sheet_backup_local;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        if (backupRequested) {
            // An empty field falls back to the hint, which is the timestamp from when bindContent
            // ran, not the time of dismissal.
            final String name = nameInput.getText().toString().isEmpty() ? nameInput.getHint().toString() : nameInput.getText().toString();
            callback.onBackup(name, attachmentsCheck.isChecked(), settingsCheck.isChecked());
        } else {
            // Negative button, back press, swipe-to-hide and failed shows all end up here.
            callback.onCancelled();
        }
    }

    public interface BackupCallback extends BaseSheet.SheetCallback {
        void onBackup(String name, boolean includeAttachments, boolean includeSettings);

        void onCancelled();
    }
}
