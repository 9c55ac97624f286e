/*
 * Shows a dialog with two checklist options as checkboxes, pre-filled from preferences, and on OK
 * saves both choices and then calls the listener. show() builds the dialog, binds and fills the
 * boxes from its custom view, then shows it.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.PrefsHelper;

public class ChecklistOptionsDialog {

    /** Log tag */
    private static final String TAG = "f";

    /** Context */
    private final Context context;

    /** Preferences */
    private final PrefsHelper preferences;

    /** Listener */
    private Listener listener;

    /** Checkboxes (2) */
    private CheckBox keepCheckedBox;
    private CheckBox keepCheckmarksBox;

    /** Dialog color, -1 to keep the default */
    private final int color;


    /* Public constructor */
    public ChecklistOptionsDialog(Context context, PrefsHelper preferencesHelper, int color, Listener listener){
        this.context = context;

        // A null helper falls back to the shared instance for this context.
        if (preferencesHelper == null){
            preferences = PrefsHelper.getInstance(context);
        } else {
            preferences = preferencesHelper;
        }

        if (listener != null){
            this.listener = listener;
        }

        // -1 is the "keep default color" value checked in show().
        this.color = color;
    }


    /**
     * Initialize with checkbox positions from previous usage
     * @param dialog Dialog instance
     */
    private void loadCheckboxes(MaterialDialog dialog){

        // The custom view exists only after build(), so this is called between build() and show().
        View view = dialog.getCustomView();

        if (view != null) {
            keepCheckedBox = view.findViewById(R.id.checklist_keep_checked);
            keepCheckmarksBox = view.findViewById(R.id.checklist_keep_checkmarks);

            // Both options default to true when they have never been saved.
            keepCheckedBox.setChecked(preferences.getBoolean("keep_checked_items", true));
            keepCheckmarksBox.setChecked(preferences.getBoolean("keep_checkmarks", true));
        }
    }


    /* Show dialog */
    public void show(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .customView(R.layout.md_checklist_remove, false)
                .positiveText(R.string.ok)
                .negativeText(R.string.md_cancel)
                .onPositive((materialDialog, which) -> {

                    /* Save checkbox positions */
                    preferences.putBoolean("keep_checked_items", keepCheckedBox.isChecked());
                    // Both values are stored before onConfirm runs, so preferences already hold
                    // the new choices when the listener is called.
                    preferences.putBoolean("keep_checkmarks", keepCheckmarksBox.isChecked());

                    /* Call function in activity */
                    listener.onConfirm();
                });

        /* Custom color */
        if (color != -1){
            builder.positiveColor(color);
        }

        /* Show dialog */
        MaterialDialog dialog = builder.build();
        // Binds the checkbox fields that the OK handler reads, so it must run before the dialog
        // can be shown.
        loadCheckboxes(dialog);
        dialog.show();
    }


    /** Listener interface for communication with activity */
    public interface Listener {
        void onConfirm();
    }
}
