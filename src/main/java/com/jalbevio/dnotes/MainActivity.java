/*
 * Hosts the main notes screen and swaps the main list, category and trash fragments in one
 * container, each under a fixed tag. Results from the editor, settings, backup and category
 * activities arrive in onActivityResult. It re-finds the fragments by tag, reloads whichever is
 * visible, selects a drawer entry through postListResult and ends with prepareContent to reshow
 * the floating button. The fragment fields inherited from BaseNavigationActivity are shared state
 * that several methods reassign, so isVisible checks decide which fragment gets each action. Back
 * presses close the drawer, return to the main list, or ask to confirm exiting.
 */
package com.jalbevio.dnotes;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.fragments.CategoryFragment;
import com.jalbevio.dnotes.fragments.MainRecyclerFragment;
import com.jalbevio.dnotes.fragments.TrashFragment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.TimedFlag;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.callbacks.BooleanListener;
import com.jalbevio.dnotes.utils.dialogs.CategoryDialog;
import com.jalbevio.dnotes.utils.dialogs.ExportDialog;
import com.jalbevio.dnotes.utils.dialogs.RateAppHelper;
import com.jalbevio.dnotes.utils.dialogs.StartupManager;

import java.io.File;

public class MainActivity
        extends BaseNavigationActivity
        implements FolderChooserDialog.FolderCallback, CategoryDialog.Listener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * True from the moment the exit snackbar is shown until 2000 ms pass or the snackbar is swiped
     * away; a back press while it is true leaves the activity.
     */
    private Boolean exitPending = false;
    /**
     * Set in initFragments or lazily in findFragmentsByTag. initFragments runs only on a fresh
     * start, so after recreation this stays null until findFragmentsByTag sets it.
     */
    private FragmentManager fragmentManager;

    /**
     * Chooses the drawer entry and the reload after a result that changes categories or data,
     * based on which fragment is visible. The branches are tried in order: trash visible after a
     * delete (1010) or update (1005); main list visible; category visible after an update with a
     * known id; otherwise a new main list replaces the container. Example: a restored backup
     * (1011) with the main list showing resets note selections, applies filter 600 and selects
     * drawer id 600.
     */
    private void handleActivityResultSelection(final int resultCode, final int categoryId) {
        Logger.info(TAG, "onActivityResultSelectMainNotes()");
        long drawerId = -1;
        if (resultCode == 1010) {
            Logger.debug(TAG, "Result code: RESULT_CATEGORY_DELETED");
        } else if (resultCode == 1005) {
            Logger.debug(TAG, "Result code: RESULT_CATEGORY_UPDATED");
        } else if (resultCode == 1011) {
            Logger.debug(TAG, "Result code: RESULT_RESTORED_BACKUP");
        } else if (resultCode == 1007) {
            Logger.debug(TAG, "Result code: RESULT_UPDATE_NAVIGATION_DRAWER");
        }
        // Trash stays on screen and keeps drawer id 606, the same id getCurrentListId reports for
        // trash.
        if ((resultCode == 1010
                || resultCode == 1005)
                && trashFragment != null
                && trashFragment.isVisible()) {
            Logger.debug(TAG, "Trash Recycler Fragment is visible");
            drawerId = 606L;
            previousId = drawerId;
            restartLoader(resultCode, false);
        } else if (mainListFragment != null && mainListFragment.isVisible()) {
            Logger.debug(TAG, "Main Recycler Fragment is visible");
            if (resultCode == 1011
                    || resultCode == 1007) {
                mainListFragment.initNoteSelections();
                mainListFragment.selectDrawerFilter(600, null);

                drawerId = 600L;
                previousId = drawerId;
            } else {
                // A category update resets note selections but keeps the list's current screen id;
                // a delete keeps both as they are.
                if (resultCode == 1005) {
                    mainListFragment.initNoteSelections();
                }
                drawerId = mainListFragment.getCurrentScreenId();
                previousId = drawerId;
            }
            restartLoader(resultCode, false);
        } else if (categoryId != -1 && resultCode == 1005 &&
                categoryFragment != null && categoryFragment.isVisible()) {
            Logger.debug(TAG, "Category Recycler Fragment is not null and is visible");
            // Reloads the category by id from the database, so the visible fragment shows the
            // stored data.
            categoryFragment.setCategory(CategoryTableHelper.getCategoryById(this, categoryId));
            drawerId = categoryId;
            previousId = drawerId;
            // lastCategoryId is kept equal to previousId, so both record the category now shown.
            lastCategoryId = (int) previousId;
        } else {
            Logger.debug(TAG, "Main Recycler Fragment is NOT visible, replace current fragment with a Main Recycler Fragment instance");
            mainListFragment = new MainRecyclerFragment();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.layout_fragment_container_recycler, mainListFragment, "intent_fragment_main_list");
            super.onPostResume();
            // commit throws IllegalStateException once the activity state has been saved; the
            // fallback commits anyway and accepts that the change may be lost if the activity is
            // later restored.
            try {
                Logger.debug(TAG, "Using commit()");
                transaction.commit();
            } catch (final IllegalStateException e) {
                Logger.error(TAG, "IllegalStateException committing fragment transaction", e);
                Logger.debug(TAG, "Using commitAllowingStateLoss()");
                transaction.commitAllowingStateLoss();
            }
            previousId = 600L;
            drawerId = previousId;
        }
        // Select the last item
        postListResult(1, new TimedFlag(true, drawerId));
    }

    /**
     * Adds the main list under its tag. It is called only on a fresh start, because after
     * recreation the fragment manager restores fragments itself and a second add would stack
     * another copy.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();

        mainListFragment = new MainRecyclerFragment();

        // Add main list fragment
        fragmentManager
                .beginTransaction()
                .add(R.id.layout_fragment_container_recycler, mainListFragment,
                        "intent_fragment_main_list")
                .commit();
    }

    @Override
    public void onCategorySet(final String s) {

    }

    @Override
    public void onFolderChooserDismissed(final FolderChooserDialog dialog) {

    }

    /**
     * Receives the folder picked for an export. The fragment fields are first re-read by tag,
     * since the manager may have replaced the instances they point to. The swiped note of the
     * visible list is then exported into that folder; if neither list is visible, the choice is
     * only logged.
     */
    @Override
    public void onFolderSelection(final FolderChooserDialog dialog, final File folder) {
        Logger.info(TAG, "onFolderSelection()");
        categoryFragment = (CategoryFragment) getSupportFragmentManager()
                .findFragmentByTag("intent_fragment_category_list");
        mainListFragment = (MainRecyclerFragment) getSupportFragmentManager()
                .findFragmentByTag("intent_fragment_main_list");

        if (mainListFragment != null && mainListFragment.isVisible()) {
            Logger.debug(TAG, "Showing file dialog for MainRecyclerFragment");
            final ExportDialog exportDialog = new ExportDialog(this,
                    mainListFragment.getSwipedNote(), folder.getAbsolutePath());
            exportDialog.show();
        } else if (categoryFragment != null && categoryFragment.isVisible()) {
            Logger.debug(TAG, "Showing file dialog for CategoryRecyclerFragment");
            final ExportDialog exportDialog = new ExportDialog(this,
                    categoryFragment.getSwipedNote(), folder.getAbsolutePath());
            exportDialog.show();
        } else {
            Logger.warning(TAG, "Neither MainRecyclerFragment nor CategoryRecyclerFragment are visible");
        }
    }

    /**
     * Logs threadMessage and then calls onComplete with true on the calling thread, before this
     * method returns.
     */
    public void runThenNotify(final String threadMessage, final BooleanListener onComplete) {
        runWithMessage(threadMessage,
                () -> onComplete.onValueChanged(true));
    }

    /**
     * work runs right after the log line on the caller's thread, and any exception it throws goes
     * to the caller.
     */
    private void runWithMessage(final String threadMessage, final Runnable work) {
        Logger.info(TAG, threadMessage);
        work.run();
    }

    /**
     * Finds the requested fragments again by their tags, if they are already set
     *
     * @param findMainFragment  Whether to find or leave the Main fragment as is
     * @param findCatFragment   Whether to find or leave the Category fragment as is
     * @param findTrashFragment Whether to find or leave the Trash fragment as is
     */
    @Override
    protected void findFragmentsByTag(final boolean findMainFragment,
                               final boolean findCatFragment,
                               final boolean findTrashFragment) {
        Logger.info(TAG, "findFragmentsByTag()");
        // After recreation initFragments is skipped, so the manager may still be null when results
        // arrive.
        if (fragmentManager == null) {
            Logger.debug(TAG, "Fragment manager is null, initializing now");
            fragmentManager = getSupportFragmentManager();
        }
        // Only fields that are already non-null are refreshed; a field that is null stays null
        // even if the manager holds a fragment under that tag.
        if (findMainFragment && mainListFragment != null) {
            mainListFragment = (MainRecyclerFragment) fragmentManager.findFragmentByTag(
                    "intent_fragment_main_list");
            Logger.debug(TAG, "Finding MainRecyclerFragment");
        }
        if (findCatFragment && categoryFragment != null) {
            categoryFragment = (CategoryFragment) fragmentManager.findFragmentByTag(
                    "intent_fragment_category_list");
            Logger.debug(TAG, "Finding CategoryRecyclerFragment");
        }
        if (findTrashFragment && trashFragment != null) {
            trashFragment = (TrashFragment) fragmentManager.findFragmentByTag(
                    "intent_fragment_trash_list");
            Logger.debug(TAG, "Finding TrashRecyclerFragment");
        }
    }

    /**
     * Replace current fragment
     */
    @Override
    protected boolean replaceFragment(final String fragmentTag, final Bundle args,
                                      final boolean clearBackStack) {
        Logger.info(TAG, "replaceNewFragment()");
        final Fragment fragment;
        // Any tag other than the main or trash tag yields a CategoryFragment, and only that branch
        // uses args. The new instance is also stored in the matching field, so later isVisible
        // checks find it.
        switch (fragmentTag) {
            case "intent_fragment_main_list":
                fragment = mainListFragment = new MainRecyclerFragment();
                break;
            case "intent_fragment_trash_list":
                fragment = trashFragment = new TrashFragment();
                break;
            default:
                fragment = categoryFragment = new CategoryFragment();
                if (args != null) {
                    fragment.setArguments(args);
                }
                break;
        }
        try {
            // With clearBackStack the whole back stack is cleared first, so back from the new
            // fragment does not return to earlier entries.
            if (clearBackStack) {
                Logger.debug(TAG, "Popping back stack");
                getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.layout_fragment_container_recycler,
                                fragment, fragmentTag)
                        .commit();
            } else {
                Logger.debug(TAG, "Not popping back stack");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.layout_fragment_container_recycler,
                                fragment, fragmentTag)
                        .commit();
            }
            // Returns true once the commit call returns; an exception while popping or committing
            // is logged and the method returns false.
            return true;
        } catch (final Exception e) {
            if (clearBackStack) {
                Logger.error(TAG, "Exception managing fragment stack", e);
            } else {
                Logger.error(TAG, "Exception replacing fragment stack", e);
            }
            Logger.warning(TAG,
                    "We shouldn't of gotten here! Replacement of new fragment failed");
        }
        return false;
    }

    @Override
    public void onAddCategory() {
        // Request code 7 makes onActivityResult only reselect the current list when a category was
        // added (1004).
        startActivityForResult(new Intent(this, AddCategoryActivity.class),
                7);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void showDefaultScreen() {
        // Only the visible one of main list or category list has its floating button hidden; the
        // trash fragment is not touched.
        if (mainListFragment != null && mainListFragment.isVisible()) {
            mainListFragment.hideFab();
        } else if (categoryFragment != null && categoryFragment.isVisible()) {
            categoryFragment.hideFab();
        }
    }

    /**
     * Delegates to the inherited navigate. Callers here pass task 1 with a TimedFlag naming the
     * drawer id to select, and task 2 with null after an editor result.
     */
    public void postListResult(final int taskId,
                               final TimedFlag timedFlag) {
        navigate(taskId, timedFlag);
    }

    /**
     * Reloads the first visible fragment in the order main, category, trash. dbUpdated makes it
     * re-read the fragment fields by tag first, and code 1009 also reattaches that fragment's
     * swipe helper.
     */
    public void restartLoader(final int code, final boolean dbUpdated) {
        Logger.info(TAG, "restartLoaderFragment()");
        if (dbUpdated) {
            findFragmentsByTag(true, true, true);
        }
        if (mainListFragment != null && mainListFragment.isVisible()) {
            Logger.debug(TAG, "Restarting loader of MainRecyclerFragment");
            mainListFragment.restartLoader();
            if (code == 1009) {
                mainListFragment.attachSwipeHelper();
            }
        } else if (categoryFragment != null && categoryFragment.isVisible()) {
            Logger.debug(TAG, "Restarting loader of CategoryRecyclerFragment");
            categoryFragment.restartLoader();

            if (code == 1009) {
                categoryFragment.attachSwipeHelper();
            }
        } else if (trashFragment != null && trashFragment.isVisible()) {
            Logger.debug(TAG, "Restarting loader of TrashRecyclerFragment");
            trashFragment.restartLoader();

            if (code == 1009) {
                trashFragment.attachSwipeHelper();
            }
        } else {
            Logger.warning(TAG, "Cannot restart loader of unknown fragment");
        }
    }

    @Override
    protected void prepareContent() {
        if (mainListFragment != null && mainListFragment.isVisible()) {
            mainListFragment.showFabDelayed(getResources()
                    .getInteger(R.integer.fab_show_animation_delay_on_result));
        } else if (categoryFragment != null && categoryFragment.isVisible()) {
            categoryFragment.showFabDelayed(getResources()
                    .getInteger(R.integer.fab_show_animation_delay_on_result));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent result) {
        Logger.info(TAG, "onActivityResult()");
        Logger.debug(TAG, "Result code: " + String.valueOf(resultCode));
        Logger.debug(TAG, "Request code: " + requestCode);
        // Cleared when a selection is already posted, so task 2 is not posted as well.
        boolean postRefresh = true;
        // The fields are refreshed by tag first, because the fragments may have been recreated
        // while the other activity was in front.
        findFragmentsByTag(true, true, true);
        if (requestCode == 1) {
            Logger.info(TAG, "1) requestCode == REQUEST_CODE_EDITOR_ACTIVITY && resultCode == RESULT_OK");
            // Restart loader and update drawer selection
            if (result != null) {
                if (result.hasExtra("key_restart_main_loader_and_update_selection") &&
                        mainListFragment != null && mainListFragment.isVisible()) {
                    mainListFragment.initNoteSelections();
                }
                // key_add_drawer_items makes the current list's drawer entry be reselected at
                // once, in place of the later refresh.
                if (result.hasExtra("key_add_drawer_items")) {
                    postListResult(1, new TimedFlag(true, getCurrentListId()));
                    postRefresh = false;
                }
            }
            // A non-OK editor result that carries a note id either reopens that note in the editor
            // (1012) or shows an undo snackbar in the visible list, passing the result code along.
            if (resultCode != RESULT_OK) {
                if (result != null) {
                    final int noteId = result.getIntExtra("key_note_id", -1);
                    if (noteId != -1) {
                        if (resultCode == 1012) {
                            AppNavigator.openEditor(this, noteId, null);
                        } else if (mainListFragment != null && mainListFragment.isVisible()) {
                            Logger.debug(TAG, "Displaying undo note action of MainRecyclerFragment");
                            mainListFragment.showUndoSnackbar(noteId, resultCode);
                        } else if (categoryFragment != null && categoryFragment.isVisible()) {
                            Logger.debug(TAG, "Displaying undo note action of CategoryRecyclerFragment");
                            categoryFragment.showUndoSnackbar(noteId, resultCode);
                        }
                    }
                }
            }
            restartLoader(resultCode, false);
            if (postRefresh) {
                postListResult(2, null);
            }
        } else if (requestCode == 2) {
            // Settings result 1007 triggers the full drawer reselection; any other code refreshes
            // the options menu and reloads the visible list.
            Logger.info(TAG, "3) requestCode == REQUEST_CODE_SETTING_ACTIVITY");
            if (resultCode ==
                    1007) {
                Logger.info(TAG, "resultCode == RESULT_UPDATE_NAVIGATION_DRAWER");
                handleActivityResultSelection(resultCode, -1);
            } else {
                Logger.info(TAG, "resultCode == 'else'");
                invalidateOptionsMenu();
                restartLoader(resultCode, false);
            }
        } else if (requestCode ==
                5 &&
                resultCode ==
                        1011) {
            // Only a successful restore (1011) is handled here; other backup results reach
            // prepareContent alone.
            Logger.info(TAG, "4)  requestCode == REQUEST_CODE_BACKUP_RESTORE_ACTIVITY && resultCode == RESULT_RESTORED_BACKUP");
            handleActivityResultSelection(resultCode, -1);
        } else if (requestCode ==
                6) {
            Logger.info(TAG, "5)  requestCode == REQUEST_CODE_ADD_CATEGORY_ACTIVITY");
            // A new category (1004) is loaded by id. If the category list is not visible, API 24
            // and above clears the back stack and puts in a new CategoryFragment that gets the
            // category as a parcel. Below 24, or if that throws IllegalStateException, only the
            // current list is reselected.
            if (resultCode == 1004) {
                Logger.info(TAG, "resultCode == RESULT_CATEGORY_ADDED");
                final int categoryId = result != null ?
                        result.getIntExtra("key_category_id", -1) : -1;
                if (categoryId != -1) {
                    final Category category =
                            CategoryTableHelper.getCategoryById(this, categoryId);
                    Logger.debug(TAG, "Category data received:");
                    NoOpHooks.configureCategory(category, TAG, true);

                    if (categoryFragment == null || !categoryFragment.isVisible()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Logger.debug(TAG, "SDK_INT >= 24");
                            Logger.debug(TAG, "Creating a new instance of Category Fragment Recycler");
                            try {
                                // Create Category Recycler Fragment instance and clear
                                // BackStack completely
                                final Bundle args = new Bundle();
                                args.putParcelable(
                                        "key_dcategory_parcel",
                                        category);
                                categoryFragment = new CategoryFragment();
                                categoryFragment.setArguments(args);
                                getSupportFragmentManager()
                                        .popBackStack(null,
                                                FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.layout_fragment_container_recycler,
                                                categoryFragment,
                                                "intent_fragment_category_list")
                                        .commit();
                                // previousId and lastCategoryId are set before posting, so the
                                // drawer and later results agree on the new category.
                                lastCategoryId = category.getId();
                                previousId = lastCategoryId;
                                // Select the last item
                                postListResult(1,
                                        new TimedFlag(true,
                                                category.getId()));
                            } catch (final IllegalStateException e) {
                                Logger.error(TAG, "IllegalStateException managing fragment stack", e);
                                // Select the last item
                                postListResult(1,
                                        new TimedFlag(true,
                                                getCurrentListId()));
                            }
                        } else {
                            Logger.debug(TAG, "SDK_INT < 24");
                            // Select the last item
                            postListResult(1, new TimedFlag(
                                    true, getCurrentListId()));
                        }
                    } else {
                        Logger.debug(TAG, "Category Recycler Fragment is not null and is visible");
                        categoryFragment.setCategory(category);
                        // Select the last item
                        postListResult(1, new TimedFlag(true, category.getId()));
                    }
                }
            } else if (resultCode ==
                    1005) {
                Logger.info(TAG, "resultCode == RESULT_CATEGORY_UPDATED");
                // Without a result intent the update is ignored; a missing id arrives as -1, which
                // skips the category branch of handleActivityResultSelection.
                if (result != null) {
                    final int categoryId = result.getIntExtra("key_category_id",
                            -1);
                    if (categoryId == -1) {
                        handleActivityResultSelection(resultCode, -1);
                    } else {
                        handleActivityResultSelection(resultCode, categoryId);
                    }
                }
            } else if (resultCode == 1010) {
                Logger.info(TAG, "resultCode == RESULT_CATEGORY_DELETED");
                handleActivityResultSelection(resultCode, -1);
            }
        } else if (requestCode == 7 &&
                resultCode == 1004) {
            Logger.info(TAG, "6)  requestCode == REQUEST_CODE_ADD_CATEGORY_CONTEXT_MENU && resultCode == RESULT_CATEGORY_ADDED");
            postListResult(1, new TimedFlag(true, getCurrentListId()));
        }
        // Runs after every request code, so the visible list's floating button is reshown even
        // when no branch matched.
        prepareContent();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order. If the drawer is open, it is closed. Else, if the current
        // selection is not 600, selectedId becomes 600 and the drawer click handler runs. Else exit
        // is confirmed.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (drawer.getCurrentSelection() != 600L) {
            drawer.setSelection(600L);
            selectedId = 600L;
            pendingNavigation = true;
            handleDrawerItemClick();
        } else if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;

            final Snackbar snackbar = Snackbar.make(
                    findViewById(R.id.layout_coordinator_fragment_list),
                    R.string.exit_the_app,
                    Snackbar.LENGTH_SHORT)
                    .setAction(R.string.md_yes, view -> finish())
                    .setActionTextColor(ColorUtils.getThemeColor(MainActivity.this,
                            R.attr.fabColorNormal,
                            ContextCompat.getColor(MainActivity.this,
                                    R.color.color_accent_light)))
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(final Snackbar transientBottomBar,
                                                final int event) {
                            super.onDismissed(transientBottomBar, event);

                            // Swiping the snackbar away cancels the pending exit at once instead
                            // of waiting for the timer.
                            if (event ==
                                    Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                                exitPending = false;
                            }
                        }
                    });
            snackbar.show();

            // Handler() uses this thread's looper, so the reset runs on the UI thread 2000 ms
            // later.
            new Handler().postDelayed(() -> exitPending = false, 2000);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the startup screen is shown first; any exception from it is logged, so
        // initFragments still runs.
        if (savedInstanceState == null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        new StartupManager(MainActivity.this)
                                .showScreen(true);
                    } catch (final Exception e) {
                        Logger.error(TAG,
                                "Exception executing show screen of change-log dialog", e);
                    }
                }
            }.run();

            initFragments();
        }
        // Called on every creation, including recreation after a configuration change.
        RateAppHelper.recordLaunch(this);
    }

    /**
     * After a category is deleted, shows a success toast and picks the drawer entry: the main list
     * (600) if the category list was on screen, otherwise the current list's id.
     * handleDrawerItemClick then acts on that selectedId.
     */
    public void onCategoryDeleted() {
        Logger.info(TAG, "categoryDeletedResult()");
        long drawerId = 0;
        Logger.debug(TAG, "Creating an instance of Main Recycler Fragment, after removing a Category");
        es.dmoral.toasty.Toasty.success(this, getString(R.string.category_deleted),
                Toast.LENGTH_SHORT).show();
        if (categoryFragment != null && categoryFragment.isVisible()) {
            drawerId = 600L;
            // Select the main list option
            selectedId = drawerId;
            postListResult(1, new TimedFlag(true, drawerId));
        } else {
            drawerId = getCurrentListId();
            selectedId = drawerId;
            postListResult(1, new TimedFlag(true, drawerId));
        }
        handleDrawerItemClick();
    }

    /**
     * Returns the drawer id of the visible list, checking main, then trash, then category, and -1
     * if none of them is visible.
     */
    private long getCurrentListId() {
        if (mainListFragment != null && mainListFragment.isVisible()) {
            return mainListFragment.getCurrentScreenId();
        } else if (trashFragment != null && trashFragment.isVisible()) {
            return 606L;
        } else if (categoryFragment != null && categoryFragment.isVisible()) {
            return categoryFragment.getCategoryId();
        } else {
            return -1;
        }
    }
}
