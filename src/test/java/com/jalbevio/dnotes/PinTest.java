/*
 * Robolectric tests drive the PIN through the app's own screens: the settings switch that sets and
 * clears it, the PIN sheet that guards locked notes and the backup screen, and the stored form
 * that PasswordHasher checks. Each screen test seeds state with UserConfigTableHelper and
 * NoteTableHelper, builds the activity, then works the sheet through enter, which types into the
 * sheet tagged "ae" and may press its button. A pressed wrong PIN leaves the guarded action
 * undone. Typing the right PIN, even without a press, is enough for the tests to see the action go
 * ahead.
 */
package com.jalbevio.dnotes;

import static com.jalbevio.dnotes.Frames.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN: set and removed in settings, asked for where it guards, and the rules it is checked by. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    /**
     * Application context, used by the table helpers and for string resources; assigned before
     * each test.
     */
    private Context app;

    @Before
    public void freshPrefs() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingAPinStoresItHashed() {
        // The preference fragment comes from a freshly built SettingsActivity, with the switch
        // looked up by its key.
        PreferenceFragment screen = settingsScreen();
        CheckBoxPreference pinSwitch = (CheckBoxPreference) screen.findPreference("settings_pincode_switch");
        // Clicking the unchecked switch opens the PIN sheet. Idling the main looper lets the sheet
        // show before enter looks it up.
        pinSwitch.performClick(screen.getPreferenceScreen());
        idle();
        enter((BaseActivity) screen.getActivity(), "1234", true);

        // The stored value is the hash string, not "1234". It starts with the "1000:" field that
        // PasswordHasher.hash writes, and verify accepts the original PIN against it.
        String stored = UserConfigTableHelper.getPincode(app);
        assertTrue(stored, stored.startsWith("1000:"));
        assertTrue(PasswordHasher.verify("1234", stored));
        assertTrue(pinSwitch.isChecked());
        assertEquals(app.getString(R.string.settings_pincode_set), pinSwitch.getSummary());
    }

    @Test
    public void removingThePinNeedsItAndUnlocksEveryNote() {
        // Seeded as a hash, in the form settings stores, so the switch starts checked.
        UserConfigTableHelper.setPincode(app, PasswordHasher.hash("1234"));
        int locked = lockedNote("secret");
        PreferenceFragment screen = settingsScreen();
        CheckBoxPreference pinSwitch = (CheckBoxPreference) screen.findPreference("settings_pincode_switch");
        assertTrue(pinSwitch.isChecked());

        pinSwitch.performClick(screen.getPreferenceScreen());
        idle();
        // A wrong PIN must change nothing: the hash stays and the note's locked flag stays 1.
        enter((BaseActivity) screen.getActivity(), "4321", true);
        assertTrue(PasswordHasher.verify("1234", UserConfigTableHelper.getPincode(app)));
        assertEquals(1, NoteTableHelper.getNoteById(app, locked).getLocked());

        // The same sheet, now with the right PIN. The stored value becomes the empty string, the
        // note's locked flag drops to 0 and the switch unchecks.
        enter((BaseActivity) screen.getActivity(), "1234", true);
        assertEquals("", UserConfigTableHelper.getPincode(app));
        assertEquals(0, NoteTableHelper.getNoteById(app, locked).getLocked());
        assertFalse(pinSwitch.isChecked());
    }

    @Test
    public void aLockedNoteOpensOnlyWithThePinAndNoFingerprint() {
        UserConfigTableHelper.setPincode(app, PasswordHasher.hash("1234"));
        int locked = lockedNote("secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames(main);
        // A tap on the locked note's row asks for the PIN instead of opening the editor.
        row(main).performClick();
        frames(main);

        Dialog pin = sheet(main, "ae");
        // On this sheet the fingerprint image is INVISIBLE rather than GONE, so it still takes up
        // its space.
        assertEquals(View.INVISIBLE, pin.findViewById(R.id.image_fingerprint).getVisibility());
        // the sheet resizes for the keyboard
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, pin.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // A pressed wrong PIN starts no activity. Typing the right one then starts EditorActivity
        // with the note's content URI, whose last path segment is the note id.
        enter(main, "4321", true);
        assertNull(shadowOf(main).getNextStartedActivity());
        enter(main, "1234", false);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getParcelableExtra("vnd.android.cursor.item/note").toString().endsWith("/" + locked));
    }

    @Test
    public void unlockingANoteFromItsMenuNeedsThePin() {
        UserConfigTableHelper.setPincode(app, PasswordHasher.hash("1234"));
        int locked = lockedNote("secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames(main);
        // A long press on a locked note asks for the PIN before the menu tagged "NoteContextMenu"
        // appears. The menu shows only after the right PIN.
        row(main).performLongClick();
        frames(main);

        enter(main, "4321", true);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NoteContextMenu"));
        enter(main, "1234", false);
        frames(main);
        Dialog menu = sheet(main, "NoteContextMenu");
        // The menu item is found by its visible title, so the test follows the string resource
        // rather than the item order.
        itemTitled(menu, app.getString(R.string.menu_unlock)).performClick();
        idle();
        assertEquals(0, NoteTableHelper.getNoteById(app, locked).getLocked());
    }

    @Test
    public void backupExportAndDriveBackupStayShutOnAWrongPin() {
        UserConfigTableHelper.setPincode(app, PasswordHasher.hash("1234"));
        BackupActivity backup = backupScreen();

        // All three backup entries are guarded by the same sheet. For each, a wrong PIN is
        // pressed, the sheet is dismissed, and the next entry is tried.
        for (int item : new int[]{R.id.layout_backup_local, R.id.layout_backup_export_data, R.id.layout_backup_drive}) {
            backup.findViewById(item).performClick();
            idle();
            enter(backup, "4321", true);
            sheet(backup, "ae").dismiss();
            idle();
        }
        // None of the three went ahead: there is no sheet tagged "h", no started activity and no
        // "drive" file in the app's files directory.
        assertNull(backup.getSupportFragmentManager().findFragmentByTag("h"));
        assertNull(shadowOf(backup).getNextStartedActivity());
        assertFalse(new File(app.getFilesDir(), "drive").exists());

        // The right PIN on the local backup entry shows the sheet tagged "h".
        backup.findViewById(R.id.layout_backup_local).performClick();
        idle();
        enter(backup, "1234", false);
        assertTrue(sheet(backup, "h").isShowing());
    }

    @Test
    public void passwordHasherSaltsEachHashAndVerifiesOnlyTheRightPin() {
        String first = PasswordHasher.hash("1234");
        String second = PasswordHasher.hash("1234");

        // The hash has three colon-separated fields: the fixed "1000", 32 hex digits and 128 hex
        // digits. Two hashes of the same PIN differ, yet both verify "1234". A one-digit change or
        // an empty string fails.
        assertTrue(first.matches("1000:[0-9a-f]{32}:[0-9a-f]{128}"));
        assertNotEquals(first, second);
        assertTrue(PasswordHasher.verify("1234", first));
        assertTrue(PasswordHasher.verify("1234", second));
        assertFalse(PasswordHasher.verify("1235", first));
        assertFalse(PasswordHasher.verify("", first));
    }

    @Test
    public void aShortStoredPinFromOlderVersionsIsComparedAsPlainText() {
        // A stored value not in the hash form is compared as typed text, and as a whole. "2468", a
        // prefix of "24680", is refused, while "24680" itself opens the sheet "h".
        UserConfigTableHelper.setPincode(app, "24680");
        BackupActivity backup = backupScreen();
        backup.findViewById(R.id.layout_backup_local).performClick();
        idle();

        enter(backup, "2468", true);
        assertNull(backup.getSupportFragmentManager().findFragmentByTag("h"));
        enter(backup, "24680", false);
        assertTrue(sheet(backup, "h").isShowing());
    }

    // --- helpers ---

    private PreferenceFragment settingsScreen() {
        // The preference fragment lives in the framework FragmentManager, not the support one,
        // under the tag the activity gives it. Idling first lets the transaction that adds it run.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("intent_fragment_settings");
    }

    private static BackupActivity backupScreen() {
        // Granted before the activity is built, so any permission check it makes on start already
        // sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    private static int lockedNote(String content) {
        // insertNote returns the new row id. The tests use it to read the note back and to match
        // the editor intent's URI.
        Note note = new Note.Builder().withDefaults().withContent(content).build();
        note.setTitle(content);
        note.setLocked(1);
        return NoteTableHelper.insertNote(note);
    }

    /** Types pin into the open PIN sheet; with press, also taps its button (a wrong PIN shows the sheet again). */
    private static void enter(BaseActivity host, String pin, boolean press) {
        // The sheet must already be open; otherwise the fragment lookup gives null and this line
        // throws.
        Dialog sheet = sheet(host, "ae");
        ((EditText) sheet.findViewById(R.id.edit_pincode_input)).setText(pin);
        if (press) {
            sheet.findViewById(R.id.text_positive_action).performClick();
        }
        // idleFor moves the main looper clock 200 ms ahead. Tasks the sheet posts with a delay
        // therefore run before the caller's next assertion; idle alone would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Dialog sheet(BaseActivity host, String tag) {
        // getDialog returns the Dialog the fragment shows. A tag with no fragment fails the test
        // with a NullPointerException.
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static View row(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_main_notes);
        // An explicit measure and layout at exactly 1000 by 4000 px makes the RecyclerView bind
        // its rows now, so child 0 is the first note's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(0);
    }

    private static View itemTitled(Dialog sheet, String title) {
        // Scans the options grid of a bottom sheet for the child whose text_grid_item label equals
        // the title. When nothing matches it fails with that title rather than returning null.
        ViewGroup grid = sheet.findViewById(R.id.grid_bottom_sheet_options);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.text_grid_item)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static void idle() {
        // Runs only the main-looper tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
