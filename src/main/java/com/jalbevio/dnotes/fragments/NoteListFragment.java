/*
 * Base for fragments that show notes from a cursor in a RecyclerView. Subclasses supply the
 * activity, a tag and the fragment through abstract getters, and they implement the loader
 * callbacks that fill the adapter. inflateFragment must run first, normally from onCreateView,
 * because it inflates the themed layout and calls initViews. initViews sets activity, prefs, the
 * recycler, the adapter and the swipe callback, which every other method relies on. swipedNoteId
 * is shared state: taps, long presses and swipes write it, and openNoteWithPinCheck,
 * showContextMenu and getSwipedNote read it instead of taking an argument.
 */
package com.jalbevio.dnotes.fragments;

import android.database.Cursor;
import android.graphics.Canvas;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.actions.PinSheet;
import com.jalbevio.dnotes.adapter.NoteListAdapter;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.SwipeActionHandler;
import com.jalbevio.dnotes.utils.ThemeHelper;

/**
 * Base fragment class for lists of notes.
 */
public abstract class NoteListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "a";

    /**
     * Set from the cursor's row count in the subclass's onLoadFinished. It stays 0 until the first
     * load completes.
     */
    protected int noteCount = 0;
    protected int swipedNoteId;
    private String fragmentTag;
    protected View fragmentView;
    protected MainActivity activity;
    protected PrefsHelper prefs;
    protected RecyclerView recycler;
    protected TextView emptyText;
    protected ImageView emptyImage;
    protected CoordinatorLayout coordinator;
    /**
     * Filled from getNoteListFragment; CategoryFragment returns itself.
     */
    protected NoteListFragment parentFragment;
    protected NoteListAdapter adapter;
    private ItemTouchHelper.SimpleCallback swipeCallback;

    protected abstract MainActivity getMainActivity();

    protected abstract String getFragmentTag();

    protected abstract NoteListFragment getNoteListFragment();

    /**
     * The order matters. activity must be set before PrefsHelper.getInstance, and prefs before
     * setupRecycler reads the layout preference.
     */
    private void initViews() {
        activity = getMainActivity();
        prefs = PrefsHelper.getInstance(activity);
        fragmentTag = getFragmentTag();
        parentFragment = getNoteListFragment();
        setupRecycler();
        setupSwipe();
        coordinator = fragmentView.findViewById(R.id.layout_coordinator_fragment_list);
        // The empty-state views are looked up in the activity's layout, not in fragmentView, so
        // they must exist there.
        emptyImage = activity.findViewById(R.id.image_empty);
        emptyText = activity.findViewById(R.id.text_empty);
    }

    private void setupRecycler() {
        recycler = fragmentView.findViewById(R.id.recycler_view_main_notes);
        // Check preference for note view layout state (List, Grid)
        if (prefs.getString("note_view_layout", "").equals("note_view_grid")) {
            int columns = getResources().getInteger(R.integer.recycler_view_note_columns);
            recycler.setLayoutManager(new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));
        } else {
            recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        // Set the Adapter for the RecyclerView
        adapter = new NoteListAdapter(getActivity(), null);
        recycler.setAdapter(adapter);
    }

    /**
     * Sets up swipe actions on the note list.
     */
    private void setupSwipe() {
        // 12: swipe left or right
        swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // While an item is being swiped, it fades as it moves. For a 1000 px wide card dragged
            // 250 px either way, alpha = 1.1 - 250/1000 = 0.85, and at a 1000 px drag it reaches
            // 0.1.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // 1: the item is being swiped
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    float viewWidth = viewHolder.itemView.getWidth();
                    float alpha = 1.1f - Math.abs(dX) / viewWidth;
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false ignores drag moves; the drag flags passed above are 0 as well.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                Logger.info(TAG, "onSwiped()");
                // The position is captured now because the note lookup finishes later, on another
                // thread.
                final int position = viewHolder.getAdapterPosition();
                // Kept in a field because openNoteWithPinCheck, showContextMenu and
                // getSwipedNote read the note id from here, not from an argument.
                swipedNoteId = (int) adapter.getItemId(position);
                // A final copy lets the background lookup use the id as it was at swipe time, even
                // if swipedNoteId changes before it runs.
                final int noteId = swipedNoteId;
                Logger.debug(TAG, "Swiped note ID: " + swipedNoteId);
                Logger.debug(TAG, "Swiped note position: " + position);
                // The note is loaded off the main thread. deliver then passes it, the row
                // position, the swipe direction and the fragment tag to SwipeActionHandler, which
                // decides what the swipe does.
                BackgroundRunner.runInBackground(activity, new BackgroundRunner.Callback<Note>() {
                    @Override
                    public Note produce() {
                        return NoteTableHelper.getNoteById(activity, noteId);
                    }

                    @Override
                    public void deliver(Note result) {
                        SwipeActionHandler swipeActionHandler = new SwipeActionHandler(activity, adapter, result, position, fragmentTag);
                        swipeActionHandler.executeAction(direction);
                    }
                });
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recycler);
    }

    /**
     * The three branches differ only in their style: light is checked first, then dark, and any
     * other theme gets the AMOLED style.
     */
    protected View inflateFragment(int fragmentId, LayoutInflater inflater, ViewGroup container) {
        Logger.info(TAG, "inflateFragment()");
        // Determine the theme that is set.
        if (ThemeHelper.isLightTheme()) {
            // Inflate the layout with light theme.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DNotes_LightTheme);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            fragmentView = localInflater.inflate(fragmentId, container, false);
        } else if (ThemeHelper.isDarkTheme()) {
            // Inflate the layout with dark theme.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DNotes_DarkTheme);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            fragmentView = localInflater.inflate(fragmentId, container, false);
        } else {
            // Inflate the layout with AMOLED theme.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DNotes_AmoledTheme);
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            fragmentView = localInflater.inflate(fragmentId, container, false);
        }
        // Associate views with class level references
        initViews();

        // Indicate that this fragment would like to influence the set
        // of actions in the action bar.
        setHasOptionsMenu(true);

        return fragmentView;
    }

    /**
     * Attach swipe callback.
     */
    public void attachSwipeHelper() {
        // swipeCallback is created in setupSwipe, so this only receives a non-null callback after
        // inflateFragment has run.
        SwipeActionHandler.toggleSwipeSetting(activity, swipeCallback);
    }

    /**
     * Opens the selected note in the editor, asking for the PIN first if the note is locked.
     */
    protected void openNoteWithPinCheck() {
        // A locked note opens a PIN sheet in existing-PIN mode and goes to the editor only from
        // its callback. That callback reads swipedNoteId when it fires, not when the sheet opens.
        if (NoteTableHelper.isNoteLocked(activity, swipedNoteId)) {
            PinSheet pinSheet = new PinSheet();
            pinSheet.setMode(PinSheet.PinMode.EXISTING_PIN)
                    .initialize(activity, NoteTableHelper.getNoteById(activity, swipedNoteId),
                            (PinSheet.PinCallback) pin -> AppNavigator.openEditor(activity, swipedNoteId, null));
        } else {
            AppNavigator.openEditor(activity, swipedNoteId, null);
        }
    }

    /**
     * Loader 0 is restarted without arguments, so any search filter from an earlier load is
     * dropped. Preferences are reloaded first so the new rows follow changed settings.
     * CategoryFragment overrides this with the same steps but without the log line.
     */
    public void restartLoader() {
        Logger.info(fragmentTag, "restartLoader()");
        // Reload preferences in case they have changed
        adapter.loadPreferences();
        // (Re)start the loader to get notes
        getLoaderManager().restartLoader(0, null, this);
    }
}
