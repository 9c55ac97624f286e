/*
 * Robolectric tests change one setting each through the settings screen, then check where the app
 * uses it. Those places include activity themes, new-note defaults, the editor, the notes list,
 * notifications, the drawer and the home-screen widget. open builds SettingsActivity from an
 * intent and keeps it and its preference fragment in the settings and screen fields. click,
 * pickColor and the started-intent checks read those fields, so open runs first, directly or
 * through openSettingsFromDrawer. Dialogs are found as Robolectric's latest dialog or by fragment
 * tag, then filled and confirmed with their positive button. Restarts are caught by the
 * RestartedStack shadow or read from started intents.
 */
package com.jalbevio.dnotes;

import static com.jalbevio.dnotes.Frames.frames;
import static com.jalbevio.dnotes.Frames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.fragments.NoteListFragment;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.ThemeHelper;
import com.jalbevio.dnotes.utils.UriUtils;
import com.jalbevio.dnotes.widget.NoteWidgetProvider;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Each job of the settings screen, changed through its Preference, then read where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    private Context app;
    /**
     * Set together by open: the activity, and the preference fragment it adds under the
     * "intent_fragment_settings" tag.
     */
    private SettingsActivity settings;
    private PreferenceFragment screen;

    @Before
    public void freshPrefs() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    @Config(shadows = RestartedStack.class)
    public void darkThemeRestartsTheAppAndEveryScreenTakesIt() {
        open(new Intent(app, SettingsActivity.class));
        click("settings_background_theme_color");
        // Picking the dark background colour restarts the app through TaskStackBuilder, and the
        // shadow records MainActivity then SettingsActivity. Activities rebuilt from those
        // intents, and a fresh editor, all take their dark theme.
        pickColor(ThemeHelper.DARK_BACKGROUND_COLOR);

        Intent main = RestartedStack.started[0];
        Intent again = RestartedStack.started[1];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(R.style.Settings_DarkTheme, Robolectric.buildActivity(SettingsActivity.class, again).setup().get().getThemeResId());
        assertEquals(R.style.DNotes_DarkTheme, Robolectric.buildActivity(MainActivity.class, main).setup().get().getThemeResId());
        assertEquals(R.style.Editor_DarkTheme, Robolectric.buildActivity(EditorActivity.class).setup().get().getThemeResId());
    }

    @Test
    public void defaultNoteColourAndTextColourComeFromThePicker() {
        open(new Intent(app, SettingsActivity.class));
        // A preset colour of the picker, so pickColor finds a panel that matches it.
        int colour = ColorPickerDialog.MATERIAL_COLORS[3];
        // Each colour setting first opens a MaterialDialog, whose positive button leads on to the
        // ColorPickerDialog.
        click("settings_default_note_color");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        pickColor(colour);
        click("settings_text_color");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        pickColor(ColorPickerDialog.MATERIAL_COLORS[5]);

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // A note built with defaults takes the picked note colour, and the editor's content field
        // writes in the picked text colour.
        assertEquals(colour, new Note.Builder().withDefaults().build().getColor());
        assertEquals(ColorPickerDialog.MATERIAL_COLORS[5], ((EditText) editor.findViewById(R.id.edit_editor_content)).getCurrentTextColor());
    }

    @Test
    public void noteTextSizeCanBeAppliedToEveryNote() {
        int id = NoteTableHelper.insertNote(new Note.Builder().withDefaults().withContent("a").build());
        open(new Intent(app, SettingsActivity.class));
        click("settings_note_text_size");
        // The bar's progress is the size minus 10, so 15 sets 25. With the all-notes box ticked,
        // the existing note changes too, not only new ones.
        setSeekBar(25 - 10, true);

        assertEquals(25, NoteTableHelper.getNoteById(app, id).getFontSize());
        assertEquals(25, new Note.Builder().withDefaults().build().getFontSize());
    }

    @Test
    public void dateFormatIsWhatTheEditorShows() {
        open(new Intent(app, SettingsActivity.class));
        click("settings_date_display_format");
        // List entry 2 stores "dd/MM/yyyy HH:mm". The summary shows the current time in that
        // format, so it starts with today's date, and the editor's edited-date line contains the
        // same date.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();

        assertEquals("dd/MM/yyyy HH:mm", DateUtils.getDateDisplayFormat());
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(System.currentTimeMillis());
        assertTrue(screen.findPreference("settings_date_display_format").getSummary().toString().startsWith(today));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertTrue(((TextView) editor.findViewById(R.id.text_edited_date_bottom_sheet)).getText().toString().contains(today));
    }

    @Test
    public void fontFromTheAssetsIsWhatTheEditorWritesIn() {
        open(new Intent(app, SettingsActivity.class));
        click("settings_typeface");
        // Entry 4 stores the asset path of muli.ttf. The editor's content field gets a Typeface
        // that matches none of the platform's default faces.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle();

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        Typeface font = ((EditText) editor.findViewById(R.id.edit_editor_content)).getTypeface();
        assertEquals("fonts/muli.ttf", PrefsHelper.getInstance(app).getString("settings_typeface", null));
        assertNotEquals(Typeface.DEFAULT, font);
        assertNotEquals(Typeface.SERIF, font);
        assertNotEquals(Typeface.MONOSPACE, font);
    }

    @Test
    public void quickActionsNotificationFollowsItsCheckBox() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open(new Intent(app, SettingsActivity.class));
        // Checking the box posts the notification under id 9999; unchecking it removes the
        // notification again.
        click("settings_quick_actions_notification");
        assertNotNull(shadowOf(nm).getNotification(9999));
        click("settings_quick_actions_notification");
        assertNull(shadowOf(nm).getNotification(9999));
    }

    @Test
    public void notificationToneAndVibrationFollowTheChannel() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created with vibration off before the screen opens. The screen reads it,
        // so the box and the stored setting are both false even though the setting's default is
        // true.
        NotificationChannel channel = new NotificationChannel("primary_channel", "p", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        nm.createNotificationChannel(channel);
        open(new Intent(app, SettingsActivity.class));
        assertFalse(((CheckBoxPreference) screen.findPreference("settings_notification_vibration")).isChecked());
        assertFalse(PrefsHelper.getInstance(app).getBoolean("settings_notification_vibration", true));

        // Neither preference changes a value itself. Each starts the system's settings for the
        // "primary_channel" channel.
        click("settings_notification_tone");
        Intent tone = shadowOf(settings).getNextStartedActivity();
        click("settings_notification_vibration");
        Intent vibration = shadowOf(settings).getNextStartedActivity();

        for (Intent intent : new Intent[]{tone, vibration}) {
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
            assertEquals("primary_channel", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    @Test
    public void changeLogAndLicencesShowTheirDialogs() {
        open(new Intent(app, SettingsActivity.class));
        click("settings_change_log");
        MaterialDialog changeLog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The change log's custom view shows lbl_change_log_text. The licences dialog loads its
        // text into a WebView, which is checked through its last loadDataWithBaseURL call.
        assertEquals(app.getString(R.string.lbl_change_log_text), find(changeLog.getCustomView(), TextView.class).getText().toString());
        click("settings_open_source_licenses");
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());
        WebView page = find(licences.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Material Dialogs"));
    }

    @Test
    public void resetPreferencesClearsThemAndRestarts() {
        PrefsHelper.getInstance(app).putInt("settings_note_text_size", 20);
        // The fragment is its own click listener. It is called directly with a throwaway
        // Preference that carries only the key, so no visible row is needed.
        open(new Intent(app, SettingsActivity.class));
        ((Preference.OnPreferenceClickListener) screen).onPreferenceClick(new Preference(settings) {{ setKey("settings_develop_reset_preferences"); }});
        // idleFor moves the clock two seconds, so the delayed restart runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The stored text size is gone, the restart starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, and the process is killed.
        assertEquals(-1, PrefsHelper.getInstance(app).getInt("settings_note_text_size", -1));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void wipeDataDeletesDatabaseAndRestarts() {
        NoteTableHelper.insertNote(new Note.Builder().withDefaults().withContent("a").build());
        open(new Intent(app, SettingsActivity.class));
        ((Preference.OnPreferenceClickListener) screen).onPreferenceClick(new Preference(settings) {{ setKey("settings_develop_wipe_data"); }});
        // waitFor polls until a started activity is recorded, rather than relying on one idle of
        // the main looper.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        // The notes.db file no longer exists, and the next started activity is MainActivity.
        assertFalse(app.getDatabasePath("notes.db").exists());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // the app comes back in a new process, whose database connection no longer holds the deleted notes
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @Config(shadows = RestartedStack.class)
    public void drawerImageIsABundledImageOrACopyOfAGalleryPick() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent(app, SettingsActivity.class));
        click("settings_drawer_image_uri");
        // Row 2 of the image list is the bundled bg_sun_mountain drawable. It is stored as its
        // resource URI, and the app then restarts.
        pickDrawerImage(2);
        String sun = UriUtils.getResourceUri(R.drawable.bg_sun_mountain).toString();
        assertEquals(sun, PrefsHelper.getInstance(app).getString("settings_drawer_image_uri", null));
        assertEquals(MainActivity.class.getName(), RestartedStack.started[0].getComponent().getClassName());

        // A three-byte file is returned as the gallery pick. Row 0 starts a chooser for a result,
        // and the screen copies the file into its external files directory and stores the copy's
        // file URI.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3});
        }
        click("settings_drawer_image_uri");
        pickDrawerImage(0);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(app.getExternalFilesDir(null), "navigation_drawer_image.png");
        assertEquals(3, copy.length());
        assertEquals(Uri.fromFile(copy).toString(), PrefsHelper.getInstance(app).getString("settings_drawer_image_uri", null));
    }

    @Test
    public void drawerItemsChosenInSettingsRebuildTheListsDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = openSettingsFromDrawer(main);
        click("settings_navigation_drawer_show");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Indices 0 and 2 are ticked. Confirming sets result code 1007 on the settings activity.
        dialog.setSelectedIndices(new Integer[]{0, 2});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1007, shadowOf(settings).getResultCode());

        // MainActivity gets that code back and rebuilds the drawer: items 601 and 603 are present,
        // while 602 and 604 are absent.
        shadowOf(main).receiveResult(request.intent, 1007, null);
        waitFor(() -> main.drawer.getDrawerItem(602L) == null);
        assertNotNull(main.drawer.getDrawerItem(603L));
        assertNotNull(main.drawer.getDrawerItem(601L));
        assertNull(main.drawer.getDrawerItem(604L));
    }

    @Test
    public void swipeActionIsReattachedWhenTheListComesBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = openSettingsFromDrawer(main);
        click("settings_swipe_action");
        // Entry 4 of the swipe list sets result code 1009.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        idle();
        assertEquals(1009, shadowOf(settings).getResultCode());

        shadowOf(main).receiveResult(request.intent, 1009, null);
        frames(main);
        // NoteListFragment keeps the callback in a private field, read here by reflection. Swipe
        // directions of 0 mean the list allows no swipe.
        Field callback = NoteListFragment.class.getDeclaredField("swipeCallback");
        callback.setAccessible(true);
        assertEquals(0, ((ItemTouchHelper.SimpleCallback) callback.get(main.mainListFragment)).getSwipeDirs(null, null));
    }

    @Test
    public void previewLinesLimitTheListCards() {
        // Eight lines, more than the two allowed, so the limit shows on the card.
        Note note = new Note.Builder().withDefaults().withContent("1\n2\n3\n4\n5\n6\n7\n8").build();
        NoteTableHelper.insertNote(note);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = openSettingsFromDrawer(main);
        click("settings_note_number_preview_lines");
        // Here the bar's progress is the line count itself, with no offset.
        setSeekBar(2, false);

        // Even with RESULT_CANCELED, the list shows the new limit once main comes back.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        frames(main);
        RecyclerView list = main.findViewById(R.id.recycler_view_main_notes);
        // An exact measure and layout makes the list bind its first card now, so child 0 exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        assertEquals(2, ((TextView) list.getChildAt(0).findViewById(R.id.text_note_body_row)).getMaxLines());
    }

    @Test
    public void widgetTextSizeAndOpacityRedrawThePlacedWidget() {
        NoteTableHelper.insertNote(new Note.Builder().withDefaults().withContent("w").build());
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Places a NoteWidgetProvider widget with the widget_note layout and returns its id.
        int widget = shadowOf(manager).createWidget(NoteWidgetProvider.class, R.layout.widget_note);
        open(new Intent(app, SettingsActivity.class));
        click("settings_widget_text_size");
        // Text size progress is the size minus 8, so 22 sets 30 sp. Opacity progress is the value
        // divided by 5, so 10 sets 50, which the widget draws as alpha 128.
        setSeekBar(30 - 8, false);
        click("settings_widget_background_opacity_1");
        setSeekBar(50 / 5, false);

        // Each change asks every placed widget to redraw; on a device every broadcast reaches a new provider.
        List<Intent> updates = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                updates.add(sent);
            }
        }
        // One update broadcast is sent per change; the second carries the placed widget's id.
        assertEquals(2, updates.size());
        int[] ids = updates.get(1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        assertEquals(widget, ids[0]);
        new NoteWidgetProvider().onUpdate(app, manager, ids);
        View view = shadowOf(manager).getViewFor(widget);
        // The size is compared in pixels: 30 sp times scaledDensity.
        assertEquals(30f * app.getResources().getDisplayMetrics().scaledDensity, ((TextView) view.findViewById(R.id.text_appwidget_content)).getTextSize(), 0.01f);
        assertEquals(128, ((ColorDrawable) view.findViewById(R.id.appwidget_relative_layout).getBackground()).getAlpha());
    }

    @Test
    public void attachmentColumnsSetTheEditorsGrid() {
        Note note = new Note.Builder().withDefaults().withContent("a").build();
        int id = NoteTableHelper.insertNote(note);
        // Four attachments are linked to the note by its UUID, so the grid has items to lay out.
        for (int i = 0; i < 4; i++) {
            Attachment attachment = new Attachment(Uri.parse("file:///sdcard/a" + i + ".txt"), "text/plain", "u" + i, 1L);
            attachment.setNoteUuid(note.getUuid());
            AttachmentTableHelper.insertAttachment(attachment);
        }
        open(new Intent(app, SettingsActivity.class));
        click("settings_attachment_columns");
        // Progress is the column count minus 1, so 3 sets four columns, which becomes the editor
        // grid's span count.
        setSeekBar(4 - 1, false);

        Intent edit = new Intent(app, EditorActivity.class).putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + id));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        idle();
        RecyclerView grid = editor.findViewById(R.id.recycler_editor_attachment);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    // --- helpers ---

    /** Opens the drawer's Settings item (611) and builds the settings screen it asks for. */
    private ShadowActivity.IntentForResult openSettingsFromDrawer(MainActivity main) {
        // The test waits until the drawer holds the Settings item before opening the drawer.
        waitFor(() -> main.drawer.getDrawerItem(611L) != null);
        main.drawer.openDrawer();
        frames(main);
        RecyclerView items = main.drawer.getRecyclerView();
        int position = main.drawer.getPosition(611L);
        // Scrolling first makes the RecyclerView bind a holder for that position; otherwise
        // findViewHolderForAdapterPosition could return null.
        items.scrollToPosition(position);
        frames(main);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        frames(main);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The drawer starts settings for a result with request code 2. The screen is then built
        // from that recorded intent, and tests later hand its result code to main with
        // receiveResult.
        assertEquals(2, request.requestCode);
        open(request.intent);
        return request;
    }

    /** Moves the open SeekBarDialog to progress, ticks its "all notes" box if asked, and presses OK. */
    private void setSeekBar(int progress, boolean allNotes) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.getCustomView().findViewById(R.id.seek_bar_range);
        bar.setProgress(progress);
        ((CheckBox) dialog.getCustomView().findViewById(R.id.check_box_text_size_update_notes)).setChecked(allNotes);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Taps row index of the open ImageSourceDialog. */
    private void pickDrawerImage(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // measure(0, 0) is UNSPECIFIED in both directions. The layout that follows binds the
        // holders, so the row at the index can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** Records the intents that SettingsActivity's restart hands to TaskStackBuilder (Robolectric drops startActivities). */
    @Implements(TaskStackBuilder.class)
    public static class RestartedStack {
        /**
         * Static so the test can read what the shadow recorded; each restart overwrites it.
         */
        static Intent[] started;
        @RealObject
        private TaskStackBuilder real;

        @Implementation
        protected void startActivities(Bundle options) {
            // Records the stack instead of starting it. The tests expect MainActivity first and
            // SettingsActivity second.
            started = real.getIntents();
        }
    }

    private void open(Intent intent) {
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        screen = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("intent_fragment_settings");
    }

    private void click(String key) {
        // performClick needs the PreferenceScreen that holds the preference. Idling lets any
        // dialog it opens show before the caller looks it up.
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Taps the preset of that colour in the open ColorPickerDialog, then its Select button. */
    private void pickColor(int colour) {
        ColorPickerDialog picker = (ColorPickerDialog) settings.getFragmentManager().findFragmentByTag("color-picker-dialog");
        GridView grid = find(picker.getDialog().getWindow().getDecorView(), GridView.class);
        ListAdapter presets = grid.getAdapter();
        for (int i = 0; i < presets.getCount(); i++) {
            // Every preset of that colour is clicked, with the adapter's Integer unboxed for the
            // comparison. The Select button then confirms the panel clicked last.
            if ((Integer) presets.getItem(i) == colour) {
                find(presets.getView(i, null, grid), ColorPanelView.class).performClick();
            }
        }
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, so the first match in child order wins; returns null when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
