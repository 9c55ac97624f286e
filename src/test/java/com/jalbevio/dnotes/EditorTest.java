/*
 * Drives the note editor and its neighbours, the main list and the category screen, under
 * Robolectric the way a user would. Activities are built from the intents the app itself sends,
 * options are picked from the two bottom sheets by label, dialogs are answered through their
 * action buttons, and activity results are fed back by hand. After each flow the tests read the
 * database through the table helpers to check what was saved. Clicks that open sheets or dialogs
 * post work to the main looper, so helpers idle it before looking; AsyncTask work runs inline so
 * copied files are ready by then. In these flows notes are written when back is pressed, so text
 * is typed before onBackPressed.
 */
package com.jalbevio.dnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.CheckboxUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    /**
     * Runs before every test, so pickFiles and the shared-in tests find copied attachments in the
     * grid and the table without waiting on a pool thread.
     */
    @Before
    public void freshStatics() {
        // AttachmentTask copies on a pool thread; here it copies at once and hands over on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- helpers ----

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent of AppNavigator.openNoteEditor, as the main list's "new note" sends it. */
    private static EditorActivity openNew(Note note) {
        // setup() takes the activity through create, start and resume, so its views can be found
        // and clicked at once.
        Intent intent = new Intent(app(), EditorActivity.class);
        intent.putExtra("key_dnote_parcel", note);
        return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    }

    /** The intent of AppNavigator.openEditor, as a tap on a listed note sends it. */
    private static EditorActivity openSaved(int id) {
        return Robolectric.buildActivity(EditorActivity.class, savedIntent(id)).setup().get();
    }

    private static Intent savedIntent(int id) {
        Intent intent = new Intent(app(), EditorActivity.class);
        // A saved note is addressed by the notes table URI plus "/" and its id, e.g. id 5 gives
        // NOTES_URI + "/5", under the item-type key the editor reads.
        return intent.putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + id));
    }

    private static EditorActivity start(Intent intent) {
        return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
    }

    private static Note saved(String title, String content, int checklist) {
        Note note = new Note.Builder().withDefaults().withContent(content).build();
        note.setTitle(title);
        note.setChecklist(checklist);
        // The id returned by insertNote is kept on the note so tests can open it or look it up;
        // checklist 1 means content is stored with "[x]" and "[ ]" markers.
        note.setId(NoteTableHelper.insertNote(note));
        return note;
    }

    /**
     * setText changes the fields directly, without key events, and the editor reads them when it
     * saves.
     */
    private static void type(Activity a, String title, String content) {
        ((EditText) a.findViewById(R.id.edit_editor_title)).setText(title);
        ((EditText) a.findViewById(R.id.edit_editor_content)).setText(content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the options sheet (right) or the attachment sheet (left) and taps the item with that label. */
    private static void sheetItem(EditorActivity a, int button, String tag, int label) {
        // The click only starts showing the sheet; idling lets the DialogFragment attach so it can
        // be found by tag. Items are matched by their shown text against the string resource, and
        // a label with no match fails the test instead of clicking nothing.
        a.findViewById(button).performClick();
        idle();
        Dialog sheet = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        GridLayout grid = sheet.findViewById(R.id.grid_bottom_sheet_options);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (((TextView) item.findViewById(R.id.text_grid_item)).getText().toString().equals(a.getString(label))) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no sheet item " + a.getString(label));
    }

    private static void menu(EditorActivity a, int label) {
        // "ab" is the tag under which the right-hand options sheet is found.
        sheetItem(a, R.id.image_editor_options_bottom_sheet, "ab", label);
    }

    private static void attach(EditorActivity a, int label) {
        ImageView button = a.findViewById(R.id.image_editor_new_bottom_sheet);
        assertNotEquals(Color.WHITE, button.getImageTintList().getDefaultColor()); // shows on the light theme
        sheetItem(a, R.id.image_editor_new_bottom_sheet, "aa", label);
    }

    private static MaterialDialog dialog() {
        // The cast throws ClassCastException if the newest dialog is not a MaterialDialog, which
        // stops a flow that showed the wrong kind.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(MaterialDialog dialog, DialogAction button) {
        // Idling after the click lets any dialog or activity the button starts appear before the
        // next step.
        dialog.getActionButton(button).performClick();
        idle();
    }

    /** Lets the list's loader thread finish and its rows lay out. */
    private static void settle() {
        // Forty rounds of 16 ms of looper time with 5 ms of real sleep each, about 640 ms
        // simulated, give a loader on another thread time to deliver and the RecyclerView time to
        // lay out its rows.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a colour in the open ColorChooserDialog, then "done"; returns that colour. */
    private static int pickColour(android.support.v4.app.FragmentActivity a, int index) {
        idle();
        // TAG_PRIMARY finds the chooser opened for the main colour; the return value relies on the
        // circle at index holding the colour at the same index of custom_colors_light.
        ColorChooserDialog chooser = ColorChooserDialog.findVisible(a.getSupportFragmentManager(), ColorChooserDialog.TAG_PRIMARY);
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        ViewGroup circles = (ViewGroup) dialog.findViewById(com.afollestad.materialdialogs.commons.R.id.md_grid);
        circles.getChildAt(index).performClick();
        press(dialog, DialogAction.POSITIVE);
        return a.getResources().getIntArray(R.array.custom_colors_light)[index];
    }

    private static Note only() {
        // Asserts a single row first, so a flow that saves twice or not at all fails here rather
        // than on a later field.
        List<Note> notes = NoteTableHelper.getAllNotes(false);
        assertEquals(1, notes.size());
        return notes.get(0);
    }

    private static List<Attachment> attachmentRows() {
        // Null filters list every attachment row, of any note.
        return AttachmentTableHelper.getListOfAttachments(null, null, false);
    }

    private static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.recycler_editor_attachment);
    }

    /** What the user has granted, and an app installed for the action (a camera, a viewer, a share target). */
    private static void grantAndInstall(String... actions) {
        // Permissions are granted up front so flows don't stop at a request. Each action gets a
        // filter on another app's component with the default category, which implicit starts need;
        // all but image capture also take a content scheme and any MIME type, since views and
        // shares carry content URIs while the camera intent carries none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ComponentName other = new ComponentName("other.app", "other.app.Handler");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (!action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                filter.addDataScheme("content");
                try {
                    filter.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, filter);
        }
    }

    private static Uri file(String name, String text) throws Exception {
        File f = new File(app().getCacheDir(), name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return Uri.fromFile(f);
    }

    /** Picks files through the app's file picker request (attachment sheet, "Files"). */
    private static void pickFiles(EditorActivity a, Uri... uris) {
        attach(a, R.string.menu_files);
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The first URI builds the ClipData with an empty label and the rest are added as items,
        // so one multi-select result carries them all.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Idling after the OK result lets the copies reach the grid before the caller checks it.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        idle();
    }

    private static Intent chosen(Activity a) {
        // Share and open-with intents are wrapped in a chooser; the wrapped intent is what the
        // tests inspect.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- 1. write a note ----

    @Test
    public void newNoteFromTheListIsInsertedOnBackAndWidgetsAreTold() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A long press on the list's button opens a new note, and the editor is then built from
        // the intent main actually sent.
        main.findViewById(R.id.fab_fragment_list).performLongClick();
        EditorActivity a = start(shadowOf(main).getNextStartedActivityForResult().intent);
        type(a, "Shopping", "milk");
        a.onBackPressed();

        Note note = only();
        assertEquals("Shopping", note.getTitle());
        assertEquals("milk", note.getContent());
        // Finishing with RESULT_OK returns to the list, and the broadcast check shows that saving
        // also asked NoteWidgetProvider to refresh.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                        && "com.jalbevio.dnotes.widget.NoteWidgetProvider".equals(sent.getComponent().getClassName())));
    }

    @Test
    public void untouchedNewNoteLeavesNoRow() {
        // With nothing typed, back must not leave an empty row behind.
        openNew(new Note()).onBackPressed();
        assertTrue(NoteTableHelper.getAllNotes(false).isEmpty());
    }

    @Test
    public void savedNoteIsUpdatedAndDiscardedChangesAreNot() {
        int id = saved("Title", "old", 0).getId();
        EditorActivity a = openSaved(id);
        assertEquals("old", ((EditText) a.findViewById(R.id.edit_editor_content)).getText().toString());
        type(a, "Title", "new");
        a.onBackPressed();
        assertEquals("new", only().getContent());

        // A controller is kept so the discarded editor can be taken through pause, stop and
        // destroy; content must still be "new" after the full teardown, not only after finish.
        org.robolectric.android.controller.ActivityController<EditorActivity> editor =
                Robolectric.buildActivity(EditorActivity.class, savedIntent(id)).setup();
        type(editor.get(), "Title", "thrown away");
        menu(editor.get(), R.string.menu_discard_changes);
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        assertEquals("new", only().getContent());
    }

    @Test
    public void colourTextSizeForAllNotesAndFavouriteAreSaved() {
        // A second saved note shows whether the all-notes text size reaches notes other than the
        // one being edited.
        int other = saved("other", "x", 0).getId();
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        menu(a, R.string.nav_favorite);

        menu(a, R.string.menu_text_size);
        MaterialDialog size = dialog();
        ((SeekBar) size.getCustomView().findViewById(R.id.seek_bar_range)).setProgress(2); // 10 + 2 sp
        ((CheckBox) size.getCustomView().findViewById(R.id.check_box_text_size_update_notes)).setChecked(true);
        // The checked box applies the size to every note, so the other note also reads 12 below.
        press(size, DialogAction.POSITIVE);

        a.findViewById(R.id.image_editor_color_circle).performClick();
        int colour = pickColour(a, 1);

        a.onBackPressed();
        // Filtering out the other note's id leaves the one this editor created.
        Note note = NoteTableHelper.getAllNotes(false).stream().filter(n -> n.getId() != other).findFirst().get();
        assertEquals(1, note.getFavourite());
        assertEquals(colour, note.getColor());
        assertEquals(12, note.getFontSize());
        assertEquals(12, NoteTableHelper.getNoteById(app(), other).getFontSize());
    }

    @Test
    public void textSizeCancelPutsThePreviewBack() {
        EditorActivity a = openNew(new Note());
        EditText content = a.findViewById(R.id.edit_editor_content);
        float before = content.getTextSize();
        menu(a, R.string.menu_text_size);
        MaterialDialog size = dialog();
        ((SeekBar) size.getCustomView().findViewById(R.id.seek_bar_range)).setProgress(15);
        // The seek bar previews at once, so the field grows before any button is pressed.
        assertTrue(content.getTextSize() > before);
        press(size, DialogAction.NEGATIVE);
        // Cancel restores the size read before the dialog, within 0.01 px.
        assertEquals(before, content.getTextSize(), 0.01f);
    }

    @Test
    public void lockNeedsAPin() {
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        // With no pin set, the lock option leaves the note unlocked.
        menu(a, R.string.menu_lock);
        a.onBackPressed();
        assertEquals(0, only().getLocked());

        // Once a pin exists, reopening the saved note and locking it stores 1.
        UserConfigTableHelper.setPincode(app(), "1234");
        a = openSaved(only().getId());
        menu(a, R.string.menu_lock);
        a.onBackPressed();
        assertEquals(1, only().getLocked());
    }

    @Test
    public void archiveAndTrashGoBackToTheListWhichOffersUndo() {
        saved("t", "c", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same note goes through archive and then trash; undo has to clear the flag so the
        // note is listed again for the second pass.
        for (int label : new int[]{R.string.nav_archive, R.string.menu_delete}) {
            // Settling runs on each pass because the list reloads after the undo.
            settle();
            RecyclerView list = main.findViewById(R.id.recycler_view_main_notes);
            list.getChildAt(0).performClick();
            IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
            EditorActivity a = start(sent.intent);
            menu(a, label);
            assertTrue(a.isFinishing());
            assertEquals(only().getId(), shadowOf(a).getResultIntent().getIntExtra("key_note_id", -1));
            Note note = only();
            // The test expects 1003 after archive and 1002 after delete, with the note id in the
            // result so the list knows which note to offer back.
            assertEquals(label == R.string.nav_archive ? 1003 : 1002, shadowOf(a).getResultCode());
            assertEquals(1, label == R.string.nav_archive ? note.getArchive() : note.getTrash());

            // Handing the editor's result to main makes it show the snackbar whose action is
            // clicked next.
            shadowOf(main).receiveResult(sent.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            idle();
            main.findViewById(android.support.design.R.id.snackbar_action).performClick();
            note = only();
            assertEquals(0, note.getArchive() + note.getTrash());
        }
    }

    // ---- 2. checklist ----

    @Test
    public void noteBecomesAChecklistWithMarkersAndBackToText() {
        EditorActivity a = openNew(new Note());
        type(a, "List", "milk\nbread");
        View content = a.findViewById(R.id.edit_editor_content);
        ViewGroup parent = (ViewGroup) content.getParent();
        // The checklist view takes the content field's place in the same parent, so the index is
        // noted before converting.
        int index = parent.indexOfChild(content);
        menu(a, R.string.menu_convert_to_checklist);
        // Child 1 of the rows is the second line, "bread", and its first child is that row's
        // checkbox.
        ViewGroup rows = (ViewGroup) parent.getChildAt(index);
        ((CheckBox) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).setChecked(true); // bread
        a.onBackPressed();
        assertEquals(1, only().getChecklist());
        // Lines are saved with markers, checked "[x]" and unchecked "[ ]", joined by newlines.
        assertEquals("[ ]milk\n[x]bread", only().getContent());

        a = openSaved(only().getId());
        menu(a, R.string.menu_convert_to_text_note);
        MaterialDialog options = dialog(); // one item is checked: ChecklistOptionsDialog decides
        ((CheckBox) options.getCustomView().findViewById(R.id.checklist_keep_checked)).setChecked(false);
        ((CheckBox) options.getCustomView().findViewById(R.id.checklist_keep_checkmarks)).setChecked(false);
        // With both options off, the checked "bread" line is dropped and no markers are kept,
        // leaving "milk".
        press(options, DialogAction.POSITIVE);
        a.onBackPressed();
        assertEquals(0, only().getChecklist());
        assertEquals("milk", only().getContent());
    }

    @Test
    public void checklistWithNothingCheckedTurnsToTextWithoutAsking() {
        EditorActivity a = openSaved(saved("List", "[ ]milk", 1).getId());
        menu(a, R.string.menu_convert_to_text_note);
        // Nothing is checked, so conversion happens without the options dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        a.onBackPressed();
        assertEquals(0, only().getChecklist());
        assertEquals("milk", only().getContent());
    }

    @Test
    public void checkboxMarkersAndSymbolsConvertBothWays() {
        String markers = "[x]milk\n[ ]bread";
        // A checked marker becomes a tick and a space, an unchecked one a box with no space, and
        // converting back restores the markers exactly.
        assertEquals("✓ milk\n◻bread", CheckboxUtils.toSymbols(markers));
        assertEquals(markers, CheckboxUtils.toMarkers(CheckboxUtils.toSymbols(markers)));
        assertEquals("milk\nbread", CheckboxUtils.stripMarkers(markers));
    }

    // ---- 3. attachments ----

    @Test
    public void photoFromTheCameraAppIsSavedWithTheNote() throws Exception {
        grantAndInstall(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera feature and a handler for ACTION_IMAGE_CAPTURE are both set up before the
        // sheet opens.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        attach(a, R.string.menu_camera);
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The editor hands the camera a content URI whose last segment names the file in the
        // attachments directory, which the next line writes as the camera would.
        assertEquals("content", output.getScheme());
        // the camera app writes the photo into the file the provider URI names
        FileUtils.writeByteArrayToFile(new File(com.jalbevio.dnotes.utils.FileUtils.getAttachmentsDirectory(), output.getLastPathSegment()), new byte[]{1, 2, 3});
        // A null data intent is what a camera returns after writing to EXTRA_OUTPUT; idling lets
        // the attachment reach the grid.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        ImageView thumbnail = grid(a).getChildAt(0).findViewById(R.id.image_list_attachment_primary);
        // A Glide request stored as the view's tag shows the thumbnail load was started.
        assertTrue(thumbnail.getTag() instanceof com.bumptech.glide.request.Request);
        a.onBackPressed();

        Attachment photo = attachmentRows().get(0);
        assertEquals(only().getUuid(), photo.getNoteUuid());
        assertEquals("image/jpeg", photo.getMimeType());
        File file = new File(photo.getUri().getPath());
        assertEquals(com.jalbevio.dnotes.utils.FileUtils.getAttachmentsDirectory(), file.getParentFile());
        // Three bytes is what the camera step wrote, so the saved row points at that same file.
        assertEquals(3, file.length());
    }

    @Test
    public void pickedFilesAreCopiedShownAndOpened() throws Exception {
        grantAndInstall(Intent.ACTION_VIEW);
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        // Both files arrive in one result, so both must be copied and listed.
        pickFiles(a, file("doc.txt", "hello"), file("page.pdf", "%PDF"));

        assertEquals(2, grid(a).getAdapter().getItemCount());
        assertEquals("doc.txt", ((TextView) grid(a).getChildAt(0).findViewById(R.id.text_list_attachment)).getText().toString());
        ImageView thumbnail = grid(a).getChildAt(0).findViewById(R.id.image_list_attachment_secondary);
        assertTrue(thumbnail.getTag() instanceof com.bumptech.glide.request.Request);

        // Tapping a non-image attachment opens it with its MIME type; the URI's last segment names
        // the copy in the external files dir, which still holds "hello".
        grid(a).getChildAt(0).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello", FileUtils.readFileToString(new File(app().getExternalFilesDir(null),
                view.getData().getLastPathSegment()), "UTF-8"));

        a.onBackPressed();
        assertEquals(2, attachmentRows().size());
    }

    @Test
    public void longPressSharesOpensWithDeletesAndDeletesAll() throws Exception {
        grantAndInstall(Intent.ACTION_VIEW, Intent.ACTION_SEND);
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        pickFiles(a, file("a.txt", "a"), file("b.txt", "b"), file("c.txt", "c"));

        // Each menu choice closes the menu, so the attachment is long-pressed again before the
        // next one; items sit in a fixed order, share at 0 through delete all at 3.
        grid(a).getChildAt(0).performLongClick();
        idle();
        dialog().getRecyclerView().getChildAt(0).performClick(); // share
        assertEquals(Intent.ACTION_SEND, chosen(a).getAction());
        grid(a).getChildAt(0).performLongClick();
        idle();
        dialog().getRecyclerView().getChildAt(1).performClick(); // open with
        assertEquals(Intent.ACTION_VIEW, chosen(a).getAction());
        grid(a).getChildAt(0).performLongClick();
        idle();
        dialog().getRecyclerView().getChildAt(2).performClick(); // delete
        idle();
        // Deleting one of three leaves two.
        assertEquals(2, grid(a).getAdapter().getItemCount());
        grid(a).getChildAt(0).performLongClick();
        idle();
        dialog().getRecyclerView().getChildAt(3).performClick(); // delete all, confirmed
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(0, grid(a).getAdapter().getItemCount());
        // An empty attachment list hides the grid.
        assertEquals(View.GONE, grid(a).getVisibility());
    }

    @Test
    public void fileArrivingAfterTheEditorClosedIsDeleted() throws Exception {
        grantAndInstall();
        EditorActivity a = openNew(new Note());
        attach(a, R.string.menu_files);
        IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The editor finishes while the picker is still open, so the result reaches an activity
        // that is already finishing.
        a.finish();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("late.txt", "x")));
        idle();
        // The copy made for the late file has to be removed; only .txt files directly in the
        // external files dir are checked.
        assertTrue(FileUtils.listFiles(app().getExternalFilesDir(null), new String[]{"txt"}, false).isEmpty());
    }

    @Test
    public void voiceRecordingIsAttachedAndPlaysOnTap() {
        grantAndInstall();
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the MediaPlayer the editor makes, which the test can't
        // reach otherwise.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        attach(a, R.string.menu_voice_recording);
        // "e" is the tag of the recorder sheet the voice option opens; its stop button ends the
        // recording and attaches it.
        Dialog sheet = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("e")).getDialog();
        sheet.findViewById(R.id.image_audio_stop_playing).performClick();
        idle();

        Attachment recording = ((com.jalbevio.dnotes.adapter.AttachmentAdapter) grid(a).getAdapter()).getItem(0);
        assertEquals("audio/amr", recording.getMimeType());
        assertTrue(new File(recording.getUri().getPath()).exists());
        // Robolectric's MediaPlayer plays only sources it has media info for; 1000 ms of length
        // and no preparation delay let the tap start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, recording.getUri()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        grid(a).getChildAt(0).performClick();
        assertTrue(player[0].isPlaying());
        grid(a).getChildAt(0).performClick(); // stops
        // a recording that can't be read: an error, and its long press still opens the menu
        ShadowMediaPlayer.addException(DataSource.toDataSource(a, recording.getUri()), new IOException("unreadable"));
        grid(a).getChildAt(0).performClick();
        // performLongClick returns true when a listener handled it, so the menu is still reachable
        // after the failed playback.
        assertTrue(grid(a).getChildAt(0).performLongClick());

        a.onBackPressed();
        // The recording's uuid in the table shows back saved the attachment made before the
        // failures.
        assertEquals(recording.getUuid(), attachmentRows().get(0).getUuid());
    }

    // ---- 4. category ----

    @Test
    public void categoryIsChosenOrAddedFromTheEditor() {
        Category work = new Category(0, "Work", 0xff3f51b5, 0, UUID.randomUUID().toString());
        // One category already exists, so the dialog shown after adding lists two.
        CategoryTableHelper.insertCategory(work);
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        attach(a, R.string.md_categorize_as);
        press(dialog(), DialogAction.POSITIVE); // add a category
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        AddCategoryActivity adding = Robolectric.buildActivity(AddCategoryActivity.class, add.intent).setup().get();
        ((EditText) adding.findViewById(R.id.edit_title_category)).setText("Home");
        adding.findViewById(R.id.button_category_ok).performClick();
        // The add screen returns 1004, and feeding that result back makes the editor reopen the
        // category dialog.
        assertEquals(1004, shadowOf(adding).getResultCode());
        shadowOf(a).receiveResult(add.intent, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
        idle();

        RecyclerView categories = dialog().getRecyclerView(); // the dialog opens again with both
        assertEquals(2, categories.getAdapter().getItemCount());
        // Rows are matched by text, so the test doesn't depend on their order.
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (((TextView) categories.getChildAt(i).findViewById(R.id.text_simple_list_item)).getText().toString().equals("Home")) {
                categories.getChildAt(i).performClick();
            }
        }
        assertEquals("Home", ((TextView) a.findViewById(R.id.text_flexbox_category)).getText().toString());
        a.onBackPressed();
        // The note's category reference resolves back to the title "Home".
        assertEquals("Home", CategoryTableHelper.getCategoryTitle(only().getCategoryId()));
    }

    private static AddCategoryActivity editCategory(Category category) {
        // Passing an existing category makes the screen edit that row; the tests expect 1005 after
        // saving and 1010 after deleting.
        Intent intent = new Intent(app(), AddCategoryActivity.class).putExtra("key_dcategory_parcel", category);
        return Robolectric.buildActivity(AddCategoryActivity.class, intent).setup().get();
    }

    @Test
    public void categoryIsRenamedHiddenAndRecoloursItsNotes() {
        Category work = new Category(0, "Work", 0xff3f51b5, 0, UUID.randomUUID().toString());
        // Keeping the inserted id lets getCategoryById read the row back after editing.
        work.setId(CategoryTableHelper.insertCategory(work));
        Note note = saved("t", "c", 0);
        NoteTableHelper.setNoteCategoryId(app(), note.getId(), work.getUuid());

        AddCategoryActivity a = editCategory(work);
        ((EditText) a.findViewById(R.id.edit_title_category)).setText("Office");
        a.findViewById(R.id.image_category_visibility).performClick();
        a.findViewById(R.id.image_category_color).performClick();
        MaterialDialog ask = dialog();
        // The recolour prompt starts checked, so confirming also recolours the category's notes.
        assertTrue(ask.isPromptCheckBoxChecked()); // recolour the notes too
        press(ask, DialogAction.POSITIVE);
        int colour = pickColour(a, 2);
        a.findViewById(R.id.button_category_ok).performClick();

        assertEquals(1005, shadowOf(a).getResultCode());
        Category changed = CategoryTableHelper.getCategoryById(app(), work.getId());
        assertEquals("Office", changed.getTitle());
        // One click on the visibility toggle stores hidden as 1.
        assertEquals(1, changed.getHidden());
        assertEquals(colour, changed.getColor());
        assertEquals(colour, NoteTableHelper.getNoteById(app(), note.getId()).getColor());
    }

    @Test
    public void categoryIsDeletedAfterConfirmingAndItsNotesKept() {
        Category work = new Category(0, "Work", 0xff3f51b5, 0, UUID.randomUUID().toString());
        work.setId(CategoryTableHelper.insertCategory(work));
        Note note = saved("t", "c", 0);
        NoteTableHelper.setNoteCategoryId(app(), note.getId(), work.getUuid());
        AddCategoryActivity a = editCategory(work);
        a.findViewById(R.id.image_category_delete).performClick();
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(1010, shadowOf(a).getResultCode());
        assertTrue(CategoryTableHelper.getListOfCategories(null, false).isEmpty());
        // The note survives the category's deletion, with an empty category id.
        assertEquals("", only().getCategoryId());
    }

    @Test
    public void emptyCategoryTitleIsRefused() {
        // Built without an intent, the screen adds a new category; an empty title keeps it open
        // and inserts nothing.
        AddCategoryActivity a = Robolectric.buildActivity(AddCategoryActivity.class).setup().get();
        a.findViewById(R.id.button_category_ok).performClick();
        assertFalse(a.isFinishing());
        assertTrue(CategoryTableHelper.getListOfCategories(null, false).isEmpty());
    }

    // ---- 5. share and output ----

    @Test
    public void shareSendsTheTextAndTheSavedAttachment() throws Exception {
        Note note = saved("Title", "body", 0);
        File photo = com.jalbevio.dnotes.utils.FileUtils.createFile(".jpeg", UUID.randomUUID().toString());
        // The attachment's name is the created file's name without its ".jpeg" extension.
        Attachment attachment = new Attachment(Uri.fromFile(photo), "image/jpeg", photo.getName().replace(".jpeg", ""), 1L);
        attachment.setNoteUuid(note.getUuid());
        AttachmentTableHelper.insertAttachment(attachment);

        EditorActivity a = openSaved(note.getId());
        menu(a, R.string.nav_share);
        Intent share = chosen(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With one attachment the share is a single ACTION_SEND typed by that attachment, with
        // subject and text taken from the note.
        assertEquals("image/jpeg", share.getType());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalbevio.bergnotes.beta.file.provider", stream.getAuthority());

        // A new uuid makes the same attachment insert a second row; with two attachments
        // EXTRA_STREAM becomes a list, both through the file provider.
        attachment.setUuid(UUID.randomUUID().toString());
        AttachmentTableHelper.insertAttachment(attachment);
        menu(a, R.string.nav_share);
        ArrayList<Uri> streams = chosen(a).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (Uri each : streams) {
            assertTrue(each.toString().startsWith("content://com.jalbevio.bergnotes.beta.file.provider/"));
        }
    }

    @Test
    public void duplicateSavesACopyThatTheListOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab_fragment_list).performLongClick();
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        EditorActivity a = start(sent.intent);
        type(a, "t", "c");
        menu(a, R.string.menu_make_a_copy);
        // 1012 with the copy's id tells the list which note to open next.
        assertEquals(1012, shadowOf(a).getResultCode());
        int copy = shadowOf(a).getResultIntent().getIntExtra("key_note_id", -1);
        assertEquals(2, NoteTableHelper.getAllNotes(false).size());
        assertEquals("c", NoteTableHelper.getNoteById(app(), copy).getContent());

        // Passing that result to main starts a new editor on the copy's row URI.
        shadowOf(main).receiveResult(sent.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(NotesContentProvider.NOTES_URI + "/" + copy,
                opened.getParcelableExtra("vnd.android.cursor.item/note").toString());
    }

    @Test
    public void copyToClipboard() {
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        menu(a, R.string.menu_copy_content);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds each localised label with a colon, a newline and its value, with a
        // blank line between title and content.
        assertEquals(a.getString(R.string.title) + ":\nt\n\n" + a.getString(R.string.content) + ":\nc",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void readModeStopsEditingUntilBack() {
        EditorActivity a = openNew(new Note());
        type(a, "t", "c");
        menu(a, R.string.menu_read_mode);
        // Read mode makes the content field unfocusable by touch and hides the toolbar.
        assertFalse(a.findViewById(R.id.edit_editor_content).isFocusableInTouchMode());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_editor).getVisibility());
        // The first back only leaves read mode; the second closes the editor.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.edit_editor_content).isFocusableInTouchMode());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void speakAloudReadsTheChecklistWithoutMarkersAndSavesItWithThem() {
        EditorActivity a = openSaved(saved("List", "[x]milk", 1).getId());
        menu(a, R.string.menu_speak_aloud);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The editor speaks once the engine reports SUCCESS to its init listener.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        // Title and content are spoken with nothing between them and no markers, so "List" and
        // "[x]milk" give "Listmilk".
        assertEquals("Listmilk", shadowOf(engine).getLastSpokenText());
        a.onBackPressed();
        // Speaking must leave the saved markers as they were.
        assertEquals("[x]milk", only().getContent());
    }

    /** Export from the options sheet: the folder chooser's "choose" picks the folder it opened in. */
    private static MaterialDialog export(EditorActivity a) {
        // grantAndInstall makes the viewer chooser resolvable after a successful export.
        grantAndInstall(Intent.ACTION_VIEW);
        menu(a, R.string.menu_export_as);
        // Positive on the folder chooser leaves the export options dialog as the newest dialog,
        // which is returned.
        press(dialog(), DialogAction.POSITIVE);
        return dialog();
    }

    @Test
    public void exportAsTxtWritesTheChecklistWithSymbolsAndOpensTheFile() throws Exception {
        EditorActivity a = openSaved(saved("Groceries", "[x]milk", 1).getId());
        MaterialDialog export = export(a);
        ((RadioButton) export.getCustomView().findViewById(R.id.rad_button_export_txt)).setChecked(true);
        press(export, DialogAction.POSITIVE);

        // With no file name set, the file is named after the note title plus ".txt" and is written
        // to external storage, where the folder chooser opened.
        File written = new File(Environment.getExternalStorageDirectory(), "Groceries.txt");
        // The txt form is the title, a "--" line, then the content with markers turned into
        // symbols.
        assertEquals("Groceries\n--\n✓ milk", FileUtils.readFileToString(written, "UTF-8"));
        // The toast names the folder on the line after the saved-at text.
        assertEquals(a.getString(R.string.saved_at) + "\n" + written.getParent(), ShadowToast.getTextOfLatestToast());
        Intent open = chosen(a);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.jalbevio.bergnotes.beta.file.provider", open.getData().getAuthority());
    }

    @Test
    public void exportLeavesTheCallersChecklistNoteWithItsMarkers() {
        Note note = saved("Groceries", "[x]milk\n[ ]bread", 1);
        EditorActivity a = openNew(new Note());
        // The dialog gets the saved note object itself and the cache dir as folder, so the note's
        // content can be checked afterwards for leftover symbols.
        new com.jalbevio.dnotes.utils.dialogs.ExportDialog(a, note, a.getCacheDir().getPath()).show();
        ((RadioButton) dialog().getCustomView().findViewById(R.id.rad_button_export_txt)).setChecked(true);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals("[x]milk\n[ ]bread", note.getContent());
    }

    @Test
    public void exportAsJsonWritesTheNote() throws Exception {
        EditorActivity a = openSaved(saved("Groceries", "milk", 0).getId());
        MaterialDialog export = export(a);
        ((EditText) export.getCustomView().findViewById(R.id.edit_export_filename)).setText("backup");
        ((RadioButton) export.getCustomView().findViewById(R.id.rad_button_export_json)).setChecked(true);
        press(export, DialogAction.POSITIVE);

        // JSON export also ends in ".txt", e.g. "backup" becomes backup.txt, and Gson reads it
        // back as a Note.
        String json = FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(), "backup.txt"), "UTF-8");
        Note read = new com.google.gson.Gson().fromJson(json, Note.class);
        assertEquals("Groceries", read.getTitle());
        assertEquals("milk", read.getContent());
    }

    @Test
    public void failedExportShowsOnlyTheErrorAndOpensNothing() {
        EditorActivity a = openSaved(saved("Groceries", "milk", 0).getId());
        // A directory at the path the default name resolves to makes the write fail; both formats
        // target Groceries.txt, since both use the title and the ".txt" ending.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Groceries.txt").mkdirs()); // cannot be written
        for (int format : new int[]{R.id.rad_button_export_txt, R.id.rad_button_export_json}) {
            MaterialDialog export = export(a);
            ((RadioButton) export.getCustomView().findViewById(format)).setChecked(true);
            press(export, DialogAction.POSITIVE);
            assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            // Nothing is started after a failed write: no chooser and no viewer.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    // ---- 6. shared in ----

    @Test
    public void sentTextAndStreamBecomeANote() throws Exception {
        // A share from another app: subject, text and one image stream in a single intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").setClass(app(), EditorActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "Subject").putExtra(Intent.EXTRA_TEXT, "Text")
                .putExtra(Intent.EXTRA_STREAM, file("shot.png", "png"));
        EditorActivity a = start(send);
        // Idling lets the stream be copied and attached before back saves.
        idle();
        a.onBackPressed();
        Note note = only();
        assertEquals("Subject", note.getTitle());
        assertEquals("Text", note.getContent());
        assertEquals(note.getUuid(), attachmentRows().get(0).getNoteUuid());
        // The attachment keeps the streamed file's name.
        assertEquals("shot.png", attachmentRows().get(0).getName());
    }

    @Test
    public void sendMultipleAttachesEachStreamAndCreateNoteOnlyTheText() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(file("a.txt", "a"));
        streams.add(file("b.txt", "b"));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").setClass(app(), EditorActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // Each stream of SEND_MULTIPLE becomes its own attachment.
        start(multiple).onBackPressed();
        assertEquals(2, attachmentRows().size());

        Intent createNote = new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Bob").putExtra(Intent.EXTRA_TEXT, "call Bob")
                .putExtra(Intent.EXTRA_STREAM, streams.get(0));
        // The action is resolved through the manifest, so this also checks that the editor is
        // registered for it.
        ActivityInfo resolved = app().getPackageManager().resolveActivity(createNote, 0).activityInfo;
        assertEquals(EditorActivity.class.getName(), resolved.name);
        start(createNote.setClassName(app(), resolved.name)).onBackPressed();
        assertEquals(2, NoteTableHelper.getAllNotes(false).size());
        // The count stays at 2 because the stream sent with this action is not attached, while its
        // subject and text become the note.
        assertEquals(2, attachmentRows().size());
        // countNotes takes a raw selection, here one that matches both title and content.
        assertEquals(1, NoteTableHelper.countNotes(app(), "title = 'Bob' AND content = 'call Bob'"));
    }
}
