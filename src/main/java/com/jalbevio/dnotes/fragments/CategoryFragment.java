package com.jalbevio.dnotes.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.AddCategoryActivity;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;

/**
 * Retrieves and displays notes for a particular category.
 */
public class CategoryFragment extends FabListFragment {

    private static final String TAG = "c";

    private Category category;

    /**
     * Open note for editing on single tap, context menu on long press.
     */
    private void setupItemListeners() {
        // The tapped id goes into swipedNoteId before openNoteWithPinCheck and showContextMenu
        // run, because both read that field.
        ItemClickSupport.getOrCreate(recycler).setOnItemClickListener((recyclerView, position, v) -> {
            hideFab();
            swipedNoteId = (int) recyclerView.getChildItemId(v);
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
            openNoteWithPinCheck();
        }).setOnItemLongClickListener((recyclerView, position, v) -> {
            // Open the note context menu
            swipedNoteId = (int) recyclerView.getChildItemId(v);
            showContextMenu();
            // Returning true marks the long press as handled.
            return true;
        });
    }

    /**
     * Sets empty text and image.
     */
    private void updateEmptyState() {
        // Depends on noteCount, which onLoadFinished sets before calling this. With a title
        // "Work", the text is "Work " followed by the is_empty string.
        if (noteCount == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            emptyImage.setImageResource(R.drawable.bg_empty_mountain_flag_512);
            String message = category.getTitle() + " " + getString(R.string.is_empty);
            emptyText.setText(message);
        } else {
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a dialog asking the user to confirm deletion of the given Category.
     */
    private void showDeleteCategoryDialog() {
        // The category is removed only from the positive-button callback, and the drawer is
        // rebuilt afterwards so the deleted category no longer shows.
        Logger.info(TAG, "deleteCategory()");
        new MaterialDialog.Builder(activity)
                .title(R.string.md_delete_category)
                .content(R.string.md_your_notes_wont_be_deleted)
                .positiveText(R.string.menu_delete)
                .negativeText(R.string.md_cancel)
                .onPositive((dialog, which) -> {
                    // Delete the category
                    CategoryTableHelper.deleteCategory(activity, category.getUuid());
                    // Update the drawer categories
                    activity.onCategoryDeleted();
                }).show();
    }

    private void applyDefaultColor(Note note) {
        // The default is true, so notes take the category colour until the setting is turned off.
        if (prefs.getBoolean("settings_category_color_for_new_notes", true)) {
            // Apply category color if setting is enabled to do so
            note.setColor(category.getColor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate fragment
        return inflateFragment(R.layout.fragment_note_recycler, inflater, container);
    }

    /**
     * Without arguments the category stays an empty Category. setupFab must run before the fab is
     * tinted because it assigns fab. The loader starts last, after the adapter and listeners
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.info(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // Start with 'empty' Category
        category = new Category();
        // Get parceled Category data
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Uses the same key that the edit menu item writes when starting AddCategoryActivity.
            category = bundle.getParcelable("key_dcategory_parcel");
            if (category != null) {
                NoOpHooks.configureCategory(category, TAG, false);
            }
        }
        if (category != null) {
            // Update the ActionBar title to the name of this category
            activity.setActionBarTitle(category.getTitle());
        }
        setupFab();
        fab.setBackgroundTintList(ColorStateList.valueOf(category.getColor()));
        fab.setRippleColor(category.getColor());

        // Open note for editing when card tapped (with long press for the context menu)
        setupItemListeners();

        // Enable swipe actions on the notes
        attachSwipeHelper();

        // Loads notes
        getLoaderManager().initLoader(0, null, CategoryFragment.this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the menu; this adds items to the action bar if it is present.
        Logger.info(TAG, "OnCreateOptionsMenu()");
        // Clears items added by other menus before inflating the category menu.
        menu.clear();
        menuInflater.inflate(R.menu.menu_category, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.info(TAG, "onOptionsItemSelected()");
        switch (menuItem.getItemId()) {
            case R.id.menu_category_edit:
                // Edit the category
                Intent intent = new Intent(activity, AddCategoryActivity.class);
                intent.putExtra("key_dcategory_parcel", category);
                activity.startActivityForResult(intent, 6);
                break;
            case R.id.menu_category_delete:
                // Display confirmation dialog to delete the category.
                showDeleteCategoryDialog();
                // Reloads the notes
                restartLoader();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Creates Loader to query for notes filtered by an individual category.
     *
     * @param loaderId The loader ID
     * @param args     Query arguments
     * @return a CursorLoader that queries the database
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Logger.info(TAG, "onCreateLoader()");
        // Only non-trash notes of this category are ever returned.
        String selection = "is_trash = 0 AND category_uuid = " + category.getQuotedUuid();
        String[] selectionArgs = null;
        if (args != null) {
            try {
                // Search terms are added only when the filter value equals 615. Locked notes match
                // on title only, never on content.
                if (args.containsKey("key_note_search_filter")
                        && args.getInt("key_note_search_filter") == 615) {
                    selection += " AND ((content like ? AND is_locked = 0) OR (title like ? AND is_locked = 0) OR (is_locked = 1 AND title like?))";
                    if (args.containsKey("key_note_search_arguments")) {
                        // Set query arguments
                        selectionArgs = new String[]{
                                "%" + args.getString("key_note_search_arguments") + "%",
                                "%" + args.getString("key_note_search_arguments") + "%",
                                "%" + args.getString("key_note_search_arguments") + "%"
                        };
                    } else {
                        Logger.warning(TAG, "Bundle does not contain an item with key: key_note_search_arguments");
                    }
                }
            } catch (NullPointerException e) {
                // No argument supplied, no search
                Logger.error(TAG, "NullPointerException accessing bundle object for search data", e);
                selectionArgs = null;
            }
        }
        Logger.debug(TAG, "Selection: " + selection);
        // A null projection returns all columns, and a null sort order leaves ordering to the
        // provider.
        return new CursorLoader(getActivity(), NotesContentProvider.NOTES_URI, null, selection, selectionArgs, null);
    }

    /**
     * When loading has finished update adapter data.
     *
     * @param loader Loader that has finished.
     * @param cursor Cursor associated with a category.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.info(TAG, "onLoadFinished()");
        // A null cursor leaves the adapter, noteCount and the empty state unchanged.
        if (cursor != null) {
            // Sets the note count.
            noteCount = cursor.getCount();
            Logger.debug(TAG, "Note count: " + noteCount);
            // Sets the new cursor for your list adapter given to the RecyclerView
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
            // If no data is on record, inform the user with empty text and image
            updateEmptyState();
        } else {
            Logger.warning(TAG, "Cursor is null in onLoadFinished()");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Release the reference to the existing Cursor.
        adapter.swapCursor(null);
    }

    /**
     * Restarting the loader rebuilds the selection with the new category's uuid. fab must already
     * be assigned by setupFab.
     */
    public void setCategory(Category category) {
        this.category = category;
        restartLoader();
        // Set the colour of the FloatingActionButton
        fab.setBackgroundTintList(ColorStateList.valueOf(this.category.getColor()));
        fab.setRippleColor(this.category.getColor());

        if (activity != null) {
            // Update the ActionBar title to the name of this category
            activity.setActionBarTitle(category.getTitle());
        }
    }

    /**
     * The category and its colour are applied before the editor opens. noteAction is cleared
     * afterwards so the next new note starts without a pending action.
     */
    @Override
    protected void onNoteAction(Note note) {
        hideFab();
        // Assign the new note to this category
        note.setCategoryId(category.getUuid());
        applyDefaultColor(note);
        // Open the new note in the editor
        AppNavigator.openNoteEditor(activity, note, noteAction);
        // Clear note action. Only used once
        noteAction = null;
    }

    @Override
    protected String getFragmentTag() {
        return "intent_fragment_category_list";
    }

    @Override
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    protected NoteListFragment getNoteListFragment() {
        return this;
    }

    @Override
    public void restartLoader() {
        // Reload preferences in case they have changed
        adapter.loadPreferences();
        // (Re)start the loader to get notes
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reads whichever id was last stored in swipedNoteId.
     */
    public Note getSwipedNote() {
        return NoteTableHelper.getNoteById(activity, swipedNoteId);
    }

    public long getCategoryId() {
        return category.getId();
    }

    /**
     * An actionId of 1002 gives the trash snackbar; every other value gets the archive one. Undo
     * writes the flag back to 0 for that note row.
     */
    public void showUndoSnackbar(int id, int actionId) {
        Logger.info(TAG, "displayUndoNoteAction()");
        Logger.debug(TAG, "Note ID: " + id);
        int defaultColor = ContextCompat.getColor(activity, R.color.color_accent_light);
        Snackbar snackbar;
        View.OnClickListener undoListener;
        if (actionId == 1002) {
            // Add the trash note snackbar
            snackbar = Snackbar.make(coordinator, R.string.moved_to_trash, Snackbar.LENGTH_LONG);
            undoListener = view -> {
                ContentValues values = new ContentValues();
                values.put("is_trash", 0);
                activity.getContentResolver().update(NotesContentProvider.NOTES_URI,
                        values, "_id = " + id, null);
            };
        } else {
            // Add the archive note snackbar
            snackbar = Snackbar.make(coordinator, R.string.note_archived, Snackbar.LENGTH_LONG);
            undoListener = view -> {
                ContentValues values = new ContentValues();
                values.put("is_archive", 0);
                activity.getContentResolver().update(NotesContentProvider.NOTES_URI,
                        values, "_id = " + id, null);
            };
        }
        snackbar.setAction(R.string.md_undo, undoListener).setActionTextColor(
                ColorUtils.getThemeColor(activity, R.attr.fabColorNormal, defaultColor))
                .show();
    }
}
