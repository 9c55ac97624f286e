/*
 * Drives the main notes list, which shows one of six filtered views (main, favourites,
 * attachments, reminders, archived, locked) through a single loader with id 0. selectDrawerFilter
 * sets the current screen and restarts the loader. onCreateLoader builds a content-provider
 * selection from that screen or from the filter code and search text in the bundle. onLoadFinished
 * hands the cursor to the adapter and calls updateEmptyView, which picks per-screen empty art or a
 * one-time intro prompt. The numeric codes 600 to 605 and 615 are shared by getCurrentScreenId,
 * selectDrawerFilter and onCreateLoader, so they must stay in step.
 */
package com.jalbevio.dnotes.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoteSelections;
import com.jalbevio.dnotes.utils.callbacks.DialogHelper;

/**
 * List fragment whose screen field decides the query, the toolbar title, sort visibility and the
 * flags given to new notes.
 */
@SuppressWarnings("WeakerAccess")
public class MainRecyclerFragment extends FabListFragment {

    private static final String TAG = MainRecyclerFragment.class.getSimpleName();

    /**
     * The six views the list can show; each maps to a NoteSelections clause and to a code from 600
     * to 605 in getCurrentScreenId.
     */
    private enum ScreenType {NORMAL_SCREEN, FAVORITE_SCREEN, ATTACHMENT_SCREEN, REMINDER_SCREEN, ARCHIVED_SCREEN, LOCKED_SCREEN}

    /**
     * Current view. It is read by onCreateLoader only when the loader gets null args, and it is
     * changed only by selectDrawerFilter.
     */
    private ScreenType screen = ScreenType.NORMAL_SCREEN;

    /**
     * Builds the SQL clause for each screen. It is null until initNoteSelections runs, so it must
     * be set before the loader is first created.
     */
    private NoteSelections noteSelections;

    /**
     * Static, so it is shared by every instance in the process. Once true, the intro prompt is
     * never offered again and empty lists show the screen art instead.
     */
    private static boolean hasShownNotes;

    /**
     * Shows or hides the empty-list art from noteCount. When noteCount is 0, it asks
     * showIntroIfEmpty first, which may show the intro instead.
     */
    private void updateEmptyView() {
        Logger.debug(TAG, "controlBackgroundOfEmptyNotes()");

        // Short-circuit: the intro check runs only when the list is empty. On a first load with no
        // non-trash notes, the intro dialog opens and both views are hidden. The flag is then
        // true, so the next empty load shows the screen art.
        if (noteCount != 0 || showIntroIfEmpty()) {
            hasShownNotes = true;
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
        } else {

            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);

            switch (screen) {

                case ATTACHMENT_SCREEN:
                    emptyImage.setImageResource(R.drawable.bg_empty_mountain_birds);
                    emptyText.setText(R.string.empty_no_attachments);
                    break;
                case REMINDER_SCREEN:
                    emptyImage.setImageResource(R.drawable.bg_empty_ice_berg_birds);
                    emptyText.setText(R.string.empty_no_reminders);
                    break;
                case FAVORITE_SCREEN:
                    emptyImage.setImageResource(R.drawable.bg_empty_windmill);
                    emptyText.setText(getString(R.string.empty_favorite_notes));
                    break;
                case ARCHIVED_SCREEN:
                    emptyImage.setImageResource(R.drawable.bg_empty_ice_berg_birds);
                    emptyText.setText(R.string.empty_archived_notes);
                    break;
                case LOCKED_SCREEN:
                    emptyImage.setImageResource(R.drawable.bg_empty_mountain_birds);
                    emptyText.setText(getString(R.string.empty_locked_notes));
                    break;
                default:
                    emptyImage.setImageResource(R.drawable.bg_empty_boat_mountain);
                    emptyText.setText(getString(R.string.empty_main_notes));
            }
        }
    }

    /**
     * Returns true only when it has opened the intro dialog. That happens when nothing has been
     * shown yet in this process and the whole table holds zero rows with is_trash = 0. An empty
     * favourites screen while other notes exist returns false, and the flag stays false.
     */
    private boolean showIntroIfEmpty() {
        boolean emptyNotes = false;
        if (!hasShownNotes) {
            int count = NoteTableHelper.countNotes(activity, "is_trash = 0");
            if (count == 0) {
                DialogHelper.showConfirm(activity, fab, getString(R.string.intro_new_note_title), getString(R.string.intro_new_note_subtitle),
                        () -> onNoteAction(new Note()));
                emptyNotes = true;
            }
        }

        return emptyNotes;
    }

    public void initNoteSelections() {
        noteSelections = new NoteSelections();
    }

    @Override
    protected NoteListFragment getNoteListFragment() {
        return this;
    }

    @Override
    protected String getFragmentTag() {
        return "intent_fragment_main_list";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragment(R.layout.fragment_note_recycler, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        initNoteSelections();
        setupFab();
        setupItemClickListeners();
        attachSwipeHelper();
        getLoaderManager().initLoader(0, null, this);
    }

    private void setupItemClickListeners() {
        // Both listeners record the tapped row's adapter item id in swipedNoteId, truncated to
        // int. openNoteWithPinCheck, showContextMenu and getSwipedNote read that shared field.
        ItemClickSupport ics = ItemClickSupport.getOrCreate(recycler);
        ics.setOnItemClickListener((recyclerView, position, v) -> {
            hideFab();
            swipedNoteId = (int) recyclerView.getChildItemId(v);
            // An expanded search is collapsed before the note opens. Collapsing runs the collapse
            // listener, which clears the query and reloads the unfiltered screen.
            if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
            openNoteWithPinCheck();

        }).setOnItemLongClickListener((recyclerView, position, v) -> {
            swipedNoteId = (int) recyclerView.getChildItemId(v);
            showContextMenu();
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.debug(TAG, "onCreateLoader()");

        String selection = "";
        String[] selectionArgs = null;

        if (args != null) {
            try {

                if (args.containsKey("key_note_search_filter")) {

                    // 615 marks a text search request
                    if (args.getInt("key_note_search_filter") == 615) {

                        switch (screen) {
                            case FAVORITE_SCREEN:
                                Logger.info(TAG, "Searching for favorite notes");
                                selection = noteSelections.favouriteNotes() +
                                        " AND ((is_locked = 0 AND content like ?) OR (is_locked = 0 AND title LIKE ?) OR (is_locked = 1 AND title LIKE ?))";
                                break;
                            case ARCHIVED_SCREEN:
                                Logger.info(TAG, "Searching for archived notes");
                                selection = noteSelections.archivedNotes() +
                                        " AND ((is_locked = 0 AND content like ?) OR (is_locked = 0 AND title LIKE ?) OR (is_locked = 1 AND title LIKE ?))";
                                break;
                            case ATTACHMENT_SCREEN:
                                Logger.info(TAG, "Searching for attachment notes");
                                selection = noteSelections.attachmentNotes() +
                                        " AND ((is_locked = 0 AND content like ?) OR (is_locked = 0 AND title LIKE ?) OR (is_locked = 1 AND title LIKE ?))";
                                break;
                            case REMINDER_SCREEN:
                                Logger.info(TAG, "Searching for reminder notes");
                                selection = noteSelections.reminderNotes() +
                                        " AND ((is_locked = 0 AND content like ?) OR (is_locked = 0 AND title LIKE ?) OR (is_locked = 1 AND title LIKE ?))";
                                break;
                            case LOCKED_SCREEN:
                                Logger.info(TAG, "Searching for reminder notes");
                                // The locked screen holds only locked notes, so it needs a single
                                // title placeholder and one argument instead of three.
                                selection = "(" + noteSelections.lockedNotes() + " AND title LIKE ?)";
                                break;
                            default:
                                Logger.info(TAG, "Searching for main notes");
                                selection = noteSelections.activeNotes() +
                                        " AND ((is_locked = 0 AND content like ?) OR (is_locked = 0 AND title LIKE ?) OR (is_locked = 1 AND title LIKE ?))";
                        }

                        if (args.containsKey("key_note_search_arguments")) {

                            // Each placeholder gets the raw text wrapped in % wildcards. For
                            // example, typing "milk" yields {"%milk%", "%milk%", "%milk%"}, or
                            // just {"%milk%"} on the locked screen. An empty query gives "%%",
                            // which matches every value.
                            if (screen == ScreenType.LOCKED_SCREEN)
                                selectionArgs = new String[]{'%' + args.getString("key_note_search_arguments") + '%'};
                            else
                                selectionArgs = new String[]{'%' + args.getString("key_note_search_arguments") + '%',
                                        '%' + args.getString("key_note_search_arguments") + '%',
                                        '%' + args.getString("key_note_search_arguments") + '%'};
                        } else {
                            Logger.warning(TAG, "Bundle does not contain an item with key: key_note_search_arguments");
                        }

                    } else if (args.getInt("key_note_search_filter") == 601) {
                        selection = noteSelections.favouriteNotes();
                    } else if (args.getInt("key_note_search_filter") == 604) {
                        selection = noteSelections.lockedNotes();
                    } else if (args.getInt("key_note_search_filter") == 605) {
                        selection = noteSelections.archivedNotes();
                    } else if (args.getInt("key_note_search_filter") == 602) {
                        selection = noteSelections.attachmentNotes();
                    } else if (args.getInt("key_note_search_filter") == 603) {
                        selection = noteSelections.reminderNotes();
                    } else {
                        selection = noteSelections.activeNotes();
                    }
                } else {
                    selection = "";
                }
            } catch (NullPointerException e) {
                Logger.error(TAG, "NullPointerException accessing bundle object for search data", e);
            }
        } else {

            // Null args come from the first initLoader and from restarts without a bundle, such as
            // after sorting. The view then follows the screen field.
            switch (screen) {
                case ATTACHMENT_SCREEN:
                    selection = noteSelections.attachmentNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to attachment notes");
                    break;
                case REMINDER_SCREEN:
                    selection = noteSelections.reminderNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to reminder notes");
                    break;
                case FAVORITE_SCREEN:
                    selection = noteSelections.favouriteNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to favorite notes");
                    break;
                case ARCHIVED_SCREEN:
                    selection = noteSelections.archivedNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to archived notes");
                    break;
                case LOCKED_SCREEN:
                    selection = noteSelections.lockedNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to locked notes");
                    break;
                default:
                    selection = noteSelections.activeNotes();
                    Logger.info(TAG, "New MainRecyclerFragment instance created - setting screen to main notes");
            }
        }

        Logger.info(TAG, "Selection: " + selection);

        return new CursorLoader(getActivity(), NotesContentProvider.NOTES_URI, null, selection, selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Logger.debug(TAG, "onLoadFinished()");

        if (c != null) {

            // noteCount must be updated before updateEmptyView, which reads it to decide between
            // the list and the empty art.
            noteCount = c.getCount();
            Logger.info(TAG, "Note count: " + noteCount);

            adapter.swapCursor(c);
            adapter.notifyDataSetChanged();

            updateEmptyView();

        } else {
            Logger.warning(TAG, "Cursor is null in onLoadFinished()");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // The loader is about to release its cursor, so the adapter drops its reference and stops
        // reading it.
        adapter.swapCursor((Cursor) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater menuInflater) {
        // Clearing before inflating stops items from piling up when the menu is rebuilt. super
        // runs next because it looks up searchMenuItem and sortMenuItem, which are used below.
        m.clear();
        menuInflater.inflate(R.menu.menu_main, m);
        super.onCreateOptionsMenu(m, menuInflater);

        // Sorting is hidden only on the locked screen, which matches what selectDrawerFilter does
        // for code 604.
        if (screen == ScreenType.LOCKED_SCREEN) {
            sortMenuItem.setVisible(false);
            activity.setToolbarTitleRes(R.string.nav_locked);
        } else {
            sortMenuItem.setVisible(true);
            switch (screen) {
                case ARCHIVED_SCREEN:
                    activity.setToolbarTitleRes(R.string.nav_archive);
                    break;
                case ATTACHMENT_SCREEN:
                    activity.setToolbarTitleRes(R.string.nav_attachment);
                    break;
                case REMINDER_SCREEN:
                    activity.setToolbarTitleRes(R.string.nav_reminder);
                    break;
                case FAVORITE_SCREEN:
                    activity.setToolbarTitleRes(R.string.nav_favorite);
                    break;
                default:
                    activity.setToolbarTitleRes(R.string.nav_notes);
            }
        }
    }

    @Override
    protected void onNoteAction(Note note) {
        hideFab();

        applyNewNoteFlags(note);
        AppNavigator.openNoteEditor(activity, note, noteAction);
        noteAction = null;
    }

    @Override
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Loads the note whose id the last click or long press stored in swipedNoteId.
     */
    public Note getSwipedNote() {
        return NoteTableHelper.getNoteById(activity, swipedNoteId);
    }

    /**
     * Maps the current screen back to the codes accepted by selectDrawerFilter: 600 main, 601
     * favourites, 602 attachments, 603 reminders, 604 locked, 605 archived.
     */
    public long getCurrentScreenId() {
        Logger.debug(TAG, "getCurrentScreenId()");

        long screenId;

        switch (screen) {
            case ATTACHMENT_SCREEN:
                screenId = 602L;
                Logger.info(TAG, "On Archived Notes Screen");
                break;
            case REMINDER_SCREEN:
                screenId = 603L;
                Logger.info(TAG, "On Reminder Notes Screen");
                break;
            case FAVORITE_SCREEN:
                screenId = 601L;
                Logger.info(TAG, "On Favorite Notes Screen");
                break;
            case ARCHIVED_SCREEN:
                screenId = 605L;
                Logger.info(TAG, "On Archived Notes Screen");
                break;
            case LOCKED_SCREEN:
                screenId = 604L;
                Logger.info(TAG, "On Locked Notes Screen");
                break;
            default:
                screenId = 600L;
                Logger.info(TAG, "On Main Notes Screen");
        }

        return screenId;
    }

    /**
     * Undo clears the trash flag when action is 1002, otherwise the archive flag, for this note id
     * only. It then asks the activity to refresh the drawer badges (2).
     */
    public void showUndoSnackbar(int noteId, int action) {
        Logger.debug(TAG, "displayUndoNoteAction()");
        Logger.info(TAG, "Note ID: " + noteId);

        Snackbar snackbar;
        // Passed to ColorUtils.getThemeColor along with the theme's fabColorNormal attribute when
        // colouring the undo action text.
        int accentColor = ContextCompat.getColor(activity, R.color.color_accent_light);

        View.OnClickListener undoListener;

        // 1002 marks a note moved to the trash, otherwise it was archived
        if (action == 1002) {
            snackbar = Snackbar.make(coordinator, R.string.moved_to_trash, Snackbar.LENGTH_LONG);
            // The lambda captures noteId, so undo updates only the row with that _ID. It works
            // even after the list has changed.
            undoListener = listener -> {

                ContentValues argsValues = new ContentValues();
                argsValues.put("is_trash", 0);

                activity.getContentResolver().update(NotesContentProvider.NOTES_URI, argsValues, BaseColumns._ID + " = " + noteId, null);
                activity.postListResult(2, null);
            };
        } else {
            snackbar = Snackbar.make(coordinator, R.string.note_archived, Snackbar.LENGTH_LONG);
            undoListener = listener -> {

                ContentValues argsValues = new ContentValues();
                argsValues.put("is_archive", 0);

                activity.getContentResolver().update(NotesContentProvider.NOTES_URI, argsValues, BaseColumns._ID + " = " + noteId, null);
                activity.postListResult(2, null);
            };
        }

        snackbar.setAction(R.string.md_undo, undoListener)
                .setActionTextColor(ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, accentColor)).show();
    }

    /**
     * Switches the screen for a drawer code and restarts loader 0 with queryArgs. If the menu is
     * not built yet (searchMenuItem is null), only screen is set. The first load and
     * onCreateOptionsMenu then pick it up. Unknown codes leave the screen unchanged.
     */
    public void selectDrawerFilter(int queryId, Bundle queryArgs) {
        Logger.debug(TAG, "drawerSelectionFilter()");

        switch (queryId) {
            case 605:
                Logger.info(TAG, "Query type ID: ARCHIVE_NOTE_ID");
                screen = ScreenType.ARCHIVED_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(true);
                    activity.setToolbarTitleRes(R.string.nav_archive);
                } else {
                    return;
                }
                break;

            case 602:
                Logger.info(TAG, "Query type ID: ATTACHMENT_NOTE_UUID");
                screen = ScreenType.ATTACHMENT_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(true);
                    activity.setToolbarTitleRes(R.string.nav_attachment);
                } else {
                    return;
                }
                break;

            case 603:
                Logger.info(TAG, "Query type ID: REMINDER_NOTE_ID");
                screen = ScreenType.REMINDER_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(true);
                    activity.setToolbarTitleRes(R.string.nav_reminder);
                } else {
                    return;
                }
                break;

            case 601:
                Logger.info(TAG, "Query type ID: FAV_NOTE_ID");
                screen = ScreenType.FAVORITE_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(true);
                    activity.setToolbarTitleRes(R.string.nav_favorite);
                } else {
                    return;
                }
                break;

            case 604:
                Logger.info(TAG, "Query type ID: LOCK_NOTE_ID");
                screen = ScreenType.LOCKED_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(false);
                    activity.setToolbarTitleRes(R.string.nav_locked);
                } else {
                    return;
                }
                break;

            // The main screen reloads through the inherited restartLoader rather than with
            // queryArgs, and only once the menu exists. It returns early either way, so the
            // restart at the bottom is skipped.
            case 600:
                Logger.info(TAG, "Query type ID: MAIN_NOTE_ID");
                screen = ScreenType.NORMAL_SCREEN;
                if (searchMenuItem != null) {
                    sortMenuItem.setVisible(true);
                    activity.setToolbarTitleRes(R.string.nav_notes);
                    restartLoader();
                }
                return;

            default:
                Logger.warning(TAG, "Unknown query ID for setting drawer selection filter: " + queryId);
                return;
        }

        // The args go straight to onCreateLoader. For example, {key_note_search_filter=605}
        // selects archived notes there.
        getLoaderManager().restartLoader(0, queryArgs, this);
    }

    /**
     * Marks a new note so it appears on the screen it was created from. Attachment, reminder and
     * main screens add no flags.
     */
    private void applyNewNoteFlags(Note note) {
        Logger.debug(TAG, "setCurrentScreenNoteProperties()");

        switch (screen) {
            case LOCKED_SCREEN:
                try {
                    // A note is locked only when a pin code exists. If the config lookup throws
                    // SQLException, the error is logged and the note stays unlocked.
                    if (UserConfigTableHelper.isPincodeSet(activity)) {
                        Logger.info(TAG, "Setting new note locked flag");
                        note.setLocked(1);
                    }
                } catch (SQLException e) {
                    Logger.error(TAG, "SQLException querying database for user config pincode", e);
                }
                break;
            case FAVORITE_SCREEN:
                Logger.info(TAG, "Setting new note favorite flag");
                note.setFavourite(1);
                break;
            case ARCHIVED_SCREEN:
                Logger.info(TAG, "Setting new note archive flag");
                note.setArchive(1);
                break;
            default:
                Logger.info(TAG, "No new note flags to set");
        }
    }
}
