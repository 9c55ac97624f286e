/*
 * Turns the stored typeface preference into a Typeface. getTypeface reads the setting name on
 * every call, and selectTypeface maps it to a bundled asset font or a system family. A name that
 * is unknown, or whose asset fails to load, gives the default typeface. That name is also
 * rewritten in the preference as android/default, so the fallback persists.
 */
package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.jalbevio.dnotes.DNApplication;

/**
 *
 * Utils methods for typefaces.
 *
 */
public class TypefaceManager {

    private static final String TAG = "ad";

    private Typeface typeface;
    private final Context context;

    public TypefaceManager(){
        this.context = DNApplication.getAppContext();
    }

    private String fontName;

    private void selectTypeface() {
        // Relies on fontName having just been set by getTypeface.
        switch (fontName) {
            case "fonts/comingsoon.ttf":
            case "fonts/muli.ttf":
            case "fonts/sans.ttf":
            case "fonts/bankirretro.ttf":
            case "fonts/bricks.otf":
            case "fonts/kellyslab.ttf":
            case "fonts/dancingscript.otf":
            case "fonts/paprika.ttf":
            case "fonts/quantico_regular.otf":
            case "fonts/quicksand_regular.otf":
                // Each listed name is used directly as a path inside the app's assets.
                this.typeface = loadAssetTypeface();
                break;
            case "android/serif":
                this.typeface = Typeface.SERIF;
                break;
            case "android/monospace":
                this.typeface = Typeface.MONOSPACE;
                break;
            case "android/default":
                this.typeface = Typeface.DEFAULT;
                break;
            default:
                this.typeface = Typeface.DEFAULT;
                PrefsHelper.getInstance(context).putString("settings_typeface", "android/default");
                Logger.warning(TAG, "Unknown type face name received!");
        }
    }

    private Typeface loadAssetTypeface() {
        try {
            return Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (Exception e) {
            Logger.error(TAG, "Exception creating TypeFace from asset", e);
            PrefsHelper.getInstance(context).putString("settings_typeface", "android/default");
            return Typeface.DEFAULT;
        }

    }

    /**
     * Returns the stored preference for the typeface selected by user set into a TypeFace object.
     *
     * @return Typeface object to be set into TextView layouts
     */
    public Typeface getTypeface() {
        // Read anew on each call, so a changed setting takes effect the next time getTypeface
        // runs.
        fontName = PreferenceManager.getDefaultSharedPreferences(context).getString("settings_typeface", "android/default");
        selectTypeface();
        return this.typeface;
    }
}
