/*
 * Adds the toolbar menu behaviour shared by note lists: live search, sort options and a
 * single/multi column layout toggle. onCreateOptionsMenu finds the items, tints them, applies the
 * saved layout and wires the search view. Expanding search hides every other item and restarts
 * loader 0 with filter 615 and empty text. Each keystroke restarts it with the typed text, and
 * collapsing clears the query, restores the items and reloads. searchMenuItem and sortMenuItem are
 * package-visible so subclasses can toggle them after this method runs.
 */
package com.jalbevio.dnotes.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.SortOptionsSheet;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.MenuTinter;

public abstract class NoteListMenuFragment extends NoteListFragment
        implements SearchView.OnQueryTextListener {

    private static final String TAG = NoteListMenuFragment.class.getSimpleName();

    /**
     * Set in onCreateOptionsMenu and null before that. Callers such as selectDrawerFilter check
     * searchMenuItem to tell whether the menu exists yet.
     */
    MenuItem searchMenuItem, sortMenuItem;
    private MenuItem singleColumnMenuItem, multiColumnMenuItem;

    /**
     * Collapses search only while its view is showing. Collapsing fires the collapse listener,
     * which restores the menu and reloads the list.
     */
    public void closeSearchView() {

        Logger.debug(TAG, "closeSearchView()");

        if (searchMenuItem != null && searchMenuItem.getActionView().isShown()) {
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * With restore false, every item except search is hidden. With restore true, all items are
     * shown, then the toggle for the current layout is hidden. "note_view_linear" hides the
     * single-column item. Any other value, including an unset preference, hides the multi-column
     * item.
     */
    private void updateMenuVisibility(Menu menu, MenuItem searchMenuItem, boolean restore) {

        for (int ii = 0; ii < menu.size(); ii++) {

            MenuItem menuItem = menu.getItem(ii);

            if (menuItem != searchMenuItem) { // searchMenuItem must remain visible
                menuItem.setVisible(restore);
            }
        }

        if (restore) {

            String layout = prefs.getString("note_view_layout", "");
            if (layout.equals("note_view_linear")) {
                singleColumnMenuItem.setVisible(false);
            } else {
                multiColumnMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Does nothing until the menu is inflated.
     */
    private void initViews() {

        if (searchMenuItem != null) {

            final SearchView searchView = (SearchView) searchMenuItem.getActionView();

            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

            // Integer.MAX_VALUE lets the expanded search field take the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(getString(R.string.menu_search));
            searchView.setOnQueryTextListener(this);

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Logger.debug(TAG, "onMenuItemActionCollapse()");
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    updateMenuVisibility(activity.getToolbar().getMenu(), searchMenuItem, true);
                    restartLoader();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    Logger.debug(TAG, "onMenuItemActionExpand()");
                    updateMenuVisibility(activity.getToolbar().getMenu(), searchMenuItem, false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 615);
                    bundle.putString("key_note_search_arguments", "");
                    getLoaderManager().restartLoader(0, bundle, parentFragment);
                    activity.logFirebaseEvent("MRF_search_notes", "search", TAG);

                    return true;
                }
            });
        }
    }

    /**
     * super runs first so the menu exists before the items are looked up. Only the
     * "note_view_grid" value flips the toggles here. Otherwise the inflated menu's visibility
     * stands.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Logger.debug(TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, menuInflater);

        searchMenuItem = menu.findItem(R.id.menu_search);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        singleColumnMenuItem = menu.findItem(R.id.menu_single_column_view);
        multiColumnMenuItem = menu.findItem(R.id.menu_multi_column_view);

        MenuTinter.tintMenu(menu, ColorUtils.getThemeColor(activity, R.attr.iconTintColor, R.color.md_grey_900));

        String layout = prefs.getString("note_view_layout", "");
        if (layout.equals("note_view_grid")) {
            singleColumnMenuItem.setVisible(true);
            multiColumnMenuItem.setVisible(false);
        }

        initViews();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        Logger.debug(TAG, "onQueryTextChange");

        Bundle b = new Bundle();
        b.putInt("key_note_search_filter", 615);
        b.putString("key_note_search_arguments", s);
        getLoaderManager().restartLoader(0, b, getNoteListFragment());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.debug(TAG, "onOptionsItemSelected()");

        switch (menuItem.getItemId()) {

            // Each layout switch saves the choice to prefs, installs a new layout manager and
            // reloads, so onCreateOptionsMenu and updateMenuVisibility show the right toggle
            // later.
            case R.id.menu_single_column_view:
                multiColumnMenuItem.setVisible(true);
                singleColumnMenuItem.setVisible(false);
                prefs.putString("note_view_layout", "note_view_linear");
                recycler.setLayoutManager(new LinearLayoutManager(getContext()));
                restartLoader();
                break;

            case R.id.menu_multi_column_view:
                multiColumnMenuItem.setVisible(false);
                singleColumnMenuItem.setVisible(true);
                prefs.putString("note_view_layout", "note_view_grid");
                // The column count comes from a resource integer.
                recycler.setLayoutManager(new StaggeredGridLayoutManager(getResources()
                        .getInteger(R.integer.recycler_view_note_columns), StaggeredGridLayoutManager.VERTICAL));
                restartLoader();
                break;
            case R.id.menu_sort:
                SortOptionsSheet dialog = new com.jalbevio.dnotes.actions.SortOptionsSheet();
                dialog.initialize(activity, null, (SortOptionsSheet.SortCallback) () -> {

                    // The provider reloads its sort prefs first; null args then reload using the
                    // current screen's selection.
                    activity.getContentResolver().call(NotesContentProvider.NOTES_URI, "updateSharedPreferences", null, null);
                    getLoaderManager().restartLoader(0, null, this);
                });

                break;

        }

        // Every item, handled or not, is also passed to super.
        return super.onOptionsItemSelected(menuItem);
    }
}
