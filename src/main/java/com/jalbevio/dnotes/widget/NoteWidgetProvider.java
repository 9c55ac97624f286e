/*
 * Renders a single-note home-screen widget and clears the widget's saved mapping when it is
 * removed. updateWidget looks up the note id stored for the widget and loads that note's summary.
 * It loads display settings from preferences once per provider instance, then fills a RemoteViews
 * through bindNoteText, applyBackgroundColor, applyTextSize, applyTextColor and applyClickIntent
 * before pushing it to the AppWidgetManager. The helpers read the context, note and settings
 * fields that updateWidget assigns first, so they can only run after that.
 */
package com.jalbevio.dnotes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.CheckboxUtils;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class NoteWidgetProvider extends AppWidgetProvider {
    private Context context;
    /**
     * Kept as a double so that the division by 100 in applyBackgroundColor is not integer
     * division.
     */
    private double backgroundOpacity;
    private int textSize;
    private boolean darkNotes;
    private boolean contrastingText;
    /**
     * Once settings are loaded, later updates by the same instance reuse them; preference changes
     * made afterwards are not picked up by this instance.
     */
    private boolean needsSettingsLoad = true;
    private Note note;
    private String dateFormat;
    
    private void loadSettings(){
        PrefsHelper prefs = PrefsHelper.getInstance(context);

        textSize = prefs.getInt("settings_widget_text_size", context.getResources().getInteger(R.integer.default_widget_text_size));
        Logger.debug("NoteWidgetProvider", "Widget text size: " + textSize);

        backgroundOpacity = prefs.getInt(
                "settings_widget_background_opacity_1",
                context.getResources().getInteger(R.integer.default_widget_background_opacity));

        Logger.debug("NoteWidgetProvider", "Widget background opacity %: " + backgroundOpacity);

        darkNotes = prefs.getBoolean("settings_dark_widget_notes", false);
        Logger.debug("NoteWidgetProvider", "Widget dark notes choice: " + darkNotes);

        contrastingText = prefs.getBoolean("settings_contrasting_text_color", true);
        needsSettingsLoad = false;
        
        // dateFormat is used only when a reminder time replaces empty note text.
        dateFormat = DateUtils.getDateDisplayFormat();
    }

    private void bindNoteText(RemoteViews views){
        // A checklist note's content is converted with CheckboxUtils.toSymbols on the in-memory
        // note object before the text is bound.
        Logger.verbose("NoteWidgetProvider", "setNoteText()");
        
        // Ensure correct output if checklist
        if (note.getChecklist() == 1) note.setContent(CheckboxUtils.toSymbols(note.getContent() ));

        // Set title        
        if (note.getTitle().isEmpty()) {
            // An empty title sets the title view to GONE, so it takes no space in the layout.
            views.setViewVisibility(R.id.text_appwidget_title, View.GONE);
        } else {
            views.setTextViewText(R.id.text_appwidget_title, note.getTitle());
            views.setViewVisibility(R.id.text_appwidget_title, View.VISIBLE);
        }

        // Set content
        String content;
        // The reminder time replaces the content only when there is an alarm and both title and
        // content are empty. For example, a note with an alarm and no text shows the reminder-due
        // string followed by the formatted alarm date.
        if (note.getAlarm() <= 0 || !note.getTitle().isEmpty() || !note.getContent().isEmpty()){
            content = note.getContent();
        } else {
            Logger.debug("NoteWidgetProvider", "Using reminder time as note content");
            Calendar alarmDate = Calendar.getInstance();
            alarmDate.setTimeInMillis(note.getAlarm());
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            content = context.getString(R.string.md_reminder_due) + " " + sdf.format(alarmDate.getTime());
        }
        views.setTextViewText(R.id.text_appwidget_content, content);
    }

    private void applyBackgroundColor(RemoteViews views){
        Logger.verbose("NoteWidgetProvider", "setBackgroundColor()");

        // Converts the percentage to an alpha value; e.g. 50 gives round(0.5 * 255) = round(127.5)
        // = 128.
        int alpha = (int)Math.round((backgroundOpacity / 100) * 255);
        Logger.debug("NoteWidgetProvider", "Background opacity %: " + backgroundOpacity);
        Logger.debug("NoteWidgetProvider", "Alpha value (0 - 255): " + alpha);
        
        // Dark mode ignores the note's own colour and uses black as the base before the alpha is
        // applied.
        int bgColor = darkNotes
                ? ContextCompat.getColor(context, android.R.color.black)
                : note.getColor();

        views.setInt(R.id.appwidget_relative_layout, "setBackgroundColor", android.support.v4.graphics.ColorUtils.setAlphaComponent(bgColor, alpha));
    }
    
    private void applyTextSize(RemoteViews views){
        // The title size is the content size plus a resource offset, so both change together with
        // the one setting.
        views.setFloat(R.id.text_appwidget_title, "setTextSize", (float) textSize + context.getResources().getInteger(R.integer.default_widget_title_text_size_offset));
        views.setFloat(R.id.text_appwidget_content, "setTextSize", textSize);
    }
    
    private void applyTextColor(RemoteViews views){
        // A contrasting colour is computed only for a note-coloured background at or above the
        // minimum opacity resource. Dark notes, or a background below that minimum, get white
        // text.
        int textColor = (contrastingText
            && !darkNotes
            && backgroundOpacity >= context.getResources().getInteger(R.integer.default_minimum_widget_background_opacity))
            ? ColorUtils.getContrastingTextColor(note.getColor())
            : Color.parseColor("#FFFFFF");
        views.setTextColor(R.id.text_appwidget_title, textColor);
        views.setTextColor(R.id.text_appwidget_content, textColor);
    }

    private void applyClickIntent(RemoteViews views){
        Intent editorIntent = new Intent(context, EditorActivity.class);
        // The note's URI, NOTES_URI/<id>, is passed as an extra keyed by the note item MIME type.
        editorIntent.putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + note.getId()));
        // Using the note id as the request code gives each note its own PendingIntent. With a
        // shared code, these intents would differ only in extras, and FLAG_UPDATE_CURRENT would
        // overwrite the URI for every widget.
        views.setOnClickPendingIntent(R.id.appwidget_relative_layout,
                PendingIntent.getActivity(
                        context,
                        note.getId(),
                        editorIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );
    }
    
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                                int appWidgetId) {
        Logger.verbose("NoteWidgetProvider", "updateAppWidget()");
        Logger.debug("NoteWidgetProvider", "Widget ID: " + appWidgetId);

        // Context is stored first because every helper, including loadSettings, reads this field.
        this.context = context;
        
        String noteIdString = NoteWidgetConfigureActivity.getNoteIdPref(this.context, appWidgetId);
        Logger.debug("NoteWidgetProvider", "Note ID: " + noteIdString);
        // An unconfigured widget arrives here with id "1", the fallback from getNoteIdPref.
        int noteId = Integer.valueOf(noteIdString);
        note = NoteTableHelper.getNoteSummaryById(this.context, noteId);
        
        // Settings must load before the apply helpers run, because those helpers read the cached
        // fields.
        if (needsSettingsLoad) loadSettings();
        
        // Set up view        
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.widget_note);

        bindNoteText(views);
        applyBackgroundColor(views);
        applyTextSize(views);
        applyTextColor(views);
        applyClickIntent(views);

        Logger.debug("NoteWidgetProvider", "---------");

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When removing a widget, delete its saved preference.
        for (int appWidgetId : appWidgetIds) {
            // Removes each deleted widget's appwidget_id_ key, so no stored note mapping remains
            // for it.
            NoteWidgetConfigureActivity.deleteNoteIdPref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onDisabled(Context context) {}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.verbose("NoteWidgetProvider", "onUpdate()");
        Logger.debug("NoteWidgetProvider", "Widget IDs: " + Arrays.toString(appWidgetIds));

        // Each id is rendered in turn by this same instance, so settings load at most once for the
        // batch.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
