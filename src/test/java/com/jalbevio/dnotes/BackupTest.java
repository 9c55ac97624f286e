/*
 * Robolectric tests that drive the backup screen end to end. Each test seeds notes, attachments or
 * preferences through the table helpers, opens BackupActivity, clicks its rows and fills in the
 * sheets it shows, then checks the files written, the notes that come back, the result codes and
 * the restart. Work runs on real background threads, so the tests block in waitFor, which keeps
 * idling the main looper until a condition holds. The backUp, pick and sheet helpers are chained
 * in that order: write a backup file, hand it to the screen as a chosen file, then answer the
 * confirmation sheet that appears.
 */
package com.jalbevio.dnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.drive.DriveStandInActivity;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.AlertSheet;
import com.jalbevio.dnotes.actions.BackupLocalSheet;
import com.jalbevio.dnotes.actions.PinSheet;
import com.jalbevio.dnotes.async.DataBackupTask;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.DatabaseHelper;
import com.jalbevio.dnotes.db.JsonHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.BackupConfig;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.NotesBackup;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Wraps every test: before() clears the statics the app keeps between tests, and after() waits
     * for leftover background tasks so they cannot write into the next test's database.
     */
    @Rule
    public final AppStatics appStatics = new AppStatics();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backup folder is under Environment.getExternalStorageDirectory(), so every test
        // starts with the write permission already granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    private static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about five seconds; each round first idles the main looper
        // so callbacks that background threads posted get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop so that a timeout fails with "timed out" instead of
        // letting the test go on.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void addNote(String content) {
        NoteTableHelper.insertNote(new Note.Builder().withDefaults().withContent(content).build());
    }

    /** The content of every note, with " (trash)" after those in the trash, sorted. */
    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        // Reads through the content provider, not the table helpers, so the test sees exactly the
        // rows the app would show; an is_trash of 1 adds the suffix.
        try (Cursor c = app.getContentResolver().query(NotesContentProvider.NOTES_URI, new String[]{"content", "is_trash"}, null, null, null)) {
            while (c.moveToNext()) {
                notes.add(c.getString(0) + (c.getInt(1) == 1 ? " (trash)" : ""));
            }
        }
        // Sorting makes the result independent of row order, e.g. "[current note (trash), old
        // note]" whichever row comes first.
        Collections.sort(notes);
        return notes;
    }

    /** The dialog of the sheet of that type the activity shows, or null. */
    private static Dialog shownSheet(BackupActivity activity, Class<? extends DialogFragment> type) {
        // Returns the first dialog of the type that is still showing, so a dismissed sheet left in
        // the fragment manager is skipped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = type.isInstance(fragment) ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private static Dialog sheet(BackupActivity activity, Class<? extends DialogFragment> type) {
        // waitFor gives no value back, so the dialog is looked up again once it is known to be
        // showing.
        waitFor(() -> shownSheet(activity, type) != null);
        return shownSheet(activity, type);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs what the click posted, such as showing a sheet, before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Backs the database up with the app's task, as the local backup sheet does. */
    private static File backUp(String name, boolean withSettings) {
        // Index 0 records that the callback ran and index 1 its success flag; an array because the
        // lambda can only capture effectively final locals.
        boolean[] done = new boolean[2];
        new DataBackupTask(new BackupConfig(BackupConfig.OperationType.BACKUP, name, withSettings, true),
                (success, extras) -> { done[0] = true; done[1] = success; }).execute();
        waitFor(() -> done[0]);
        assertTrue(done[1]);
        // The file the task is expected to have written, e.g. "<backup
        // dir>/mine/manual_backup.txt" for name "mine".
        return new File(new File(FileUtils.getBackupDirectory(), name), "manual_backup.txt");
    }

    /** Hands a chosen file back to the backup screen as the import list does, and resumes it. */
    private static void pick(ActivityController<BackupActivity> controller, File file) {
        // The click makes the screen start the import list; that started intent is then answered
        // with RESULT_OK and the file's full path under "key_backup_full_file_path".
        click(controller.get(), R.id.layout_restore_local);
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("key_backup_full_file_path", file.getAbsolutePath()));
        // Callers look for the confirmation sheet only after this pause and resume, which imitates
        // coming back from the import screen.
        controller.pause().resume();
    }

    private void emptyDatabase() {
        // Restore tests call this after backing up, so the data present afterwards can only have
        // come from the backup; the main list is checked to be empty right after.
        NoteTableHelper.deleteMultipleNotesForever(app, null);
        CategoryTableHelper.deleteAllCategories(app);
        AttachmentTableHelper.deleteMultipleAttachments((String) null, true);
    }

    private static void addAttachment(String uuid) throws Exception {
        // The file holds the text "jpeg", and its name is uuid plus ".jpg", the same form
        // FileUtils.createFile gives attachments.
        File picture = new File(FileUtils.getAttachmentsDirectory(), uuid + ".jpg");
        org.apache.commons.io.FileUtils.writeStringToFile(picture, "jpeg", "UTF-8");
        // A uuid such as "att-uuid" does not match the hex pattern in FileUtils.deleteStaleFiles,
        // so that cleanup would never remove this file.
        AttachmentTableHelper.insertAttachment(new Attachment(Uri.fromFile(picture), "image/jpeg", uuid, 1L));
    }

    @Test
    public void localBackupWritesNotesAttachmentsAndSettingsAndCanBeRepeated() throws Exception {
        addNote("first note");
        CategoryTableHelper.insertCategory(new Category(0, "Work", 1, 0, "cat-uuid"));
        addAttachment("att-uuid");
        // A setting with a value other than its default, so the copied preferences file can be
        // searched for it.
        PrefsHelper.getInstance(app).putInt("settings_note_text_size", 21);

        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        click(activity, R.id.layout_backup_local);
        Dialog sheet = sheet(activity, BackupLocalSheet.class);
        ((EditText) sheet.findViewById(R.id.edit_backup_name)).setText("mine");
        sheet.findViewById(R.id.text_positive_button_sheet).performClick();
        // The last-backup row turns visible only after the backup task has finished on screen,
        // which makes it the wait condition.
        waitFor(() -> activity.findViewById(R.id.layout_last_backup_date_local).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) activity.findViewById(R.id.text_last_backup_date_local)).getText().toString().startsWith("Last backup:  "));

        File dir = new File(FileUtils.getBackupDirectory(), "mine");
        // Parsed with the app's own Gson from JsonHelper, so the test reads the file the same way
        // a restore would.
        NotesBackup backup = new JsonHelper().getGson().fromJson(FileUtils.readFileContent(new File(dir, "manual_backup.txt")), NotesBackup.class);
        assertEquals("first note", backup.getNotes().get(0).getContent());
        assertEquals("Work", backup.getCategories().get(0).getTitle());
        assertEquals("att-uuid", backup.getAttachments().get(0).getUuid());
        assertEquals(1, backup.getJsonMeta().getVersion());
        // Attachments are copied into a subfolder named like the attachments folder itself, next
        // to manual_backup.txt.
        assertTrue(new File(dir, FileUtils.getAttachmentsDirectory().getName() + "/att-uuid.jpg").isFile());
        // Matches the entry SharedPreferences writes for an int in its XML file, showing that the
        // preferences file was copied as is.
        assertTrue(FileUtils.readFileContent(new File(dir, FileUtils.getSettingsFileName())).contains("\"settings_note_text_size\" value=\"21\""));

        // The sheet offers the last name again: a second backup under it replaces the first
        addNote("second note");
        click(activity, R.id.layout_backup_local);
        sheet = sheet(activity, BackupLocalSheet.class);
        // The sheet fills in the previous name "mine", so confirming it overwrites the same
        // folder.
        assertEquals("mine", ((EditText) sheet.findViewById(R.id.edit_backup_name)).getText().toString());
        sheet.findViewById(R.id.text_positive_button_sheet).performClick();
        // The file already exists from the first run, so this waits until its content has changed
        // to include the new note.
        waitFor(() -> FileUtils.readFileContent(new File(dir, "manual_backup.txt")).contains("second note"));
    }

    /** The note texts the main list shows. */
    private static List<String> mainList(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_main_notes);
        // Robolectric lays nothing out unaided; without this exact 1080 by 4000 measure and layout
        // the RecyclerView would have no child rows to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows that were laid out are counted, which is enough for the one or two notes
            // these tests use.
            notes.add(((TextView) list.getChildAt(i).findViewById(R.id.text_note_body_row)).getText().toString());
        }
        return notes;
    }

    private static int highlight(RecyclerView files, int row) {
        // The background must be a ColorDrawable or the cast throws; a color of 0 is read as an
        // unmarked row.
        return ((ColorDrawable) files.getChildAt(row).findViewById(R.id.layout_item_background).getBackground()).getColor();
    }

    @Test
    public void restoreFromTheImportListRefillsTheMainList() throws Exception {
        addNote("kept note");
        addAttachment("att-uuid");
        PrefsHelper.getInstance(app).putInt("settings_note_text_size", 21);
        File backupFile = backUp("mine", true);
        // A plain text file in Download, so the import list shows a second row next to the backup.
        File text = new File(Environment.getExternalStorageDirectory(), "Download/list.txt");
        org.apache.commons.io.FileUtils.writeStringToFile(text, "milk, eggs", "UTF-8");
        emptyDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirms the list starts empty, so the note seen at the end can only come from the
        // restore.
        assertEquals(0, mainList(main).size());

        AppNavigator.openBackup(main);
        Intent backupIntent = shadowOf(main).getNextStartedActivity();
        // The intent MainActivity started is kept, so the backup screen's result can later be
        // delivered to MainActivity with that same request.
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, backupIntent).setup();
        BackupActivity backup = controller.get();
        click(backup, R.id.layout_restore_local);
        Intent importIntent = shadowOf(backup).getNextStartedActivity();
        ActivityController<ImportDataFromFileActivity> importing = Robolectric.buildActivity(ImportDataFromFileActivity.class, importIntent).setup();
        ImportDataFromFileActivity importer = importing.get();
        RecyclerView files = importer.findViewById(R.id.import_recycler_view);
        // Two rows: the backup file, then list.txt.
        waitFor(() -> files.getChildCount() == 2);
        View row = files.getChildAt(0);
        assertEquals("manual_backup.txt", ((TextView) row.findViewById(R.id.text_item_filename)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_item_supported).getVisibility());
        // The settings icon shows because backUp was called with settings included.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_item_settings).getVisibility());
        // The size text must equal FileUtils.byteCountToDisplaySize of the backup file's length.
        assertEquals(FileUtils.byteCountToDisplaySize(backupFile.length()), ((TextView) row.findViewById(R.id.text_item_size)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.text_item_date)).getText().toString().isEmpty());
        assertEquals("list.txt", ((TextView) files.getChildAt(1).findViewById(R.id.text_item_filename)).getText().toString());
        files.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        importing.pause(); // drops the selection, so the row picked next is the only one marked
        files.getChildAt(0).performClick();
        // Row 0 must be marked and row 1 not, so the import button sends the backup file.
        waitFor(() -> highlight(files, 0) != 0 && highlight(files, 1) == 0);
        click(importer, R.id.import_button);

        // Delivers the import screen's own result code and intent to the backup screen, as the
        // system would on return.
        shadowOf(backup).receiveResult(importIntent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        controller.pause().resume();
        Dialog confirm = sheet(backup, AlertSheet.class);
        // One note and one attachment were backed up, so the counts both read 1.
        assertEquals("Notes: 1\nAttachments: 1", ((TextView) confirm.findViewById(R.id.text_alert_description)).getText().toString());
        ((CheckBox) confirm.findViewById(R.id.checkbox_alert)).setChecked(false);
        confirm.findViewById(R.id.text_positive_button_sheet).performClick();
        // The screen sets result code 1011 once the restore is done; the checks after it depend on
        // that.
        waitFor(() -> shadowOf(backup).getResultCode() == 1011);
        assertEquals("[att-uuid]", AttachmentTableHelper.getAttachmentUuids().toString());
        assertTrue(new File(FileUtils.getAttachmentsDirectory(), "att-uuid.jpg").exists());

        // Hands that code to MainActivity with the intent it sent, after which the list must show
        // the restored note.
        shadowOf(main).receiveResult(backupIntent, shadowOf(backup).getResultCode(), null);
        waitFor(() -> mainList(main).equals(Arrays.asList("kept note")));
    }

    /** Runs the Drive stand-in's screen that the last IntentSender opened and hands its result back. */
    private void runDriveScreen(BackupActivity backup, int requestCode, boolean pickFirstFile) {
        // The IntentSender started DriveStandInActivity through the application, so the intent is
        // read from the application's shadow.
        Activity drive = Robolectric.buildActivity(DriveStandInActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        if (pickFirstFile) {
            // The screen's content is a single ListView; clicking position 0 chooses the first
            // file listed.
            ListView files = (ListView) ((android.view.ViewGroup) drive.findViewById(android.R.id.content)).getChildAt(0);
            files.performItemClick(null, 0, 0);
        }
        // Calls onActivityResult directly with the request code the screen used when it opened
        // that activity.
        backup.onActivityResult(requestCode, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
    }

    @Test
    public void driveBackupAndRestoreAskForThePin() throws Exception {
        // The pin is stored as PasswordHasher's hash of "1234", the same text typed into the sheet
        // below.
        UserConfigTableHelper.setPincode(app, PasswordHasher.hash("1234"));
        addNote("drive note");
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        BackupActivity backup = controller.get();
        File drive = new File(app.getFilesDir(), "drive");

        click(backup, R.id.layout_backup_drive);
        Dialog pin = sheet(backup, PinSheet.class);
        // Nothing is written to the "drive" folder before the correct pin is entered.
        assertFalse(drive.exists());
        ((EditText) pin.findViewById(R.id.edit_pincode_input)).setText("1234");
        // Typing the pin and idling is enough; the file then holds the note without any button
        // being clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileUtils.readFileContent(drive.listFiles()[0]).contains("drive note"));
        runDriveScreen(backup, 1002, false);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.layout_last_backup_date_drive).getVisibility());

        emptyDatabase();
        click(backup, R.id.layout_restore_drive);
        pin = sheet(backup, PinSheet.class);
        // The restore does not start any activity until the pin is given.
        assertNull(shadowOf(app).peekNextStartedActivity());
        ((EditText) pin.findViewById(R.id.edit_pincode_input)).setText("1234");
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // a rotation while the picker is open
        // controller.get() is the new activity after recreate, so the result goes to the instance
        // that exists now.
        runDriveScreen(controller.get(), 1001, true);
        sheet(controller.get(), AlertSheet.class).findViewById(R.id.text_positive_button_sheet).performClick();
        waitFor(() -> notes().contains("drive note"));
    }

    @Test
    public void restoreWithSettingsRestartsTheApp() {
        PrefsHelper.getInstance(app).putInt("settings_note_text_size", 21);
        addNote("a note");
        File backupFile = backUp("with settings", true);
        // Changed after the backup, so a restore that brings back 21 is visible.
        PrefsHelper.getInstance(app).putInt("settings_note_text_size", 30);

        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        pick(controller, backupFile);
        Dialog confirm = sheet(controller.get(), AlertSheet.class);
        // The checkbox starts out checked when the chosen backup includes settings.
        assertTrue(((CheckBox) confirm.findViewById(R.id.checkbox_alert)).isChecked());
        confirm.findViewById(R.id.text_positive_button_sheet).performClick();
        waitFor(() -> shadowOf(controller.get()).getResultCode() == 1011);
        // The preferences file under shared_prefs holds the backed-up 21 again, not 30.
        assertTrue(FileUtils.readFileContent(FileUtils.getPreferencesBackupFile()).contains("\"settings_note_text_size\" value=\"21\""));
        // Moves the main looper's clock ahead 1250 ms so the restart posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // As AppRestarter.restart does, the launcher activity is started with CLEAR_TASK and the
        // process is killed; the shadow records the kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void oldFormatRestoreAsksWhatToDoWithCurrentNotes() throws Exception {
        addNote("current note");
        File old = new File(Environment.getExternalStorageDirectory(), "old.txt");
        // An old-format backup: a JSON array with a single note object, written at the storage
        // root with CRLF line breaks.
        org.apache.commons.io.FileUtils.writeStringToFile(old, "[\r\n{\"a\":3,\"b\":-1,\"c\":18,\"d\":\"Old title\",\"e\":\"old note\","
                + "\"f\":\"2016 01 02  10:00:00\",\"g\":\"2016 01 02  10:00:00\",\"k\":0}\r\n]", "UTF-8");

        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        pick(controller, old);
        // The old format makes the screen show this list dialog instead of the usual confirmation
        // sheet.
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        choice.setSelectedIndex(1);
        choice.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> notes().size() == 2);
        // Both notes remain, with the existing one in the trash.
        assertEquals("[current note (trash), old note]", notes().toString());
    }

    @Test
    public void databaseFileRestoreReplacesTheNotes() {
        File file = new File(Environment.getExternalStorageDirectory(), "DNotes.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The file gets the app's own schema through DatabaseHelper.onCreate, then one note row
        // and user version 16.
        new DatabaseHelper(app).onCreate(db);
        db.execSQL("INSERT INTO note (content, uuid) VALUES ('note from file', 'u1')");
        db.setVersion(16);
        // Closed so that everything is written to the file before the app opens it for restore.
        db.close();
        addNote("current note");

        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class).setup();
        pick(controller, file);
        sheet(controller.get(), AlertSheet.class).findViewById(R.id.text_positive_button_sheet).performClick();
        waitFor(() -> shadowOf(controller.get()).getResultCode() == 1011);
        // Only the note from the file remains; the note added before the restore is gone.
        assertEquals("[note from file]", notes().toString());
    }

    @Test
    public void exportSharesAllDataWithoutAttachments() throws Exception {
        addNote("exported note");
        addAttachment("att-uuid");
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        click(backup, R.id.layout_backup_export_data);

        // The started activity is a chooser; the share intent itself is in its EXTRA_INTENT.
        Intent share = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalbevio.bergnotes.beta.file.provider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // readText with close false leaves the provider stream open; the test only needs the text.
        NotesBackup exported = new JsonHelper().getGson().fromJson(FileUtils.readText(app.getContentResolver().openInputStream(uri), false), NotesBackup.class);
        assertEquals("exported note", exported.getNotes().get(0).getContent());
        // The export holds the note but an empty attachment list, though an attachment exists.
        assertEquals(0, exported.getAttachments().size());
    }
}
