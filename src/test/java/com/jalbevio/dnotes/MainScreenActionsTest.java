/*
 * Robolectric tests that drive the main screen and its side screens through real views, then check
 * the database, system services and started intents. Each test inserts rows with the table
 * helpers, starts MainActivity, and waits for the list to show them. It then acts on the screen
 * with touches, long presses, drawer choices, toolbar items, snackbar buttons and dialog buttons.
 * Loaders and background work run on other threads, so every check after an action polls through
 * waitUntil, which idles the main looper between tries, instead of asserting at once.
 */
package com.jalbevio.dnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.AlarmReceiver;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main screen actions: swipe, context menu, trash, category screen, about/feedback/rate. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test runs with its own
     * AppStatics rule instance.
     */
    @Rule
    public final AppStatics appStatics = new AppStatics();


    // --- helpers ---

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The content is always the title plus " body", which is what the clipboard, share and export
     * checks expect: insertNote("Out", 0, "") gives content "Out body". trash is 0 for a live note
     * or 1 for a trashed one, and "" means no category. The id returned by the insert is stored so
     * that reload, the notification lookup and the alarm update can find the row.
     */
    private static Note insertNote(String title, int trash, String categoryUuid) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(title + " body");
        note.setUuid(UUID.randomUUID().toString());
        note.setTrash(trash);
        note.setCategoryId(categoryUuid);
        note.setId(NoteTableHelper.insertNote(note));
        return note;
    }

    private static void attachTo(Note note) {
        // The URI points at no real file; only the attachment row matters, and it is linked to the
        // note through its uuid.
        Attachment attachment = new Attachment(Uri.parse("file:///nowhere/a.jpg"), "image/jpeg", UUID.randomUUID().toString(), 1L);
        attachment.setNoteUuid(note.getUuid());
        attachment.setName("a.jpg");
        AttachmentTableHelper.insertAttachment(attachment);
    }

    private static int attachmentsOf(Note note) {
        // The row count shows whether deleting a note forever also removed its attachments, as the
        // delete and empty-trash tests expect.
        return AttachmentTableHelper.getListOfAttachments("note_uuid = ?", new String[]{note.getUuid()}, false).size();
    }

    private static Note reload(Note note) {
        // The tests read an id of -1 on the reloaded note as proof that the row was deleted.
        return NoteTableHelper.getNoteById(app(), note.getId());
    }

    private static void idle() {
        // Runs the tasks already queued on the paused main looper without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders and BackgroundRunner work on other threads: idle the main looper until the condition holds. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 tries with a 10 ms sleep each give other threads a few seconds of real time.
        // The final assert carries the description, so a timeout names what was awaited.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and can be touched.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view_main_notes);
    }

    private static void waitForRows(Activity activity, int rows) throws InterruptedException {
        // Both counts must match. The adapter count can change before layout attaches the rows,
        // and rowTitled, swipeFirstRow and contextMenu work on attached child views.
        waitUntil(rows + " rows", () -> list(activity).getAdapter().getItemCount() == rows
                && list(activity).getChildCount() == rows);
    }

    /**
     * Looks only at attached rows and matches the title text exactly. A missing title fails the
     * test instead of returning null.
     */
    private static View rowTitled(Activity activity, String title) {
        RecyclerView recycler = list(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_note_title_row)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row titled " + title);
    }

    /** Drags the first row sideways across most of the list, as a finger would, drawing each frame. */
    private static void swipeFirstRow(Activity activity, boolean left) {
        RecyclerView recycler = list(activity);
        // The list is drawn after each move, so its draw pass runs between touches as it would
        // between frames on a device.
        Canvas screen = new Canvas(Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888));
        View row = recycler.getChildAt(0);
        // The touch runs along the vertical middle of the first row.
        float y = row.getTop() + row.getHeight() / 2f;
        float from = recycler.getWidth() / 2f;
        // Starts at the centre and travels 0.9 of the width. With a width of 1000, from is 500,
        // and to is -400 to the left or 1400 to the right.
        float to = left ? from - recycler.getWidth() * 0.9f : from + recycler.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Float arithmetic avoids integer truncation. For a width of 1000 moving left, i = 5
            // gives x = 500 + (-900) * 5 / 10 = 50. Move times run from down + 20 to down + 200,
            // and the release follows at down + 220.
            float x = from + (to - from) * i / 10;
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            recycler.draw(screen);
        }
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Picks a drawer item; navigation runs when the drawer closes (the toggle's onDrawerClosed). */
    private static void showDrawerItem(MainActivity activity, long id) throws InterruptedException {
        // Polls until the drawer holds the item, since setSelection needs it to exist.
        waitUntil("drawer item " + id, () -> activity.drawer.getDrawerItem(id) != null);
        activity.drawer.setSelection(id);
        // Calls the toggle's close callback directly, so the navigation runs without any drawer
        // animation.
        activity.drawer.getActionBarDrawerToggle().onDrawerClosed(activity.drawer.getSlider());
        idle();
    }

    private static void clickMenu(MainActivity activity, int itemId) {
        // Runs the item's action as if it were chosen from the toolbar menu. The idle lets the
        // work it posts run.
        activity.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void clickSnackbarAction(Activity activity) {
        View action = activity.findViewById(R.id.snackbar_action);
        // Asserting first makes a missing snackbar fail with a clear message instead of a
        // NullPointerException.
        assertNotNull("snackbar with an action", action);
        action.performClick();
        idle();
    }

    private static MaterialDialog waitForMaterialDialog() throws InterruptedException {
        // The latest dialog may be an older one or already dismissed, so the wait needs both a
        // MaterialDialog and one that is showing. The cast after the wait is then safe.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the note's row and picks the NoteContextMenu item with the given label. */
    private static void contextMenu(MainActivity activity, String title, int label) {
        // performLongClick returns true only if a long-click listener handled the press. The
        // bottom sheet it opens is taken as the latest dialog once the looper has idled.
        assertTrue(rowTitled(activity, title).performLongClick());
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup grid = sheet.findViewById(R.id.grid_bottom_sheet_options);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Items are matched by their visible label. performClick returns false when the item
            // has no click listener, and the assertion then fails.
            if (activity.getString(label).equals(((TextView) item.findViewById(R.id.text_grid_item)).getText().toString())) {
                assertTrue(activity.getString(label) + " enabled", item.performClick());
                idle();
                return;
            }
        }
        fail("no context menu item " + activity.getString(label));
    }

    // --- swipe ---

    @Test
    public void swipeRunsTheChosenActionWithUndoAndInTrashAsksBeforeDeletingForever() throws Exception {
        // "1": left archives, right moves to trash; in trash left restores, right deletes forever
        PrefsHelper.getInstance(app()).putString("settings_swipe_action", "1");
        // Setting trash to 0 keeps the note live, so it is the single row of the main list.
        Note note = insertNote("Swiped", 0, "");
        MainActivity activity = startMain();
        waitForRows(activity, 1);

        // A left swipe archives the note. The row leaves the list and the snackbar's undo brings
        // it back.
        swipeFirstRow(activity, true);
        waitUntil("archived by the swipe", () -> reload(note).getArchive() == 1);
        waitForRows(activity, 0);
        clickSnackbarAction(activity);
        waitUntil("undo unarchives", () -> reload(note).getArchive() == 0);
        waitForRows(activity, 1);

        // A right swipe with the same setting moves the note to the trash.
        swipeFirstRow(activity, false);
        waitUntil("in trash", () -> reload(note).getTrash() == 1);

        // The trashed note is the one row listed under drawer item 606, where the swipe directions
        // act on trash.
        showDrawerItem(activity, 606L);
        waitForRows(activity, 1);
        swipeFirstRow(activity, true);
        waitUntil("restored by the swipe", () -> reload(note).getTrash() == 0);
        waitForRows(activity, 0);
        clickSnackbarAction(activity);
        waitForRows(activity, 1);
        // Undoing the restore sets the trash flag back to 1; this is checked only once the row is
        // listed again.
        assertEquals(1, reload(note).getTrash());

        swipeFirstRow(activity, false);
        // Cancelling the delete-forever prompt must put the swiped row back at translationX 0 and
        // leave the note in the trash.
        waitForMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil("cancel puts the row back", () -> list(activity).getChildCount() == 1
                && list(activity).getChildAt(0).getTranslationX() == 0f);
        assertEquals(1, reload(note).getTrash());

        swipeFirstRow(activity, false);
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming removes the row for good, so reload returns an id of -1.
        waitUntil("deleted forever", () -> reload(note).getId() == -1);
        waitForRows(activity, 0);
    }

    // --- context menu ---

    @Test
    public void contextMenuFlagsTheNote() throws Exception {
        // A pincode is already stored when the lock item is used at the end of this test.
        UserConfigTableHelper.setPincode(app(), "1234");
        Note note = insertNote("Flags", 0, "");
        MainActivity activity = startMain();
        waitForRows(activity, 1);

        contextMenu(activity, "Flags", R.string.nav_favorite);
        waitUntil("favourite", () -> reload(note).getFavourite() == 1);

        // Pinning is checked without waiting. The notification is looked up under the note's id
        // and must carry the note title.
        contextMenu(activity, "Flags", R.string.menu_pin_as_notification);
        assertEquals(1, reload(note).getPinned());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Flags", shadowOf(notifications).getNotification(note.getId()).extras.getString(Notification.EXTRA_TITLE));

        // Archiving hides the row; the undo must clear the archive flag again.
        contextMenu(activity, "Flags", R.string.nav_archive);
        waitUntil("archived", () -> reload(note).getArchive() == 1);
        waitForRows(activity, 0);
        clickSnackbarAction(activity);
        waitForRows(activity, 1);
        assertEquals(0, reload(note).getArchive());

        contextMenu(activity, "Flags", R.string.menu_lock);
        assertEquals(1, reload(note).getLocked());
    }

    @Test
    public void contextMenuCopiesSharesAndExportsTheNote() throws Exception {
        insertNote("Out", 0, "");
        MainActivity activity = startMain();
        waitForRows(activity, 1);

        // The copy keeps the same title, so two rows titled "Out" are expected in the list and in
        // the table.
        contextMenu(activity, "Out", R.string.menu_make_a_copy);
        waitForRows(activity, 2);
        assertEquals(2, NoteTableHelper.getAllNotes(false).stream().filter(n -> n.getTitle().equals("Out")).count());

        contextMenu(activity, "Out", R.string.menu_copy_content);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the title label, a colon, newline and title, a blank line, then the
        // content label, a colon, newline and content.
        assertEquals(activity.getString(R.string.title) + ":\nOut\n\n" + activity.getString(R.string.content) + ":\nOut body",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        contextMenu(activity, "Out", R.string.nav_share);
        // The share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Out body", share.getStringExtra(Intent.EXTRA_TEXT));

        // Storage permissions are granted before export. The export then shows two dialogs in
        // turn: a folder chooser, then the format dialog, whose positive button exports as txt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        contextMenu(activity, "Out", R.string.menu_export_as);
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick(); // the folder chooser
        idle();
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick(); // the export dialog (txt)
        File exported = new File(Environment.getExternalStorageDirectory(), "Out.txt");
        // The file is named after the title and holds the title, a "--" line and the content.
        assertEquals("Out\n--\nOut body", new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void contextMenuCategorizesAndSetsTheTextSize() throws Exception {
        // The id is -1 before the insert; the colour is an ARGB int.
        Category work = new Category(-1, "Work", 0xff00ff00, 0, UUID.randomUUID().toString());
        CategoryTableHelper.insertCategory(work);
        Note note = insertNote("Sized", 0, "");
        MainActivity activity = startMain();
        waitForRows(activity, 1);

        contextMenu(activity, "Sized", R.string.md_categorize_as);
        RecyclerView categories = waitForMaterialDialog().getRecyclerView();
        // The dialog's list is measured and laid out by hand so that its rows exist as child
        // views; the first row must be the only category, Work.
        categories.measure(0, 0);
        categories.layout(0, 0, 500, 1000);
        assertEquals("Work", ((TextView) categories.getChildAt(0).findViewById(R.id.text_simple_list_item)).getText().toString());
        categories.getChildAt(0).performClick();
        waitUntil("categorized", () -> work.getUuid().equals(reload(note).getCategoryId()));

        contextMenu(activity, "Sized", R.string.menu_text_size);
        MaterialDialog sizeDialog = waitForMaterialDialog();
        ((SeekBar) sizeDialog.getCustomView().findViewById(R.id.seek_bar_range)).setProgress(6);
        sizeDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(16, reload(note).getFontSize());
    }

    @Test
    public void contextMenuTrashesWithUndoRestoresAndDeletesForever() throws Exception {
        // Only Kept is live. Gone starts in the trash with one attachment, so the main list shows
        // one row.
        Note kept = insertNote("Kept", 0, "");
        Note gone = insertNote("Gone", 1, "");
        attachTo(gone);
        MainActivity activity = startMain();
        waitForRows(activity, 1);

        contextMenu(activity, "Kept", R.string.menu_delete);
        // Delete on a live note moves it to the trash and offers undo. After the undo it is
        // trashed again, so that the trash then lists both notes.
        waitUntil("moved to trash", () -> reload(kept).getTrash() == 1);
        clickSnackbarAction(activity);
        waitUntil("undo", () -> reload(kept).getTrash() == 0);
        waitForRows(activity, 1);
        contextMenu(activity, "Kept", R.string.menu_delete);
        waitUntil("moved to trash again", () -> reload(kept).getTrash() == 1);

        showDrawerItem(activity, 606L);
        waitForRows(activity, 2);
        // Restore takes Kept out of the trash, which leaves Gone as the one row.
        contextMenu(activity, "Kept", R.string.restore);
        waitUntil("restored", () -> reload(kept).getTrash() == 0);

        waitForRows(activity, 1);
        contextMenu(activity, "Gone", R.string.menu_delete);
        // Delete on a trashed note asks first. Confirming must remove the note and its attachment
        // rows.
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("deleted forever", () -> reload(gone).getId() == -1);
        assertEquals(0, attachmentsOf(gone));
    }

    // --- trash ---

    @Test
    public void trashRestoresAllAndEmptiesWithTheAttachments() throws Exception {
        Note first = insertNote("First", 1, "");
        MainActivity activity = startMain();
        showDrawerItem(activity, 606L);
        waitForRows(activity, 1);

        // Restore all takes every note out of the trash, so the trash list becomes empty.
        clickMenu(activity, R.id.menu_restore_all);
        waitForRows(activity, 0);
        assertEquals(0, reload(first).getTrash());

        // the kept note has a reminder that emptying the trash leaves alone
        long later = System.currentTimeMillis() + 3600000;
        ContentValues alarm = new ContentValues();
        alarm.put("alarm", later);
        // The alarm time is written straight into the note row through the content provider,
        // selected by its _id.
        app().getContentResolver().update(NotesContentProvider.NOTES_URI, alarm, "_id = " + first.getId(), null);
        // A matching alarm is also scheduled with AlarmManager, so the end of the test can check
        // that emptying the trash left it in place.
        new AlarmReceiver().setAlarm(app(), later, first.getId());
        Note second = insertNote("Second", 1, "");
        attachTo(second);
        // Waits until the newly trashed Second is listed before emptying.
        waitForRows(activity, 1);
        clickMenu(activity, R.id.menu_empty_trash);
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Emptying is confirmed in a dialog and must remove both the note and its attachment.
        waitUntil("emptied", () -> reload(second).getId() == -1 && attachmentsOf(second) == 0);
        waitForRows(activity, 0);
        assertEquals(0, reload(first).getTrash());
        // The next scheduled alarm must still be the one set for First.
        assertEquals(later, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
    }

    // --- category screen ---

    @Test
    public void categoryScreenListsItsNotesEditsAndDeletes() throws Exception {
        Category home = new Category(-1, "Home", 0xff0000ff, 0, UUID.randomUUID().toString());
        // The stored id is also the drawer item id for this category, used below.
        home.setId(CategoryTableHelper.insertCategory(home));
        Note inside = insertNote("Inside", 0, home.getUuid());
        insertNote("Outside", 0, "");
        MainActivity activity = startMain();
        waitForRows(activity, 2);

        // The category screen lists only Inside, and the toolbar title is the category name.
        showDrawerItem(activity, home.getId());
        waitForRows(activity, 1);
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        rowTitled(activity, "Inside").performClick(); // a tap opens the note
        idle();
        // A tap on a row starts EditorActivity.
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickMenu(activity, R.id.menu_category_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCategoryActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the intent the main screen started. Its result is then handed
        // back through receiveResult, so the main screen sees the rename as it would on a device.
        AddCategoryActivity editor = Robolectric.buildActivity(AddCategoryActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_title_category)).setText("House");
        editor.findViewById(R.id.button_category_ok).performClick();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        // After the rename, the toolbar title follows the new name.
        assertEquals("House", activity.getSupportActionBar().getTitle().toString());

        clickMenu(activity, R.id.menu_category_delete);
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting the category removes its row, clears the category of its note to "", and both
        // notes are listed again.
        assertEquals(-1, CategoryTableHelper.getCategoryById(app(), home.getId()).getId());
        assertEquals("", reload(inside).getCategoryId());
        waitForRows(activity, 2);
    }

    @Test
    public void addedCategoryShowsItsHeaderOpensItsScreenThenBackAndNotesReturn() throws Exception {
        insertNote("Plain", 0, "");
        MainActivity activity = startMain();
        // Switching to drawer item 601 and back to 600 leaves the one note listed before the loop.
        showDrawerItem(activity, 601L);
        showDrawerItem(activity, 600L);
        waitForRows(activity, 1);

        // The first pass leaves the new category's screen with back, and the second through drawer
        // item 600. Both must bring back the one note.
        for (boolean back : new boolean[]{true, false}) {
            com.jalbevio.dnotes.utils.AppNavigator.openAddCategory(activity, -1);
            Intent add = shadowOf(activity).getNextStartedActivity();
            AddCategoryActivity adding = Robolectric.buildActivity(AddCategoryActivity.class, add).setup().get();
            // Positive widths show the color image and title were laid out, not hidden.
            assertTrue(adding.findViewById(R.id.image_category_color).getWidth() > 0);
            assertTrue(adding.findViewById(R.id.text_add_edit_category).getWidth() > 0);
            ((EditText) adding.findViewById(R.id.edit_title_category)).setText(back ? "Work" : "Home");
            adding.findViewById(R.id.button_category_ok).performClick();
            shadowOf(activity).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());
            // A new category has no notes, so its screen shows no rows, and the title is the
            // category name.
            waitForRows(activity, 0);
            assertEquals(back ? "Work" : "Home", activity.getSupportActionBar().getTitle().toString());

            if (back) {
                activity.onBackPressed();
                idle();
            } else {
                showDrawerItem(activity, 600L);
            }
            waitForRows(activity, 1);
        }
    }

    // --- about, feedback, rate ---

    @Test
    public void aboutItemsStartTheirIntents() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version name shown must match this exact string.
        assertEquals("2.1.19-beta", ((TextView) about.findViewById(R.id.app_version_name_text_view)).getText().toString());

        about.findViewById(R.id.layout_rate).performClick();
        // Rate opens the market page for the beta package.
        assertEquals(Uri.parse("market://details?id=com.jalbevio.bergnotes.beta"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.layout_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.layout_share_app).performClick();
        // Sharing the app goes through a chooser holding an ACTION_SEND intent.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // These three items start their ACTION_VIEW intents, which are read from the application's
        // shadow rather than the activity's.
        for (int id : new int[]{R.id.layout_survey, R.id.layout_linkedin, R.id.layout_github}) {
            about.findViewById(id).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        }
        // These items each show a dialog. It is dismissed so that the next check sees the new
        // dialog.
        for (int id : new int[]{R.id.layout_licenses, R.id.layout_change_log, R.id.layout_translator}) {
            about.findViewById(id).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void feedbackNeedsTextThenStartsAMailIntent() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextInputLayout input = feedback.findViewById(R.id.layout_text_input_feedback);

        // Sending with blank text shows the blank-field error on the input layout and starts
        // nothing.
        feedback.findViewById(R.id.button_send).performClick();
        assertEquals(feedback.getString(R.string.input_field_blank), input.getError().toString());
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ((RadioButton) ((ViewGroup) feedback.findViewById(R.id.radio_group_feedback)).getChildAt(0)).setChecked(true);
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("Crashes on start");
        feedback.findViewById(R.id.button_send).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("- Bug"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Crashes on start"));
    }

    @Test
    public void rateAppAsksOnlyAfterEnoughLaunches() throws Exception {
        PrefsHelper prefs = PrefsHelper.getInstance(app());
        // With the launch count at 17, the first start must not show the dialog titled with the
        // app name, and the second start must ask whether the user likes the app.
        prefs.putLong("pref_rate_launch_count", 17);
        startMain();
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof MaterialDialog && ((MaterialDialog) latest).getTitleView().getText().toString().equals(app().getString(R.string.app_name)));

        MainActivity activity = startMain();
        MaterialDialog ask = waitForMaterialDialog();
        assertEquals(activity.getString(R.string.md_do_you_like_the_app), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // Yes on the first question opens a second dialog. Its positive button opens the market
        // page and sets the don't-show-again preference.
        waitForMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Uri.parse("market://details?id=com.jalbevio.bergnotes.beta"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(prefs.getBoolean("pref_rate_dont_show_again", false));
    }
}
