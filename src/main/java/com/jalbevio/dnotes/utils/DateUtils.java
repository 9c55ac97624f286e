/*
 * Formats and compares the app's timestamp strings in the pattern "yyyy MM dd  HH:mm:ss" (two
 * spaces before the time) under the default locale, and reads the user's date display preference.
 */
package com.jalbevio.dnotes.utils;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DateUtils {

    /**
     * The preference stores an index as a string, e.g. "2" picks the third entry of
     * pref_date_format, and the default "0" picks the first.
     */
    public static String getDateDisplayFormat() {
        Resources resources = DNApplication.getAppContext().getResources();
        String[] dateFormatValues = resources.getStringArray(R.array.pref_date_format);
        PrefsHelper prefs = PrefsHelper.getInstance(DNApplication.getAppContext());
        int index = Integer.parseInt(prefs.getString("settings_date_display_format", "0"));
        return dateFormatValues[index];
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 2:05, and 3725000 ms gives 62:05.
     */
    public static String formatDuration(long ms) {
        long minutes = (ms / 1000) / 60;
        long seconds = (ms / 1000) % 60;
        return String.valueOf(minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * The input must follow the stored timestamp pattern, or a ParseException reaches the caller.
     */
    public static String reformatDate(String date, String format) throws ParseException {
        Date d = new SimpleDateFormat("yyyy MM dd  HH:mm:ss", Locale.getDefault()).parse(date);
        return new SimpleDateFormat(format, Locale.getDefault()).format(d);
    }

    public static boolean isPrimaryDateFormat() {
        PrefsHelper prefs = PrefsHelper.getInstance(DNApplication.getAppContext());
        // Even indexes count as primary, e.g. "0" or "2" give true and "3" gives false.
        return Integer.parseInt(prefs.getString("settings_date_display_format", "0")) % 2 == 0;
    }

    public static boolean isAfter(String d1, String d2) {
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy MM dd  HH:mm:ss", Locale.getDefault());
            // Equal timestamps give false, and so does any input that fails to parse.
            return formatter.parse(d1).after(formatter.parse(d2));
        } catch (ParseException e) {
            return false;
        }
    }

    public static String currentTimestamp() {
        // Produces the same pattern that isAfter and reformatDate parse.
        return new SimpleDateFormat("yyyy MM dd  HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
    }
}
