package com.jalbevio.dnotes.utils;

import android.app.Activity;
import android.graphics.Color;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.AboutActivity;
import com.jalbevio.dnotes.AddCategoryActivity;
import com.jalbevio.dnotes.BackupActivity;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.FeedbackActivity;
import com.jalbevio.dnotes.ImportDataFromFileActivity;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.SettingsActivity;
import com.jalbevio.dnotes.TextViewerActivity;
import com.jalbevio.dnotes.widget.NoteWidgetConfigureActivity;

/**
 * Contains and returns the instance of the correct theme in every activity
 */
public class ThemeHelper {

    private final String tag;
    private final Activity activity;

    /**
     * Background theme color light mode
     */
    public static final int LIGHT_BACKGROUND_COLOR = Color.parseColor("#FFFFFF");

    /**
     * Background theme color dark mode
     */
    public static final int DARK_BACKGROUND_COLOR = Color.parseColor("#303030");

    /**
     * Background theme color amoled mode
     */
    public static final int AMOLED_BACKGROUND_COLOR = Color.parseColor("#000000");

    /**
     * The preference stores the background color value itself, so the three color constants also
     * act as theme keys. Changing one stops already saved settings from matching.
     */
    private final boolean darkThemeEnabled;
    private final boolean amoledThemeEnabled;

    /**
     * Constructor for the Theme Helper
     *
     * @param activity Instance of the context
     * @param tag String a tag to identify the caller if needed
     */
    public ThemeHelper(final Activity activity, final String tag) {
        this.activity = activity;
        this.tag = tag;
        // The theme is read once here, so a later change to the preference needs a new
        // ThemeHelper.
        this.darkThemeEnabled = ThemeHelper.isDarkTheme();
        this.amoledThemeEnabled = ThemeHelper.isAmoledTheme();
    }

    /**
     * Check if light theme saved in shared preferences
     *
     * @return true as Boolean if light theme is saved, false otherwise
     */
    public static boolean isLightTheme() {
        // An unset preference counts as light. A stored value that matches none of the three
        // constants makes all three checks false.
        return (PrefsHelper.getInstance(DNApplication.getAppContext()).getInt("settings_background_theme_color",
                LIGHT_BACKGROUND_COLOR) == LIGHT_BACKGROUND_COLOR);
    }

    /**
     * Check if dark theme saved in shared preferences
     *
     * @return true as Boolean if dark theme is saved, false otherwise
     */
    public static boolean isDarkTheme() {
        return (PrefsHelper.getInstance(DNApplication.getAppContext()).getInt("settings_background_theme_color",
                LIGHT_BACKGROUND_COLOR) == DARK_BACKGROUND_COLOR);
    }

    /**
     * Check if amoled theme saved in shared preferences
     *
     * @return true as Boolean if amoled theme is saved, false otherwise
     */
    private static boolean isAmoledTheme() {
        return (PrefsHelper.getInstance(DNApplication.getAppContext()).getInt("settings_background_theme_color",
                LIGHT_BACKGROUND_COLOR) == AMOLED_BACKGROUND_COLOR);
    }

    /**
     * Method to return a theme id from the theme style set in the xml according to the current instance
     *
     * @return R.style as Int
     */
    public int getCurrentTheme() {
        Logger.info(this.tag, "getCurrentTheme()");

        // The instanceof checks run in order, so a subclass of a listed activity takes the first
        // branch that matches.
        if (activity instanceof MainActivity || activity instanceof TextViewerActivity
                || activity instanceof ImportDataFromFileActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            // Only one flag can be true, because both compare the same preference with different
            // colors. With neither set, the light style is used.
            return this.darkThemeEnabled ? R.style.DNotes_DarkTheme :
                    this.amoledThemeEnabled ? R.style.DNotes_AmoledTheme : R.style.DNotes_LightTheme;
        } else if (activity instanceof EditorActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.Editor_DarkTheme :
                    this.amoledThemeEnabled ? R.style.Editor_AmoledTheme : R.style.Editor_LightTheme;
        } else if (activity instanceof SettingsActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.Settings_DarkTheme :
                    this.amoledThemeEnabled ? R.style.Settings_AmoledTheme : R.style.Settings_LightTheme;
        } else if (activity instanceof AboutActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.About_DarkTheme:
                    amoledThemeEnabled ? R.style.About_AmoledTheme : R.style.About_LightTheme;
        } else if (activity instanceof AddCategoryActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            // The category dialog has only two styles, so the amoled theme uses the dark one.
            return this.darkThemeEnabled || this.amoledThemeEnabled ? R.style.AddCategoryDialog_DarkTheme : R.style.AddCategoryDialog_LightTheme;
        } else if (activity instanceof BackupActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.Backup_DarkTheme :
                    amoledThemeEnabled ? R.style.Backup_AmoledTheme : R.style.Backup_LightTheme;
        } else if (activity instanceof FeedbackActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.Feedback_DarkTheme :
                    amoledThemeEnabled ? R.style.Feedback_AmoledTheme : R.style.Feedback_LightTheme;
        } else if (activity instanceof NoteWidgetConfigureActivity) {
            Logger.debug(this.tag, "Returning " + activity.getClass().getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.WidgetConfiguration_DarkTheme :
                    amoledThemeEnabled ? R.style.WidgetConfiguration_AmoledTheme : R.style.WidgetConfiguration_LightTheme;
        } else {
            // Activities not listed above fall back to the main screen's theme.
            Logger.warning(this.tag, "No instance found with class name: " + activity.getClass().getSimpleName());
            Logger.debug(this.tag, "Returning " + MainActivity.class.getSimpleName() + " theme");

            return this.darkThemeEnabled ? R.style.DNotes_DarkTheme :
                    amoledThemeEnabled ? R.style.DNotes_AmoledTheme : R.style.DNotes_LightTheme;
        }
    }
}
