/*
 * Robolectric tests that drive MainActivity through its drawer, toolbar menu, search view, sort
 * sheet and FAB sheet, then read the rows laid out in the notes RecyclerView and the intents the
 * activity starts. Each test seeds notes, categories and attachments through the table helpers
 * before start() builds the activity, so the first load sees that data. Every interaction helper
 * calls frames(a) after acting and before any view is read. The last section queries
 * NotesContentProvider directly to check the selection strings and sort order that the screen's
 * lists rest on.
 */
package com.jalbevio.dnotes;

import static com.jalbevio.dnotes.Frames.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.NoteSelections;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: start, drawer, search, sort and layout, open and create. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();

    /**
     * The Robolectric application, used for preferences, the content resolver and string lookups.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }


    // ---- data, through the app's table helpers ----

    private static int add(String title, String content, Consumer<Note> set) {
        // The uuid is built from the title, so add("Milk") gets "uuid-Milk", which attach("Milk")
        // links to; titles must be unique within a test. The caller's setter runs after these
        // defaults, so it can override any of them.
        Note n = new Note();
        n.setTitle(title);
        n.setContent(content);
        n.setUuid("uuid-" + title);
        set.accept(n);
        // The returned int is the note's row id; the editor test appends it to NOTES_URI to build
        // the expected note URI.
        return NoteTableHelper.insertNote(n);
    }

    private static int add(String title) {
        return add(title, "", n -> { });
    }

    private static Category category(String title, int hidden) {
        // The insert result replaces the -1 id, and tests pass getId() as the drawer entry id for
        // this category; the uuid "cat-"+title is what notes store as their category.
        Category c = new Category(-1, title, 0xFF00FF00, hidden, "cat-" + title);
        c.setId(CategoryTableHelper.insertCategory(c));
        return c;
    }

    /**
     * Links by the same "uuid-"+title rule as add(), so the note must come from add() with that
     * exact title.
     */
    private static void attach(String noteTitle) {
        Attachment at = new Attachment(Uri.parse("file:///nowhere/a.jpg"), "image/jpeg", "att-" + noteTitle, 1L);
        at.setNoteUuid("uuid-" + noteTitle);
        at.setName("a.jpg");
        AttachmentTableHelper.insertAttachment(at);
    }

    private static PrefsHelper prefs() {
        return PrefsHelper.getInstance(app());
    }

    // ---- the screen ----

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume. Each call builds a fresh
        // instance, so only the database and preferences carry over between starts in one test.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        frames(a);
        return a;
    }

    /**
     * Measuring and laying out at 1000x20000 makes the RecyclerView bind a child view for each row
     * these tests create. It runs on every call, so the children reflect the adapter's latest
     * data.
     */
    private static RecyclerView list(MainActivity a) {
        RecyclerView rv = a.findViewById(R.id.recycler_view_main_notes);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        return rv;
    }

    /** The titles on the rows of the visible list, in screen order. */
    private static List<String> titles(MainActivity a) {
        // Reads only attached children, so it depends on list() having laid out every row.
        RecyclerView rv = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.text_note_title_row)).getText().toString());
        }
        return out;
    }

    /**
     * Sorts in place and returns the same list; used where screen order is not under test.
     */
    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }

    /**
     * Returns the first laid-out row with that exact title; the AssertionError fails the test and
     * names the missing row.
     */
    private static View row(MainActivity a, String title) {
        RecyclerView rv = list(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            if (title.equals(((TextView) r.findViewById(R.id.text_note_title_row)).getText().toString())) {
                return r;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View drawerItem(MainActivity a, long id) {
        // Scrolling and running frames makes the drawer bind the entry, because
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        RecyclerView rv = a.drawer.getRecyclerView();
        int pos = a.drawer.getPosition(a.drawer.getDrawerItem(id));
        rv.scrollToPosition(pos);
        frames(a);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Taps the toolbar's drawer button (leaving a search first by its back arrow). */
    private static void openDrawer(MainActivity a) {
        // While search is expanded, the navigation button is the back arrow, so the search is
        // collapsed first to bring back the drawer toggle.
        if (a.getToolbar().hasExpandedActionView()) {
            a.getToolbar().collapseActionView();
        }
        // Clicks every visible ImageButton in the toolbar; the assertion below confirms that one
        // of them opened the drawer.
        for (int i = 0; i < a.getToolbar().getChildCount(); i++) {
            View button = a.getToolbar().getChildAt(i);
            if (button instanceof ImageButton && button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        frames(a);
        assertTrue(a.drawer.isDrawerOpen());
    }

    /** Opens the drawer and taps an entry; the drawer closes. */
    private static void pick(MainActivity a, long id) {
        // Goes through the toolbar button each time, so this also checks that the drawer is
        // reachable from the current state.
        openDrawer(a);
        drawerItem(a, id).performClick();
        frames(a);
    }

    private static String badge(MainActivity a, long id) {
        // Reads the badge text shown on the bound drawer entry, which is the note count checked by
        // the drawer test.
        return ((TextView) drawerItem(a, id).findViewById(R.id.material_drawer_badge)).getText().toString();
    }

    private static void menu(MainActivity a, int item) {
        // Fires the menu item's action as if the user had selected it, with no flags.
        a.getToolbar().getMenu().performIdentifierAction(item, 0);
        frames(a);
    }

    private static void search(MainActivity a, String text) {
        android.view.MenuItem item = a.getToolbar().getMenu().findItem(R.id.menu_search);
        // The search view only exists once the item is expanded; submit is false, so the filter
        // must come from query-text changes.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        frames(a);
    }

    /** Opens the sort sheet, checks the given buttons, sets the favourites switch and taps OK (or Cancel). */
    private static void sort(MainActivity a, boolean favouritesOnTop, boolean ok, int... buttons) {
        // Buttons are clicked in the given order, then the switch is set, then OK or Cancel. For
        // example, sort(a, true, true) clicks no buttons, so it keeps the previous field and
        // direction and only puts favourites on top.
        menu(a, R.id.menu_sort);
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int b : buttons) {
            sheet.findViewById(b).performClick();
        }
        ((Switch) sheet.findViewById(R.id.switch_show_favorite_notes_on_top)).setChecked(favouritesOnTop);
        sheet.findViewById(ok ? R.id.text_positive_button_sheet : R.id.text_negative_button_sheet).performClick();
        frames(a);
    }

    private static String startedClass(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so repeated calls see later
        // starts; it returns null when nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    // ---- 1. start ----

    @Test
    public void startShowsTheNotesAndRunsTheStartupWork() {
        // Milk has one attachment; Eggs has an alarm 86,400,000 ms (one day) ahead.
        add("Milk");
        attach("Milk");
        add("Eggs", "", n -> n.setAlarm(System.currentTimeMillis() + 86_400_000L));
        // the last alarm refresh was 4 hours ago, so this start re-arms the reminders
        prefs().putLong("last_note_refresh_time", System.currentTimeMillis() - 4 * 3_600_000L);

        // The alarm refresh was recorded four hours ago, so this start is expected to re-arm the
        // reminders.
        MainActivity a = start();

        assertEquals(Arrays.asList("Eggs", "Milk"), sorted(titles(a)));
        assertEquals(View.GONE, a.findViewById(R.id.text_empty).getVisibility());
        assertEquals(View.VISIBLE, row(a, "Milk").findViewById(R.id.image_thumbnail_1).getVisibility());
        assertEquals(View.GONE, row(a, "Eggs").findViewById(R.id.image_thumbnail_1).getVisibility());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Passes only if the start scheduled an alarm, which Eggs's future reminder supplies.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The start stores the version code under last_version_code, expected here as 26.
        assertEquals(26, prefs().getInt("last_version_code", 0));
    }

    @Test
    public void rowOfANoteLockedOnceItsAttachmentsAreGoneLosesTheMoreIcon() {
        // Four attachments are enough for the row to show the more-attachments icon.
        add("Album");
        for (int i = 0; i < 4; i++) {
            Attachment at = new Attachment(Uri.parse("file:///nowhere/a.jpg"), "image/jpeg", "album-" + i, 1L);
            at.setNoteUuid("uuid-Album");
            AttachmentTableHelper.insertAttachment(at);
        }
        MainActivity a = start();
        assertEquals(View.VISIBLE, row(a, "Album").findViewById(R.id.image_note_row_more_attachments).getVisibility());

        // Changes go through the provider while the activity stays open, so the assertion below
        // expects the visible row to update without a restart.
        app().getContentResolver().delete(NotesContentProvider.ATTACHMENTS_URI, "note_uuid = ?", new String[]{"uuid-Album"});
        ContentValues locked = new ContentValues();
        locked.put("is_locked", 1);
        app().getContentResolver().update(NotesContentProvider.NOTES_URI, locked, "title = ?", new String[]{"Album"});
        frames(a);
        assertEquals(View.GONE, row(a, "Album").findViewById(R.id.image_note_row_more_attachments).getVisibility());
    }

    @Test
    public void startWithNoNotesShowsTheIntroOnceThenTheEmptyView() {
        // On an empty database the first start adds a PromptView as the decor view's top child and
        // keeps the empty text hidden.
        MainActivity first = start();
        // the first time, an intro prompt pointing at the FAB stands in for the empty view
        ViewGroup decor = (ViewGroup) first.getWindow().getDecorView();
        assertEquals("PromptView", decor.getChildAt(decor.getChildCount() - 1).getClass().getSimpleName());
        assertEquals(View.GONE, first.findViewById(R.id.text_empty).getVisibility());

        // A second activity in the same test shows the empty text and image instead, so the intro
        // is not repeated.
        MainActivity again = start();

        TextView empty = again.findViewById(R.id.text_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app().getString(R.string.empty_main_notes), empty.getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.image_empty).getVisibility());
    }

    // ---- 2. drawer ----

    @Test
    public void drawerEntriesFilterTheListAndCountTheirNotes() {
        // Its id is used below as a drawer entry id, next to the fixed ids 600–606.
        Category work = category("Work", 0);
        add("Plain");
        add("Fav", "", n -> n.setFavourite(1));
        add("Att");
        attach("Att");
        add("Rem", "", n -> n.setAlarm(System.currentTimeMillis() + 86_400_000L));
        add("Lock", "", n -> n.setLocked(1));
        add("Arch", "", n -> n.setArchive(1));
        add("Bin", "", n -> n.setTrash(1));
        add("Job", "", n -> n.setCategoryId(work.getUuid()));
        MainActivity a = start();

        // Each row is {drawer id, expected badge, sorted titles}. Entry 600 counts 6 notes,
        // leaving out Arch and Bin. The last row returns to 600 to check that the first filter
        // comes back after the others.
        String[][] expected = {
                {"600", "6", "Att,Fav,Job,Lock,Plain,Rem"}, {"601", "1", "Fav"}, {"602", "1", "Att"},
                {"603", "1", "Rem"}, {"604", "1", "Lock"}, {"605", "1", "Arch"}, {"606", "1", "Bin"},
                {String.valueOf(work.getId()), "1", "Job"}, {"600", "6", "Att,Fav,Job,Lock,Plain,Rem"}};
        for (String[] e : expected) {
            long id = Long.parseLong(e[0]);
            pick(a, id);
            // The id is passed as the message, so a failure names the drawer entry.
            assertEquals(e[0], e[2], String.join(",", sorted(titles(a))));
            assertEquals(e[0], e[1], badge(a, id));
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity a = start();
        // Each id must start its activity; startedClass consumes the intent, so each check sees
        // only the latest start.
        Object[][] expected = {{608L, AddCategoryActivity.class}, {609L, BackupActivity.class},
                {610L, FeedbackActivity.class}, {611L, SettingsActivity.class}, {612L, AboutActivity.class}};
        for (Object[] e : expected) {
            pick(a, (Long) e[0]);
            assertEquals(((Class<?>) e[1]).getName(), startedClass(a));
        }

        // the header image: settings, at the drawer image setting
        openDrawer(a);
        // The header image opens Settings with an action naming the drawer-image setting.
        a.drawer.getHeader().findViewById(R.id.image_select_new_image_header).performClick();
        frames(a);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("action_select_navigation_drawer_image", settings.getAction());
    }

    // ---- 3. search ----

    @Test
    public void searchFiltersTheMainCategoryAndTrashListsLockedNotesByTitleOnly() {
        // Each note probes one rule: Shopping matches by content; Diary is locked with "milk" only
        // in its content; Milk diary is locked with "milk" in its title; the Work and Old notes
        // test category and trash scope.
        Category work = category("Work", 0);
        add("Milk list");
        add("Shopping", "buy milk", n -> { });
        add("Diary", "milk", n -> n.setLocked(1));
        add("Milk diary", "", n -> n.setLocked(1));
        add("Eggs");
        add("Work milk", "", n -> n.setCategoryId(work.getUuid()));
        add("Work diary", "milk", n -> { n.setCategoryId(work.getUuid()); n.setLocked(1); });
        add("Old milk", "", n -> n.setTrash(1));
        add("Old diary", "milk", n -> { n.setTrash(1); n.setLocked(1); });
        MainActivity a = start();

        search(a, "milk");
        // The match ignores case ("Milk list" matches "milk") and leaves out Diary, Work diary and
        // both trashed notes, while Work milk appears because its category is not hidden.
        assertEquals(Arrays.asList("Milk diary", "Milk list", "Shopping", "Work milk"), sorted(titles(a)));

        // Picking a drawer entry collapses the search first (see openDrawer), so search is run
        // again inside each list.
        pick(a, work.getId());
        search(a, "milk");
        assertEquals(Collections.singletonList("Work milk"), titles(a));

        pick(a, 606L);
        search(a, "milk");
        // In the trash, Old diary is locked with "milk" only in its content, so only Old milk
        // matches.
        assertEquals(Collections.singletonList("Old milk"), titles(a));
    }

    // ---- 4. sort and layout ----

    @Test
    public void sortSheetReordersTheList() {
        // B is the only favourite, which makes the favourites-on-top switch visible in the order.
        add("B", "", n -> n.setFavourite(1));
        add("A");
        add("C");
        MainActivity a = start();

        sort(a, false, true, R.id.button_title_sort, R.id.button_ascending_sort_order);
        // Title ascending gives A, B, C.
        assertEquals(Arrays.asList("A", "B", "C"), titles(a));

        sort(a, true, true);
        // No buttons, so title ascending is kept and favourite B moves first: B, A, C.
        assertEquals(Arrays.asList("B", "A", "C"), titles(a));

        sort(a, true, true, R.id.button_descending_sort_order);
        // Descending reverses the non-favourites to C, A, while B stays on top.
        assertEquals(Arrays.asList("B", "C", "A"), titles(a));
    }

    @Test
    public void columnItemsSwitchBetweenListAndGrid() {
        add("A");
        MainActivity a = start();

        menu(a, R.id.menu_multi_column_view);
        // Multi-column switches to a staggered grid and makes the single-column item visible.
        assertTrue(list(a).getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertTrue(a.getToolbar().getMenu().findItem(R.id.menu_single_column_view).isVisible());

        menu(a, R.id.menu_single_column_view);
        // Compares the exact class, which also rules out subclasses of LinearLayoutManager such as
        // GridLayoutManager.
        assertEquals(android.support.v7.widget.LinearLayoutManager.class, list(a).getLayoutManager().getClass());
        assertTrue(a.getToolbar().getMenu().findItem(R.id.menu_multi_column_view).isVisible());
    }

    // ---- 5. open and create ----

    @Test
    public void tappingANoteOpensTheEditorLockedOnesAfterThePin() {
        // Both ids are kept to check the note URI sent to the editor; the pin is set before start.
        int open = add("Open");
        int locked = add("Locked", "", n -> n.setLocked(1));
        UserConfigTableHelper.setPincode(app(), "1234");
        MainActivity a = start();
        

        row(a, "Open").performClick();
        frames(a);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives NOTES_URI + "/" + id under the note item MIME-type key.
        assertEquals(NotesContentProvider.NOTES_URI + "/" + open, editor.getParcelableExtra("vnd.android.cursor.item/note").toString());

        row(a, "Locked").performClick();
        frames(a);
        // A locked note starts nothing until the pin dialog is answered.
        assertNull(shadowOf(a).getNextStartedActivity());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_pincode_input)).setText("1234");
        frames(a);
        editor = shadowOf(a).getNextStartedActivity();
        assertEquals(NotesContentProvider.NOTES_URI + "/" + locked, editor.getParcelableExtra("vnd.android.cursor.item/note").toString());
    }

    @Test
    public void fabSheetStartsEachKindOfNoteOrAddsACategory() {
        MainActivity a = start();
        View fab = a.findViewById(R.id.fab_fragment_list);
        assertEquals(View.VISIBLE, fab.getVisibility());

        // sheet item title -> the editor's action, and whether the note is a checklist
        Object[][] expected = {{R.string.text_note, null, 0}, {R.string.checklist_note, null, 1},
                {R.string.nav_reminder, "action_create_reminder", 0}, {R.string.menu_camera, "action_create_photo", 0},
                {R.string.menu_voice_recording, "action_create_voice_rec", 0}};
        for (Object[] e : expected) {
            tapSheetItem(a, fab, (Integer) e[0]);
            Intent editor = shadowOf(a).getNextStartedActivity();
            assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(e[1], editor.getAction());
            // The new note arrives as a parcel, and its checklist flag tells the two plain kinds
            // apart.
            Note note = editor.getParcelableExtra("key_dnote_parcel");
            assertEquals(e[2], note.getChecklist());
        }
        tapSheetItem(a, fab, R.string.app_shortcut_category);
        assertEquals(AddCategoryActivity.class.getName(), startedClass(a));
    }

    /**
     * Opens the FAB sheet each time and finds the item by its displayed text matching the string
     * resource, failing with that text if no item matches.
     */
    private static void tapSheetItem(MainActivity a, View fab, int title) {
        fab.performClick();
        frames(a);
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_bottom_sheet_options);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (app().getString(title).equals(((TextView) item.findViewById(R.id.text_grid_item)).getText().toString())) {
                item.performClick();
                frames(a);
                return;
            }
        }
        throw new AssertionError("no sheet item " + app().getString(title));
    }

    // ---- the rules these rest on ----

    private static List<String> matching(String selection) {
        // Passes the selection raw, with no arguments and no sort order, then sorts the titles so
        // only membership is compared.
        List<String> out = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(NotesContentProvider.NOTES_URI, new String[]{"title"}, selection, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return sorted(out);
    }

    @Test
    public void noteSelectionsPickTheirNotesAndSkipHiddenCategories() {
        // Hidden is created with the hidden flag 1. Each note probes one selection: ArchFav and
        // Bin are favourites but archived or trashed, and Secret is a favourite in the hidden
        // category.
        Category hidden = category("Hidden", 1);
        add("Plain");
        add("Fav", "", n -> n.setFavourite(1));
        add("ArchFav", "", n -> { n.setArchive(1); n.setFavourite(1); });
        add("Lock", "", n -> n.setLocked(1));
        add("Alarm", "", n -> n.setAlarm(5L));
        add("Fired", "", n -> n.setReminderFired(1));
        add("Bin", "", n -> { n.setTrash(1); n.setFavourite(1); });
        add("Secret", "", n -> { n.setCategoryId(hidden.getUuid()); n.setFavourite(1); });
        add("Att");
        attach("Att");

        NoteSelections s = new NoteSelections();

        // Active notes leave out archived, trashed and hidden-category notes, but include locked
        // notes and notes with reminders.
        assertEquals(Arrays.asList("Alarm", "Att", "Fav", "Fired", "Lock", "Plain"), matching(s.activeNotes()));
        // Only Fav, because ArchFav, Bin and Secret are each ruled out by archive, trash or a
        // hidden category.
        assertEquals(Collections.singletonList("Fav"), matching(s.favouriteNotes()));
        assertEquals(Collections.singletonList("ArchFav"), matching(s.archivedNotes()));
        assertEquals(Collections.singletonList("Lock"), matching(s.lockedNotes()));
        // A note counts as a reminder either through an alarm time (Alarm, 5) or through the fired
        // flag (Fired).
        assertEquals(Arrays.asList("Alarm", "Fired"), matching(s.reminderNotes()));
        assertEquals(Collections.singletonList("Att"), matching(s.attachmentNotes()));
        // a hidden category still lists its own notes
        assertEquals(Collections.singletonList("Secret"), matching(s.categoryNotes(hidden.getQuotedUuid())));
    }

    @Test
    public void attachmentSelectionMatchesNothingWhenNoNoteHasAttachments() {
        // No attachment rows exist at all, and the selection must still match no notes rather than
        // every note.
        add("Plain");
        assertEquals(Collections.emptyList(), matching(new NoteSelections().attachmentNotes()));
    }

    private static List<String> providerOrder() {
        // The provider method is called before the query. The test then expects the saved sort
        // choice to decide the order, even though "_id" is passed as the sort.
        app().getContentResolver().call(NotesContentProvider.NOTES_URI, "updateSharedPreferences", null, null);
        List<String> out = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(NotesContentProvider.NOTES_URI, new String[]{"title"}, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    @Test
    public void eachSortButtonOrdersTheProviderByItsColumn() {
        // every column orders the three notes differently (ascending order given per field)
        add("n1", "", n -> { n.setLastModifiedDate("2020-01-03"); n.setCreatedDate("2019-01-02"); n.setAlarm(100); n.setColor(2); n.setCategoryId("c3"); });
        // Each column orders the three notes differently. For example, edited dates 01-03, 01-01
        // and 01-02 give n2, n3, n1 in ascending order.
        add("n2", "", n -> { n.setLastModifiedDate("2020-01-01"); n.setCreatedDate("2019-01-03"); n.setAlarm(300); n.setColor(1); n.setCategoryId("c2"); });
        add("n3", "", n -> { n.setLastModifiedDate("2020-01-02"); n.setCreatedDate("2019-01-01"); n.setAlarm(200); n.setColor(3); n.setCategoryId("c1"); });
        MainActivity a = start();

        // Traced from the data: created gives n3, n1, n2; reminder 100, 200, 300 gives n1, n3, n2;
        // colour 1, 2, 3 gives n2, n1, n3; category c1, c2, c3 gives n3, n2, n1.
        Object[][] expected = {{R.id.button_title_sort, "n1,n2,n3"}, {R.id.button_edited_date_sort, "n2,n3,n1"},
                {R.id.button_created_date_sort, "n3,n1,n2"}, {R.id.button_reminder_sort, "n1,n3,n2"},
                {R.id.button_color_sort, "n2,n1,n3"}, {R.id.button_categories_sort, "n3,n2,n1"}};
        for (Object[] e : expected) {
            sort(a, false, true, (Integer) e[0], R.id.button_ascending_sort_order);
            assertEquals(e[1], String.join(",", titles(a)));
        }
        // a cancelled sheet changes nothing
        sort(a, true, false, R.id.button_title_sort, R.id.button_descending_sort_order);
        // n3, n2, n1 is the category-ascending order from the last confirmed sheet, not the
        // title-descending order the cancelled sheet selected.
        assertEquals("n3,n2,n1", String.join(",", providerOrder()));
    }
}
