/*
 * Runs the app's settings screen: the activity hosts a preference fragment and routes clicks,
 * color-picker callbacks and activity results back into it. Each click on a bound preference goes
 * through one switch in onPreferenceClick, which opens a seek bar, color, pin, image or list
 * dialog. Those dialogs write straight into the shared PrefsHelper store, and refreshSummaries
 * then re-reads the store to redraw summaries and swatches. Theme and drawer-image changes rebuild
 * the task stack. Wiping data or resetting preferences clears the store and restarts the whole app
 * after a short delay.
 */
package com.jalbevio.dnotes;

import android.app.NotificationChannel;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.PinSheet;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.model.ThumbnailInfo;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.AppRestarter;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.IntentUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.StringUtils;
import com.jalbevio.dnotes.utils.ThemeHelper;
import com.jalbevio.dnotes.utils.UriUtils;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;
import com.jalbevio.dnotes.utils.dialogs.ImageSourceDialog;
import com.jalbevio.dnotes.utils.dialogs.SeekBarDialog;
import com.jalbevio.dnotes.utils.dialogs.StartupManager;
import com.jaredrummler.android.colorpicker.ColorPreference;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main settings screen Activity with support for Note color and Drawer image selection
 */

public class SettingsActivity extends BaseActivity implements ColorPickerDialogListener {
    private static final String TAG = "SettingsActivity";
    /**
     * Created in onCreate and kept so that color-picker and activity-result callbacks, which
     * arrive on the activity, can refresh or restart through the fragment.
     */
    private SettingsFragment fragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    /**
     * Receives the ColorPickerDialog result; the dialog id says which setting opened the picker (1
     * from showNoteColorDialog, 2 from showBackgroundColorDialog, 3 from showTextColorDialog).
     * Each case stores the int color under its key, then calls refreshSummaries so the swatch
     * matches the stored value.
     */
    @Override // com.jaredrummler.android.colorpicker.ColorPickerDialogListener
    public void onColorSelected(int dialogId, int color) {
        Logger.verbose(TAG, "onColorSelected()");
        switch (dialogId) {
            case 1:
                Logger.debug(TAG, "NOTE_COLOR_ID");
                prefs.putInt("settings_default_note_color", color);
                this.fragment.refreshSummaries();
                return;
            case 2:
                Logger.debug(TAG, "THEME_BACKGROUND_COLOR_ID");
                prefs.putInt("settings_background_theme_color", color);
                this.fragment.refreshSummaries();
                return;
            case 3:
                Logger.debug(TAG, "TEXT_COLOR_ID");
                prefs.putInt("settings_text_color", color);
                this.fragment.refreshSummaries();
                return;
            default:
                // Any id other than 1, 2 or 3 ends here with an exception rather than being
                // ignored, so a new picker needs its own case.
                throw new IllegalStateException("IllegalStateException - Unknown color selected ID received: " + dialogId);
        }
    }

    /**
     * Dismissing a picker without choosing writes nothing, so the stored color stays as it was.
     */
    @Override // com.jaredrummler.android.colorpicker.ColorPickerDialogListener
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Request code 5 comes from the pre-Oreo ringtone picker and 6 from the gallery chooser in
     * showDrawerImagePicker. Other codes, and results that are not RESULT_OK, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.verbose(TAG, "onActivityResult()");
        if (requestCode == 5 && resultCode == RESULT_OK) {
            Logger.debug(TAG, "Request code: REQUEST_CODE_SELECT_RINGTONE");
            // The picker returns a null URI when the user picks silence; that case stores null
            // under the tone key instead of a URI string.
            Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
            if (uri != null) {
                this.prefs.putString("settings_notification_tone", uri.toString());
            } else {
                this.prefs.putString("settings_notification_tone", null);
            }
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            Logger.debug(TAG, "Request code: REQUEST_TAKE_PHOTO");
            Uri uri = intent.getData();
            if (uri != null) {
                Logger.debug(TAG, "Uri received: " + uri);
                // Copies the picked content into a file named navigation_drawer_image.png.
                // showDrawerImagePicker looks for a file of that name in the external files
                // directory when it lists the user's earlier image.
                File copyUriToNewFile = FileUtils.copyUriToFile(uri, "navigation_drawer_image.png");
                if (copyUriToNewFile != null && copyUriToNewFile.exists()) {
                    Logger.debug(TAG, "File exists with uri: " + Uri.fromFile(copyUriToNewFile));
                    this.prefs.putString("settings_drawer_image_uri", String.valueOf(Uri.fromFile(copyUriToNewFile)));
                    // Rebuilds the stack so the new drawer image is shown. The early return keeps
                    // the "doesn't exist" log for the failure path only.
                    this.fragment.restartActivity();
                    return;
                }
                Logger.info(TAG, "File doesn't exist");
            }
        }
    }

    @Override // com.jalbevio.dnotes.BaseActivity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.fragment = new SettingsFragment();
        // Swaps the fragment into the layout's container under a fixed tag. The fragment's own
        // onCreate then loads and binds the preferences.
        getFragmentManager().beginTransaction().replace(R.id.layout_preference_container, this.fragment, "intent_fragment_settings").commit();
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home button just closes the screen; the item is still passed to the
        // superclass afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Preference UI for the settings screen. Click handling is funnelled through
     * onPreferenceClick, and every stored value is read and written through settings rather than
     * the preferences' own persistence.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        /**
         * Set in onCreate by casting getActivity(), so the fragment must only be hosted by
         * SettingsActivity.
         */
        private SettingsActivity activity;
        private PrefsHelper settings;
        private Preference attachmentColumnsPreference;
        private ColorPreference backgroundThemeColorPreference;
        private Preference dateFormatPreference;
        private ColorPreference defaultNoteColorPreference;
        private CheckBoxPreference pincodeSwitch;
        private Preference notePreviewLinesPreference;
        private Preference wipeDataPreference;
        private Preference resetPreferencesPreference;
        private ColorPreference textColorPreference;
        private CheckBoxPreference vibrationSwitch;
        private Preference widgetOpacityPreference;
        private Preference widgetTextSizePreference;

        /**
         * Opens a seek bar for one integer setting. Each progress update writes to key, redraws
         * the summaries, and refreshes home-screen widgets when the key affects them.
         */
        private void showSeekBarDialog(SettingItem settingItem, final String key) {
            new SeekBarDialog(this.activity, settingItem, progress -> {
                Logger.verbose(TAG, "onProgressUpdate()");
                Logger.debug(TAG, "Progress value received: " + progress);
                this.settings.putInt(key, progress);
                refreshSummaries();
                // Only widget opacity and widget text size change what widgets draw; note text
                // size, preview lines and attachment columns skip the widget update.
                if (key.equals("settings_widget_background_opacity_1") || key.equals("settings_widget_text_size")) {
                    AppNavigator.updateWidgets(this.activity);
                }
            }).show();
        }

        /**
         * Looks up each preference by key from the loaded XML and points its click listener at
         * this fragment. Fields are kept for the ones updated later. This must run after
         * addPreferencesFromResource and before removeDeveloperPreferences, because findPreference
         * cannot reach the developer entries once they are removed.
         */
        private void bindPreferences() {
            findPreference("settings_open_source_licenses").setOnPreferenceClickListener(this);
            findPreference("settings_change_log").setOnPreferenceClickListener(this);
            findPreference("settings_note_text_size").setOnPreferenceClickListener(this);
            findPreference("settings_swipe_action").setOnPreferenceClickListener(this);
            findPreference("settings_notification_tone").setOnPreferenceClickListener(this);
            findPreference("settings_drawer_image_uri").setOnPreferenceClickListener(this);
            findPreference("settings_quick_actions_notification").setOnPreferenceClickListener(this);
            this.notePreviewLinesPreference = findPreference("settings_note_number_preview_lines");
            this.notePreviewLinesPreference.setOnPreferenceClickListener(this);
            this.widgetOpacityPreference = findPreference("settings_widget_background_opacity_1");
            this.widgetOpacityPreference.setOnPreferenceClickListener(this);
            this.widgetTextSizePreference = findPreference("settings_widget_text_size");
            this.widgetTextSizePreference.setOnPreferenceClickListener(this);
            this.attachmentColumnsPreference = findPreference("settings_attachment_columns");
            this.attachmentColumnsPreference.setOnPreferenceClickListener(this);
            this.dateFormatPreference = findPreference("settings_date_display_format");
            // The date format is stored as the selected list index in string form. Returning true
            // lets the list preference accept the change, after the summary has been redrawn with
            // the new format.
            this.dateFormatPreference.setOnPreferenceChangeListener((preference, obj) -> {
                SettingsFragment.this.settings.putString("settings_date_display_format", String.valueOf(obj));
                SettingsFragment.this.updateDateFormatSummary();
                return true;
            });
            this.wipeDataPreference = findPreference("settings_develop_wipe_data");
            this.wipeDataPreference.setOnPreferenceClickListener(this);
            this.resetPreferencesPreference = findPreference("settings_develop_reset_preferences");
            this.resetPreferencesPreference.setOnPreferenceClickListener(this);
            findPreference("settings_navigation_drawer_show").setOnPreferenceClickListener(this);
            findPreference("settings_dark_widget_notes").setOnPreferenceClickListener(this);
            findPreference("settings_contrasting_text_color").setOnPreferenceClickListener(this);
            this.pincodeSwitch = (CheckBoxPreference) findPreference("settings_pincode_switch");
            this.pincodeSwitch.setOnPreferenceClickListener(this);
            this.vibrationSwitch = (CheckBoxPreference) findPreference("settings_notification_vibration");
            this.vibrationSwitch.setOnPreferenceClickListener(this);
            this.backgroundThemeColorPreference = (ColorPreference) findPreference("settings_background_theme_color");
            this.backgroundThemeColorPreference.setOnPreferenceClickListener(this);
            this.defaultNoteColorPreference = (ColorPreference) findPreference("settings_default_note_color");
            // Turning off persistence keeps these color preferences from saving their own values.
            // The note and text colors are stored only through settings, in onColorSelected and in
            // the dialogs' remove buttons.
            this.defaultNoteColorPreference.setPersistent(false);
            this.defaultNoteColorPreference.setOnPreferenceClickListener(this);
            this.textColorPreference = (ColorPreference) findPreference("settings_text_color");
            this.textColorPreference.setPersistent(false);
            this.textColorPreference.setOnPreferenceClickListener(this);
        }

        /**
         * The switch reflects the stored pin: an empty string from UserConfigTableHelper means no
         * pin. removePincode writes exactly that empty value.
         */
        private void updatePincodeState() {
            if (UserConfigTableHelper.getPincode(this.activity).isEmpty()) {
                Logger.debug(TAG, "Pincode is not set");
                this.pincodeSwitch.setChecked(false);
                this.pincodeSwitch.setSummary(this.activity.getString(R.string.settings_pincode_unset));
                return;
            }
            Logger.debug(TAG, "Pincode is set");
            this.pincodeSwitch.setChecked(true);
            this.pincodeSwitch.setSummary(this.activity.getString(R.string.settings_pincode_set));
        }

        private void updateDateFormatSummary() {
            // The stored string is an index into the pref_date_format array (for example "0" picks
            // the first pattern). The summary shows the current time in that pattern as a live
            // example.
            int formatIndex = Integer.parseInt(this.settings.getString("settings_date_display_format", "0"));
            this.dateFormatPreference.setSummary(new SimpleDateFormat(this.activity.getResources().getStringArray(R.array.pref_date_format)[formatIndex], Locale.getDefault()).format(System.currentTimeMillis()));
        }

        private void setupThemeListener() {
            // Captured once when the fragment is created, so comparisons below are against the
            // color in effect when the screen opened, not the last one picked.
            final int initialColor = this.settings.getInt("settings_background_theme_color", ThemeHelper.LIGHT_BACKGROUND_COLOR);
            this.backgroundThemeColorPreference.setOnPreferenceChangeListener((preference, obj) -> {
                Logger.verbose(TAG, "onPreferenceChange()");
                try {
                    int storedColor = SettingsFragment.this.settings.getInt("settings_background_theme_color", ThemeHelper.LIGHT_BACKGROUND_COLOR);
                    int selectedColor = (Integer) obj;
                    Logger.debug(TAG, "Color selected: " + selectedColor);
                    Logger.debug(TAG, "Color stored preference color: " + storedColor);
                    Logger.debug(TAG, "Color last stored: " + initialColor);
                    // A restart happens only when the new color is one of the three theme
                    // constants and differs from initialColor. For example, opening in light and
                    // picking dark logs the dark event and restarts; picking light again when the
                    // screen opened in light reaches the return below without restarting.
                    if (selectedColor == ThemeHelper.LIGHT_BACKGROUND_COLOR && selectedColor != initialColor) {
                        Logger.debug(TAG, "Light Theme");
                        SettingsFragment.this.activity.logFirebaseEvent("SA_light_theme_toggle", "settings_menu_item", TAG);
                    } else if (selectedColor == ThemeHelper.DARK_BACKGROUND_COLOR && selectedColor != initialColor) {
                        Logger.debug(TAG, "Dark Theme");
                        SettingsFragment.this.activity.logFirebaseEvent("SA_dark_theme_toggle", "settings_menu_item", TAG);
                    } else if (selectedColor != ThemeHelper.AMOLED_BACKGROUND_COLOR || selectedColor == initialColor) {
                        return true;
                    } else {
                        Logger.debug(TAG, "Amoled Theme");
                        SettingsFragment.this.activity.logFirebaseEvent("SA_amoled_theme_toggle", "settings_menu_item", TAG);
                    }
                    // Reached only from the light, dark or amoled branches, so the screen is
                    // rebuilt with the new theme.
                    restartActivity();
                } catch (Exception e) {
                    Logger.error(TAG, "Exception restarting settings activity", e);
                }
                return true;
            });
        }

        /**
         * Takes the wipe-data and reset-preferences entries out of the "other" category, so their
         * click cases are reachable only if this removal does not run.
         */
        private void removeDeveloperPreferences() {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("settings_category_other");
            preferenceCategory.removePreference(this.wipeDataPreference);
            preferenceCategory.removePreference(this.resetPreferencesPreference);
        }

        /**
         * Lets another screen open this one directly on the drawer image picker by sending an
         * Intent with action_select_navigation_drawer_image.
         */
        private void handleIntentAction() {
            Intent intent = this.activity.getIntent();
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                Logger.debug(TAG, "Intent action: " + intent.getAction());
                if (IntentUtils.hasAction(intent, "action_select_navigation_drawer_image")) {
                    // Clears the action before showing the picker. restartActivity reuses this
                    // same Intent object, so a restart does not reopen the picker.
                    intent.setAction(null);
                    showDrawerImagePicker();
                }
            }
        }

        /**
         * Shows an explanation dialog first; its positive button opens the color picker with
         * dialog id 1, which routes the result to onColorSelected. A stored value of -1 means no
         * default note color.
         */
        private void showNoteColorDialog() {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this.activity).title(R.string.settings_note_color).content(R.string.settings_note_color_summary).positiveText(R.string.md_set).onPositive((dialog, w) -> {
                // When a color is stored, the picker starts on it; otherwise the builder keeps its
                // default starting color.
                int colorPrimary = this.settings.getInt("settings_default_note_color", -1);
                (colorPrimary != -1 ? ColorPickerDialog.newBuilder().setDialogTitle(R.string.settings_note_color).setSelectedButtonText(R.string.md_set).setCustomButtonText(R.string.md_custom).setPresetsButtonText(R.string.md_presets).setDialogId(1).setColor(colorPrimary) : ColorPickerDialog.newBuilder().setDialogTitle(R.string.settings_note_color).setSelectedButtonText(R.string.md_set).setCustomButtonText(R.string.md_custom).setPresetsButtonText(R.string.md_presets).setDialogId(1)).show(this.activity);
                this.activity.logFirebaseEvent("SA_note_color", "settings_menu_item", TAG);
            }).negativeText(R.string.md_cancel);
            // The remove button appears only when a default note color exists. Removing the key
            // makes later reads fall back to -1, and refreshSummaries then sets the swatch to -1.
            if (this.settings.getInt("settings_default_note_color", -1) != -1) {
                builder.content(R.string.md_set_or_remove_default_note_color).neutralText(R.string.md_remove).onNeutral((dialog, w) -> {
                    this.settings.remove("settings_default_note_color");
                    this.refreshSummaries();
                });
            }
            builder.build().show();
        }

        /**
         * Same flow as the note color dialog but with picker id 3, plus a checkbox that decides
         * whether note titles also take the text color.
         */
        private void showTextColorDialog() {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(this.activity).title(R.string.settings_text_color).content(R.string.settings_text_color_summary).positiveText(R.string.md_set).checkBoxPrompt(getString(R.string.md_change_text_color_of_note_title_as_well), this.settings.getBoolean("settings_change_title_text_color", false), null).onPositive((dialog, w) -> {
                // The checkbox state is saved only when the user presses the positive button;
                // cancelling leaves the earlier choice.
                this.settings.putBoolean("settings_change_title_text_color", dialog.isPromptCheckBoxChecked());
                int textColor = this.settings.getInt("settings_text_color", -1);
                (textColor != -1 ? ColorPickerDialog.newBuilder().setDialogTitle(R.string.settings_text_color).setSelectedButtonText(R.string.md_set).setCustomButtonText(R.string.md_custom).setPresetsButtonText(R.string.md_presets).setDialogId(3).setColor(textColor) : ColorPickerDialog.newBuilder().setDialogTitle(R.string.settings_text_color).setSelectedButtonText(R.string.md_set).setCustomButtonText(R.string.md_custom).setPresetsButtonText(R.string.md_presets).setDialogId(3)).show(this.activity);
                this.activity.logFirebaseEvent("SA_text_color", "settings_menu_item", TAG);
            }).negativeText(R.string.md_cancel);
            if (this.settings.getInt("settings_text_color", -1) != -1) {
                builder.neutralText(R.string.md_remove).onNeutral((dialog, w) -> {
                    this.settings.remove("settings_text_color");
                    this.refreshSummaries();
                });
            }
            builder.build().show();
        }

        /**
         * Called with the switch forced back on, so it stays checked unless the PinSheet callback
         * confirms removal.
         */
        private void removePincode() {
            Logger.verbose(TAG, "removeExistingPincode()");
            new PinSheet().setMode(PinSheet.PinMode.REMOVE_PIN).initialize(this.activity, null, (PinSheet.PinCallback) pin -> {
                // Stores an empty pin, which updatePincodeState reads as unset. Every locked note
                // is then unlocked so none stays behind a pin that no longer exists.
                UserConfigTableHelper.setPincode(this.activity, "");
                NoteTableHelper.unlockAllLockedNotes();
                this.pincodeSwitch.setChecked(false);
                this.pincodeSwitch.setSummary(this.activity.getString(R.string.settings_pincode_unset));
                es.dmoral.toasty.Toasty.success(this.activity, this.activity.getString(R.string.md_pincode_removed), Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Called with the switch forced off; it turns on only after a non-empty pin is entered.
         */
        private void createPincode() {
            Logger.verbose(TAG, "createNewPincode()");
            new PinSheet().setMode(PinSheet.PinMode.NEW_PIN).initialize(this.activity, null, (PinSheet.PinCallback) pin -> {
                if (!TextUtils.isEmpty(pin)) {
                    // Only the hash from PasswordHasher is stored, never the entered pin itself.
                    UserConfigTableHelper.setPincode(this.activity, PasswordHasher.hash(pin));
                    this.pincodeSwitch.setChecked(true);
                    this.pincodeSwitch.setSummary(this.activity.getString(R.string.settings_pincode_set));
                    es.dmoral.toasty.Toasty.success(this.activity, this.activity.getString(R.string.md_new_pincode_saved), Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Offers only the preset theme colors, with no alpha slider, custom colors or shades, so
         * the picked value is always one of the background_theme_colors entries. Dialog id 2 sends
         * the result to onColorSelected.
         */
        private void showBackgroundColorDialog() {
            ColorPickerDialog.newBuilder().setPresets(activity.getResources().getIntArray(R.array.background_theme_colors)).setShowAlphaSlider(false).setAllowCustom(false).setColor(
                    settings.getInt("settings_background_theme_color", ThemeHelper.LIGHT_BACKGROUND_COLOR))
                    .setShowColorShades(false).setDialogId(2).setDialogTitle(R.string.settings_background_color).setSelectedButtonText(R.string.md_set).show(activity);
        }

        private void showPreviewLinesDialog() {
            // The seek bar starts at the stored line count, or at the resource default when none
            // is stored.
            showSeekBarDialog(new SettingItem(SettingItem.SettingType.NOTE_PREVIEW_LINES, this.settings.getInt("settings_note_number_preview_lines", this.activity.getResources().getInteger(R.integer.default_number_of_preview_lines)), android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.ic_number_of_lines_white_18), getString(R.string.settings_note_preview_lines), -1), "settings_note_number_preview_lines");
        }

        /**
         * Offers four drawer sections as a multi-choice list, with the chosen indexes stored as a
         * comma-separated string.
         */
        private void showDrawerItemsDialog() {
            Logger.verbose(TAG, "drawerItemsToShow()");
            ArrayList<String> drawerItems = new ArrayList<>();
            drawerItems.add(this.activity.getString(R.string.nav_favorite));
            drawerItems.add(this.activity.getString(R.string.nav_attachment));
            drawerItems.add(this.activity.getString(R.string.nav_reminder));
            drawerItems.add(this.activity.getString(R.string.nav_locked));
            // The default "0,1,2,3" pre-selects all four items when nothing has been saved yet.
            Integer[] selectedIndexes = StringUtils.splitToIntegers(this.settings.getString("settings_navigation_drawer_show", "0,1,2,3"), ",");
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this.activity).title(R.string.settings_navigation).items(drawerItems).itemsCallbackMultiChoice(selectedIndexes, (dialog, indices, texts) -> {
                Logger.verbose(TAG, "onSelection()");
                StringBuilder sb = new StringBuilder();
                // Each index is followed by a comma, so choosing the first and third items stores
                // "0,2," with a trailing comma, and choosing none stores an empty string.
                for (Integer i : indices) {
                    sb.append(Integer.toString(i));
                    sb.append(",");
                }
                Logger.debug(TAG, "Post-selected item indexes: " + ((Object) sb));
                this.settings.putString("settings_navigation_drawer_show", sb.toString());
                // Result code 1007 tells the screen that started settings that the drawer items
                // changed.
                getActivity().setResult(1007);
                return false;
            }).positiveText(R.string.md_set).negativeText(R.string.md_cancel).show();
        }

        /**
         * Clears all preferences and deletes the notes database, the attachments directory and the
         * backup directory, then restarts the app. Exceptions thrown while starting the task are
         * logged rather than passed on.
         */
        private void wipeAllData() {
            try {
                BackgroundRunner.runInBackground(this.activity, new BackgroundRunner.Callback<Boolean>() {
                    @Override
                    public Boolean produce() {
                        // Called before clearing, so the activity's finish is not allowed while
                        // the data is being removed.
                        SettingsFragment.this.activity.setFinishAllowed(false);
                        SettingsFragment.this.settings.clear();
                        boolean databaseDeleted = FileUtils.deleteFile(SettingsFragment.this.activity.getDatabasePath("notes.db").getAbsolutePath());
                        boolean attachmentsDeleted = FileUtils.deleteFile(FileUtils.getAttachmentsDirectory().getAbsolutePath());
                        boolean backupsDeleted = FileUtils.deleteFile(FileUtils.getBackupDirectory().getAbsolutePath());
                        // Returns true only if all three deletions report success. Either way,
                        // deliver goes on to restart the app.
                        if (databaseDeleted && attachmentsDeleted && backupsDeleted) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void deliver(Boolean wiped) {
                        if (wiped) {
                            Logger.info(SettingsActivity.TAG, "All data was successfully wiped");
                        }
                        es.dmoral.toasty.Toasty.warning(DNApplication.getAppContext(), SettingsFragment.this.getString(R.string.restarting_now), Toast.LENGTH_LONG).show();
                        // The 1250 ms delay lets the restart toast appear before
                        // AppRestarter.restart runs.
                        new Handler().postDelayed(() -> AppRestarter.restart(SettingsFragment.this.activity), 1250);
                    }
                });
            } catch (Exception e) {
                Logger.error(SettingsActivity.TAG, "Could not wipe all user data", e);
            }
        }

        /**
         * Same restart sequence as wipeAllData but clears only the preferences, leaving the
         * database and files in place. It runs on the calling thread.
         */
        private void resetPreferences() {
            this.activity.setFinishAllowed(false);
            this.settings.clear();
            es.dmoral.toasty.Toasty.warning(DNApplication.getAppContext(), getString(R.string.restarting_now), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> AppRestarter.restart(this.activity), 1250);
        }

        /**
         * Redraws every summary and color swatch from the stored values, using resource defaults
         * for unset integers. It is called after each dialog writes a value so the screen matches
         * storage.
         */
        void refreshSummaries() {
            this.notePreviewLinesPreference.setSummary(String.valueOf(this.settings.getInt("settings_note_number_preview_lines", this.activity.getResources().getInteger(R.integer.default_number_of_preview_lines))));
            this.widgetTextSizePreference.setSummary(String.valueOf(this.settings.getInt("settings_widget_text_size", this.activity.getResources().getInteger(R.integer.default_widget_text_size)) + " sp"));
            this.widgetOpacityPreference.setSummary(this.settings.getInt("settings_widget_background_opacity_1", this.activity.getResources().getInteger(R.integer.default_widget_background_opacity)) + "%");
            // Background color falls back to the light theme color when unset, matching the
            // default used by the theme listener and picker.
            this.backgroundThemeColorPreference.saveValue(this.settings.getInt("settings_background_theme_color", ThemeHelper.LIGHT_BACKGROUND_COLOR));
            // -1 marks an unset default note color; both branches pass the stored value through to
            // the swatch.
            int i = this.settings.getInt("settings_default_note_color", -1);
            if (i == -1) {
                this.defaultNoteColorPreference.saveValue(-1);
            } else {
                this.defaultNoteColorPreference.saveValue(i);
            }
            // Text color also uses -1 when it has not been set.
            this.textColorPreference.saveValue(this.settings.getInt("settings_text_color", -1));
            this.attachmentColumnsPreference.setSummary(String.valueOf(this.settings.getInt("settings_attachment_columns", this.activity.getResources().getInteger(R.integer.default_attachment_columns))));
            updateDateFormatSummary();
        }

        /**
         * From Android O, notification vibration belongs to the primary notification channel, so
         * the switch and the stored flag are copied from that channel. On older versions, or when
         * the channel is not found, nothing changes.
         */
        void updateNotificationVibration() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationHelper(this.activity).getChannel("primary_channel");
                if (channel != null) {
                    this.settings.putBoolean("settings_notification_vibration", channel.shouldVibrate());
                    this.vibrationSwitch.setChecked(channel.shouldVibrate());
                }
            }
        }

        private void restartActivity() {
            // Starts a fresh main screen with this settings Intent on top of it, so the user lands
            // back in settings with the new theme or drawer image applied and can still go back to
            // the main screen.
            TaskStackBuilder.create(getActivity()).addNextIntent(new Intent(this.activity, MainActivity.class)).addNextIntent(getActivity().getIntent()).startActivities();
        }

        /**
         * Builds the list of drawer image choices: a gallery entry with an empty URI, the earlier
         * user image if its file exists, then two bundled drawables.
         */
        void showDrawerImagePicker() {
            Logger.verbose(TAG, "drawerImageToShowOnClick()");
            ArrayList<ThumbnailInfo> thumbnails = new ArrayList<>();
            thumbnails.add(new ThumbnailInfo(getString(R.string.md_gallery), android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_insert_photo_white_48dp), Uri.EMPTY));
            try {
                // Same file name that onActivityResult writes with FileUtils.copyUriToFile; it
                // appears only when it is a regular file.
                File file = new File(this.activity.getExternalFilesDir(null), "navigation_drawer_image.png");
                if (file.isFile()) {
                    Logger.debug(TAG, "Adding user selected drawer image");
                    thumbnails.add(new ThumbnailInfo(Uri.fromFile(file)));
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception reading drawer image file", e);
            }
            thumbnails.add(new ThumbnailInfo(UriUtils.getResourceUri(R.drawable.bg_pencils_camera)));
            thumbnails.add(new ThumbnailInfo(UriUtils.getResourceUri(R.drawable.bg_sun_mountain)));

            ImageSourceDialog imageSourceDialog = new ImageSourceDialog(this.activity, thumbnails, info -> {
                Logger.verbose(TAG, "onImageSelect()");
                NoOpHooks.configureThumbnail(info, TAG);
                // The gallery entry is recognised by its label. Picking it starts a content
                // chooser with request code 6, and onActivityResult copies the image and restarts.
                if (info.getLabel().equals(getString(R.string.md_gallery))) {
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    this.activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.settings_drawer_image_summary)), 6);
                    return;
                }
                // When no drawer image has been stored yet, the bundled pencils image counts as
                // the current one.
                String previousUri = settings.getString("settings_drawer_image_uri", String.valueOf(UriUtils.getResourceUri(R.drawable.bg_pencils_camera)));
                Logger.debug(TAG, "Previous image drawer uri: " + previousUri);
                // Saves and restarts only when the chosen URI differs from the current one. On a
                // fresh install, tapping the pencils image matches the default and does nothing.
                if (TextUtils.isEmpty(previousUri) || !TextUtils.isEmpty(previousUri) && !previousUri.equals(info.getUri().toString())) {
                    settings.putString("settings_drawer_image_uri", info.getUri().toString());
                    restartActivity();
                }
            });
            imageSourceDialog.showImageDialog();
        }

        /**
         * Order matters here: the XML must be loaded before any findPreference call, activity and
         * settings must be set before they are used, and preferences must be bound before they are
         * read or removed.
         */
        @Override // android.app.Fragment
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.settings_main_screen);
            this.activity = (SettingsActivity) getActivity();
            this.settings = PrefsHelper.getInstance(this.activity);
            bindPreferences();
            updatePincodeState();
            refreshSummaries();
            setupThemeListener();
            updateNotificationVibration();
            // Runs after bindPreferences because it removes preferences that bindPreferences still
            // has to look up.
            removeDeveloperPreferences();
            handleIntentAction();
        }

        /**
         * Returns false in every case. Only cases that break out of the switch reach the event log
         * at the end. Cases that return early either log their own event elsewhere (note color,
         * text color, drawer image) or log none.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Logger.verbose(TAG, "onPreferenceClick()");
            String eventName;
            switch (preference.getKey()) {
                case "settings_pincode_switch":
                    // CheckBoxPreference has already flipped its checked state before this
                    // listener runs. Unchecked here means a pin existed and the user asked to
                    // remove it, so the box is set back until removal succeeds; the reverse
                    // applies when adding a pin.
                    if (!this.pincodeSwitch.isChecked()) {
                        this.pincodeSwitch.setChecked(true);
                        removePincode();
                    } else {
                        this.pincodeSwitch.setChecked(false);
                        createPincode();
                    }
                    eventName = "SA_pincode_toggle";
                    break;
                case "settings_background_theme_color":
                    showBackgroundColorDialog();
                    return false;
                case "settings_default_note_color":
                    showNoteColorDialog();
                    return false;
                case "settings_text_color":
                    showTextColorDialog();
                    return false;
                case "settings_note_text_size":
                    SettingItem settingItem = new SettingItem(SettingItem.SettingType.NOTE_TEXT_SIZE, this.settings.getInt("settings_note_text_size", this.activity.getResources().getInteger(R.integer.default_note_text_size)), android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_format_size_white_24), getString(R.string.settings_text_size), -1);
                    settingItem.setChecked(true);
                    showSeekBarDialog(settingItem, "settings_note_text_size");
                    eventName = "SA_note_font_size";
                    break;
                case "settings_note_number_preview_lines":
                    showPreviewLinesDialog();
                    eventName = "SA_number_preview_lines";
                    break;
                case "settings_attachment_columns":
                    showSeekBarDialog(new SettingItem(SettingItem.SettingType.ATTACHMENT_COLUMNS, this.settings.getInt("settings_attachment_columns", this.activity.getResources().getInteger(R.integer.default_attachment_columns)), android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_view_column_white_24), getString(R.string.settings_attachment_columns), -1), "settings_attachment_columns");
                    eventName = "SA_attachment_columns";
                    break;
                case "settings_contrasting_text_color":
                    AppNavigator.updateWidgets(this.activity);
                    eventName = "SA_contrast_text_color";
                    break;
                case "settings_navigation_drawer_show":
                    showDrawerItemsDialog();
                    eventName = "SA_show_drawer_items";
                    break;
                case "settings_drawer_image_uri":
                    // The drawer picker opens, and its event is logged, only after the storage
                    // permission is granted.
                    this.activity.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", () -> {
                        this.showDrawerImagePicker();
                        this.activity.logFirebaseEvent("SA_drawer_image_to_show", "settings_menu_item", TAG);
                    });
                    return false;
                case "settings_dark_widget_notes":
                    AppNavigator.updateWidgets(this.activity);
                    eventName = "SA_dark_widget_notes";
                    break;
                case "settings_widget_text_size":
                    showSeekBarDialog(new SettingItem(SettingItem.SettingType.WIDGET_TEXT_SIZE, this.settings.getInt("settings_widget_text_size", this.activity.getResources().getInteger(R.integer.default_widget_text_size)), android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_format_size_white_24), getString(R.string.settings_text_size), -1), "settings_widget_text_size");
                    eventName = "SA_widget_font_size";
                    break;
                case "settings_widget_background_opacity_1":
                    SettingItem settingItem2 = new SettingItem(SettingItem.SettingType.WIDGET_BACKGROUND_OPACITY, this.settings.getInt("settings_widget_background_opacity_1", this.activity.getResources().getInteger(R.integer.default_widget_background_opacity)), android.support.v4.content.ContextCompat.getDrawable(this.activity, R.drawable.ic_opacity_white_48), getString(R.string.settings_widget_background_opacity), -1);
                    // Opacity moves in steps of 5 percent on the seek bar.
                    settingItem2.setStep(5);
                    showSeekBarDialog(settingItem2, "settings_widget_background_opacity_1");
                    eventName = "SA_widget_opacity";
                    break;
                case "settings_quick_actions_notification":
                    // The checkbox already shows the new state, so checked means the quick-actions
                    // notification was just enabled. Unchecking cancels notification id 9999.
                    if (((CheckBoxPreference) findPreference("settings_quick_actions_notification")).isChecked()) {
                        new NotificationHelper(this.activity).showQuickActionsNotification();
                        return false;
                    }
                    new NotificationHelper(this.activity).cancelNotification(9999);
                    return false;
                case "settings_notification_tone":
                    // From Android O, sound belongs to the notification channel, so the channel
                    // settings are opened. Older versions use the ringtone picker, whose result
                    // returns through onActivityResult with request code 5.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppNavigator.openChannelSettings(this.activity);
                    } else {
                        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                        intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra("android.intent.extra.ringtone.DEFAULT_URI", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", new NotificationHelper(this.activity).getSoundUri());
                        this.activity.startActivityForResult(intent, 5);
                    }
                    eventName = "SA_notification_tone";
                    break;
                case "settings_notification_vibration":
                    // Below Android O no screen opens; only the click event is logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppNavigator.openChannelSettings(this.activity);
                    }
                    eventName = "SA_notification_vibration";
                    break;
                case "settings_swipe_action":
                    // Result code 1009 tells the screen that started settings that the swipe
                    // action setting was opened.
                    getActivity().setResult(1009);
                    eventName = "SA_swipe_action";
                    break;
                case "settings_develop_wipe_data":
                    wipeAllData();
                    return false;
                case "settings_develop_reset_preferences":
                    resetPreferences();
                    return false;
                case "settings_change_log":
                    new StartupManager(getActivity()).showScreen(false);
                    eventName = "SA_change_log";
                    break;
                case "settings_open_source_licenses":
                    new de.psdev.licensesdialog.LicensesDialog.Builder(getActivity()).setNotices(R.raw.notices).setTitle(R.string.licenses).build().show();
                    eventName = "SA_open_source_licenses";
                    break;
                default:
                    return false;
            }
            // Shared by every case that uses break, each of which sets eventName first.
            this.activity.logFirebaseEvent(eventName, "settings_menu_item", TAG);
            return false;
        }
    }
}
