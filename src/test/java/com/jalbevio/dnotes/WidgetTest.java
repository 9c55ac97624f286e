/*
 * Robolectric tests of the note home-screen widget. Each test places a widget through the shadow
 * AppWidgetManager and links it to a note. Linking goes either through the configure screen, which
 * searches notes, or directly through the "appwidget_id_<widgetId>" preference that holds the note
 * id as a string. The tests check what the widget renders and the editor it opens. They also check
 * the font-size and opacity settings, the refresh after the editor saves a note, the preference
 * removed on widget deletion, and the shortcut that opens a new text note. Main-looper idling and
 * waitFor polling let queued and asynchronous work finish before the assertions.
 */
package com.jalbevio.dnotes;

import static com.jalbevio.dnotes.Frames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.util.view.MenuView;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.widget.NoteWidgetConfigureActivity;
import com.jalbevio.dnotes.widget.NoteWidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and returns the view last rendered for each widget id, which is
     * what the assertions read.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a default note with the given title and content and returns the id from the insert,
     * which the tests use as the note id in URIs and preferences.
     */
    private static int insertNote(String title, String content) {
        Note note = new Note.Builder().withDefaults().withContent(content).build();
        note.setTitle(title);
        return NoteTableHelper.insertNote(note);
    }

    /**
     * Idling after setup lets the screen's queued startup work run before the caller inspects it.
     */
    private ActivityController<NoteWidgetConfigureActivity> configure(int widgetId) {
        Intent intent = new Intent(context, NoteWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<NoteWidgetConfigureActivity> screen = Robolectric.buildActivity(NoteWidgetConfigureActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** A widget on the home screen, set to the note the way the configure screen sets it. */
    private int widgetShowing(int noteId) {
        int widgetId = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_note);
        PrefsHelper.getInstance(context).putString("appwidget_id_" + widgetId, String.valueOf(noteId));
        new NoteWidgetProvider().updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
        return widgetId;
    }

    /**
     * Sets a value in the configure screen's menu. The caller idles afterwards: Robolectric keeps
     * one NoteWidgetProvider for every broadcast, and a provider reads the settings only once
     * (Android makes a new one for each broadcast).
     */
    private void setInMenu(NoteWidgetConfigureActivity screen, int item, int progress) {
        // The menu items are found as children of the MenuView inside the search view, indexed by
        // position.
        MenuView menu = find(screen.findViewById(R.id.floating_search_view_widget), MenuView.class);
        menu.getChildAt(item).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar_range)).setProgress(progress);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private String shown(int widgetId, int textId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(textId)).getText().toString();
    }

    /**
     * Depth-first, pre-order search that counts the root itself; it returns the first view of the
     * type, or null if none exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void configuredWidgetShowsTheSearchedNoteAndOpensIt() {
        insertNote("Shopping", "Milk, eggs");
        int packing = insertNote("Packing", "Passport, charger");
        int widgetId = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_note);
        ActivityController<NoteWidgetConfigureActivity> screen = configure(widgetId);
        RecyclerView list = screen.get().findViewById(R.id.recyclerview_widget);
        // The list fills asynchronously, so this polls until both inserted notes are listed.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        FloatingSearchView search = screen.get().findViewById(R.id.floating_search_view_widget);
        search.setSearchFocused(true);
        // Typing "pass" is expected to leave only the Packing note, which matches regardless of
        // case.
        find(search, EditText.class).setText("pass");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Picking the row links the widget to that note, renders it and sets RESULT_OK on the
        // screen.
        list.getChildAt(0).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals("Packing", shown(widgetId, R.id.text_appwidget_title));
        assertEquals("Passport, charger", shown(widgetId, R.id.text_appwidget_content));
        // Clicking the widget's root layout fires its intent, which starts from the application,
        // so it is read from the application's shadow.
        widgets.getViewFor(widgetId).findViewById(R.id.appwidget_relative_layout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        // The editor receives the note's content URI, built as the notes URI plus "/" plus the id,
        // under the "vnd.android.cursor.item/note" extra.
        assertEquals(Uri.parse(NotesContentProvider.NOTES_URI + "/" + packing), opened.getParcelableExtra("vnd.android.cursor.item/note"));
    }

    @Test
    public void widgetMenuSetsFontSizeAndOpacityOfPlacedWidgets() {
        int widgetId = widgetShowing(insertNote("Shopping", "Milk, eggs"));
        NoteWidgetConfigureActivity screen = configure(widgetId).get();

        setInMenu(screen, 0, 12); // 8 sp + 12
        setInMenu(screen, 1, 10); // 0 % + 10 steps of 5
        // A single idle after both settings delivers the resulting widget updates, as the doc
        // comment on setInMenu requires.
        idle();

        TextView content = widgets.getViewFor(widgetId).findViewById(R.id.text_appwidget_content);
        // The expected size is 8 + 12 = 20 sp in pixels.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, context.getResources().getDisplayMetrics()), content.getTextSize(), 0.01);
        ColorDrawable background = (ColorDrawable) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_relative_layout).getBackground();
        // Ten steps of 5 give 50 %; 50 % of 255 is 127.5, and the expected alpha of 128 shows it
        // is rounded up.
        assertEquals(128, background.getAlpha());
    }

    @Test
    public void savingANoteRefreshesItsWidget() {
        int id = insertNote("Shopping", "Milk, eggs");
        int widgetId = widgetShowing(id);
        Intent intent = new Intent(context, EditorActivity.class)
                .putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + id));
        // The editor is opened on the existing note's URI, so saving updates that note instead of
        // creating one.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_editor_content)).setText("Milk, eggs, bread");
        editor.onBackPressed();
        // Idling lets the refresh that follows the save reach the widget before its content is
        // read.
        idle();

        assertEquals("Milk, eggs, bread", shown(widgetId, R.id.text_appwidget_content));
    }

    @Test
    public void deletingAWidgetForgetsItsNote() {
        int widgetId = widgetShowing(insertNote("Shopping", "Milk, eggs"));

        // The broadcast is aimed explicitly at the provider and carries the single widget id being
        // deleted.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, NoteWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle();

        // The link from widget to note is removed, so the lookup falls back to null.
        assertNull(PrefsHelper.getInstance(context).getString("appwidget_id_" + widgetId, null));
    }

    @Test
    public void shortcutOpensANewTextNote() {
        // The shortcut activity answers ACTION_CREATE_SHORTCUT with RESULT_OK and a result holding
        // the shortcut name and the intent to launch.
        Activity shortcut = Robolectric.buildActivity(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals(context.getString(R.string.text_note), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, target).setup().get();
        idle();
        // Opening the shortcut target shows no dialog and starts no other activity, so the editor
        // goes straight to a new note.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(editor).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.edit_editor_content)).setText("Call Anna");
        editor.onBackPressed();
        idle();

        Note saved = NoteTableHelper.getAllNotes(false).get(0);
        assertEquals("Call Anna", saved.getContent());
        // The saved note has checklist value 0, the value this test expects for a text note.
        assertEquals(0, saved.getChecklist());
    }
}
