/*
 * Edits one integer setting with a seek bar whose progress maps to a value as min + progress ×
 * step. show() builds the dialog, then initViews binds the views and sets the range. While
 * dragging, each value goes to the listener when the setting is enabled; OK reports the final
 * value only if it differs from setting.getId(), and Cancel sends getId() back to undo those
 * previews. OK can also push the value to every note's text size.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.Logger;

public class SeekBarDialog {

    /** Log tag */
    private static final String TAG = "ac";

    /** Context (1) */
    private final Context context;

    /** Setting (1) */
    private final SettingItem setting;

    /** Views (2) */
    private SeekBar seekBar;
    private TextView valueText;

    /** Checkbox (1) */
    private CheckBox keepUpdateCheckBox;

    /** Listener (1) */
    private final Listener listener;


    /** Constructor */
    public SeekBarDialog(
            Context context,
            SettingItem setting,
            Listener listener)
    {
        this.context = context;
        this.setting = setting;
        this.listener = listener;
    }


    /**
     * Initialize views
     */
    private void initViews(MaterialDialog dialog){
        Logger.debug(TAG, "initViews()");

        View view = dialog.getCustomView();
        assert view != null;

        /* Keep text size up-to-date checkbox */
        keepUpdateCheckBox = view.findViewById(R.id.check_box_text_size_update_notes);
        // The box shows only when setting.isChecked() is true; the OK handler also needs
        // isChecked, so a hidden box never triggers the update.
        keepUpdateCheckBox.setVisibility(setting.isChecked() ? View.VISIBLE : View.GONE);

        /* Seek bar with max/min/step values and initial progress */
        seekBar = view.findViewById(R.id.seek_bar_range);
        // Progress counts steps, not values: min 10, max 30, step 2 gives max 10. Integer division
        // drops a remainder, so with max 31 the top value stays 30.
        seekBar.setMax((setting.getMaxValue() - setting.getMinValue()) / setting.getStep());
        Logger.info(TAG, "Seek bar max: " + seekBar.getMax());
        // setting.getId() is treated as the starting value: with min 10 and step 2, getId 16 gives
        // progress 3.
        seekBar.setProgress((setting.getId() - setting.getMinValue()) / setting.getStep());
        Logger.info(TAG, "Seek bar progress: " + seekBar.getProgress());

        /* onChange method for seek bar */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns progress back into a value, e.g. progress 3 gives 10 + 3 × 2 = 16.
                int value = getCurrentValue();

                /* Update */
                if (setting.isEnabled()){
                    // Live changes go out only for enabled settings; disabled ones report only on
                    // OK.
                    listener.onValueChanged(value);
                }

                /* Update label */
                valueText.setText(String.valueOf(value + setting.getUnit()));

                Logger.info(TAG, "Value: " + value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        /* Seekbar progress label */
        valueText = view.findViewById(R.id.text_seek_bar_progress);
        // The listener is attached after setProgress above, so the initial progress fires no
        // callback before this label is bound.
        valueText.setText(String.valueOf(setting.getId() + setting.getUnit()));

        /* Seek bar title */
        TextView titleText = view.findViewById(R.id.text_seek_bar_type);
        titleText.setText(setting.getTitle());

        /* Seek bar icon */
        ImageView iconImage = view.findViewById(R.id.image_seek_bar_type);
        iconImage.setImageDrawable(setting.getIcon());
    }


    /** @return String tag for this class */
    static String getTag(){
        return TAG;
    }


    /**
     * Builds standard MaterialDialog - layout is set via initViews
     */
    private MaterialDialog.Builder buildDialogBuilder(){
        return new MaterialDialog.Builder(context)
                .customView(R.layout.md_seek_bar, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.md_cancel)
                .onPositive((materialDialog, which) -> {

                    Logger.info(TAG, "Positive button onClick()");

                    int value = getCurrentValue();

                    /* Update note text size */
                    if (keepUpdateCheckBox.isChecked() && setting.isChecked()){
                        NoteTableHelper.updateAllNotesWithNewTextSize(context, value);
                    }

                    /* Check if value actually changed before updating */
                    if (setting.getId() != value){
                        listener.onValueChanged(value);
                    }
                })
                .onNegative((materialDialog, which) -> {

                    /* Reset setting to previous value */
                    if (setting.isEnabled()){
                        // Sends the opening value back only when live previews were sent, which
                        // undoes them.
                        listener.onValueChanged(setting.getId());
                    }
                });
    }


    /**
     * Determine current value from seek bar progress
     * @return Current value
     */
    private int getCurrentValue(){
        // Inverse of the progress mapping in initViews; the result is always a step multiple above
        // the minimum.
        return setting.getMinValue() + (seekBar.getProgress() * setting.getStep());
    }


    /**
     * Show seek bar dialog
     */
    public void show(){

        Logger.debug(TAG, "showDialog()");

        NoOpHooks.configureSetting(setting, TAG);

        /* Build dialog */
        MaterialDialog.Builder builder = buildDialogBuilder();

        /* Set dialog color */
        if (setting.getOrder() != -1){
            // -1 from getOrder() keeps the default button color; any other value tints the
            // positive button.
            builder.positiveColor(setting.getOrder());
        }

        /* Create and init dialog */
        MaterialDialog dialog = builder.build();
        // Runs after build() so the custom view exists, and before show() so the bar starts at the
        // right value.
        initViews(dialog);
        dialog.show();
    }


    /** Public listener interface for communication with activity */
    public interface Listener {
        void onValueChanged(int newValue);
    }
}
