/*
 * Drives navigation for the notes screens from a MaterialDrawer. Drawer item clicks and the header
 * image click only store a target id in selectedId and set pendingNavigation. The real work
 * happens once the drawer has closed, when the toggle's onDrawerClosed calls
 * handleDrawerItemClick. That dispatch reapplies a filter on the main list, shows the trash or a
 * category fragment, or opens another screen and then resets this one through showDefaultScreen.
 * onCreate builds the drawer, attaches the toggle and hands task 1 to a lazily created
 * DrawerController, while subclasses keep the three shared fragment fields current through
 * findFragmentsByTag.
 */
package com.jalbevio.dnotes;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.async.DrawerController;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.fragments.CategoryFragment;
import com.jalbevio.dnotes.fragments.MainRecyclerFragment;
import com.jalbevio.dnotes.fragments.TrashFragment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.TimedFlag;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.UriUtils;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;

/**
 * Base activity that owns the navigation drawer. It sends drawer selections either to the list
 * fragments or to other screens. Subclasses supply fragment lookup, fragment replacement, content
 * preparation and the default screen.
 */
public abstract class BaseNavigationActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Built once in setupDrawer during onCreate; the toggle setup, the dispatch and
     * onSaveInstanceState all dereference it, so they rely on onCreate having run first.
     */
    protected Drawer drawer = null;
    /**
     * Identifier of the entry clicked last; onDrawerClosed dispatches when it differs from
     * previousId, the identifier handled last, or when pendingNavigation is set.
     */
    protected long selectedId = 0L;
    protected long previousId = 0L;
    /**
     * Set by every click path and cleared only at the end of handleDrawerItemClick, so clicking
     * the entry already handled still dispatches: the list entries then skip their work, while the
     * entries that open another screen open it again.
     */
    protected boolean pendingNavigation = false;
    protected DrawerController drawerController;

    /**
     * The ID of the last clicked category if a category item was recently
     * clicked
     */
    protected int lastCategoryId = 0;

    /**
     * Main fragment with an embedded RecyclerView that will host all the note
     * items
     */
    protected MainRecyclerFragment mainListFragment;

    /** Category fragment with an embedded RecyclerView -- related to the drawer */
    protected CategoryFragment categoryFragment;

    /**
     * Trash fragment with an embedded RecyclerView -- hosting all the deleted
     * notes
     */
    protected TrashFragment trashFragment;

    /**
     * Supplied by the subclass; handleDrawerItemClick calls findFragmentsByTag with all three
     * flags true, swaps content by tag through replaceFragment, and runs prepareContent after
     * switching the main list or updating a visible category fragment.
     */
    protected abstract void findFragmentsByTag(boolean findMainFragment, boolean findCatFragment, boolean findTrashFragment);
    protected abstract boolean replaceFragment(String tag, Bundle args, boolean clearBackStack);
    protected abstract void prepareContent();

    /**
     * Dispatches on selectedId. 600 to 605 filter the main list, 606 shows trash, 608 to 612 and
     * 616 open another screen. Any other id is a category. The fragments are re-read before any branch
     * runs.
     */
    protected void handleDrawerItemClick() {
        Logger.info(TAG, "handleDrawerItemClick()");
        findFragmentsByTag(true, true, true);

        switch ((int) selectedId) {
            case 600: {
                Logger.info(TAG, "MAIN_NOTE_ID");
                // Reselecting the filter handled last does nothing; otherwise the main list is put
                // back through replaceFragment with clearBackStack true when it is not visible,
                // then prepareContent runs and the filter is applied.
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    // The all-notes id passes a null bundle, while 601 to 605 also put their own
                    // id under key_note_search_filter.
                    mainListFragment.selectDrawerFilter(600, null);
                }
                break;
            }
            case 601: {
                Logger.info(TAG, "FAV_NOTE_ID");
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 601);
                    mainListFragment.selectDrawerFilter(601, bundle);
                }
                break;
            }
            case 602: {
                Logger.info(TAG, "ATTACHMENT_NOTE_ID");
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 602);
                    mainListFragment.selectDrawerFilter(602, bundle);
                }
                break;
            }
            case 603: {
                Logger.info(TAG, "REMINDER_NOTE_ID");
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 603);
                    mainListFragment.selectDrawerFilter(603, bundle);
                }
                break;
            }
            case 604: {
                Logger.info(TAG, "LOCK_NOTE_ID");
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 604);
                    mainListFragment.selectDrawerFilter(604, bundle);
                }
                break;
            }
            case 605: {
                Logger.info(TAG, "ARCHIVE_NOTE_ID");
                if (selectedId != previousId) {
                    if (mainListFragment != null && mainListFragment.isVisible()) {
                        Logger.debug(TAG, "Main Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Main Recycler Fragment is either not visible and/or null");
                        replaceFragment("intent_fragment_main_list", null, true);
                    }
                    prepareContent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_note_search_filter", 605);
                    mainListFragment.selectDrawerFilter(605, bundle);
                }
                break;
            }
            case 606: {
                Logger.info(TAG, "TRASH_NOTE_ID");
                if (selectedId != previousId) {
                    // If trash is already visible nothing changes; unlike the list filters, this
                    // branch never calls prepareContent.
                    if (trashFragment != null && trashFragment.isVisible()) {
                        Logger.debug(TAG, "Trash Recycler Fragment is visible and not null");
                    } else {
                        Logger.debug(TAG, "Trash Recycler Fragment is either not visible and/or null");

                        // Load the default screen first
                        showDefaultScreen();

                        // Runs after showDefaultScreen, so trash replaces whatever the default
                        // screen put in the container, with clearBackStack set.
                        replaceFragment("intent_fragment_trash_list", null, true);
                    }
                }
                break;
            }
            case 608: {
                Logger.info(TAG, "ADD_NEW_CATEGORY_ID");
                // Passes -1 where the long-click handler passes the clicked category's identifier.
                AppNavigator.openAddCategory(this, -1);
                // Once the other screen is opened, showDefaultScreen resets this activity's
                // content; 609 to 612 and 616 keep the same order.
                showDefaultScreen();
                break;
            }
            case 609: {
                Logger.info(TAG, "BACKUP_AND_RESTORE_ID");
                AppNavigator.openBackup(this);
                showDefaultScreen();
                break;
            }
            case 610: {
                Logger.info(TAG, "FEEDBACK_ID");
                AppNavigator.openFeedback(this);
                showDefaultScreen();
                break;
            }
            case 611: {
                Logger.info(TAG, "SETTINGS_ID");
                AppNavigator.openSettings(this, null);
                showDefaultScreen();
                break;
            }
            case 612: {
                Logger.info(TAG, "ABOUT_ID");
                AppNavigator.openAbout(this);
                showDefaultScreen();
                break;
            }
            case 616: {
                Logger.info(TAG, "NEW_DRAWER_HEADER_IMAGE_ID");
                // Reuses the settings screen but passes an action string where the 611 branch
                // passes null.
                AppNavigator.openSettings(this, "action_select_navigation_drawer_image");
                showDefaultScreen();
                break;
            }
            default: {
                Logger.info(TAG, "default (Existing Category):");

                // Looks the category up by selectedId narrowed to int; from here on the branch
                // compares category.getId() with lastCategoryId, and previousId is not checked at
                // all.
                Category category = CategoryTableHelper.getCategoryById(this, (int) selectedId);
                Logger.debug(TAG, "Last clicked category ID: " + lastCategoryId + " AND new clicked category ID: " + category.getId());

                NoOpHooks.configureCategory(category, TAG, true);

                // A visible category fragment is reused through setCategory only when the id
                // differs from lastCategoryId, so clicking the category already shown leaves it
                // untouched and skips prepareContent.
                if (categoryFragment != null && categoryFragment.isVisible()) {
                    if (lastCategoryId != category.getId()) {
                        Logger.debug(TAG, "Updating existing category instance with a new DCategory object");
                        categoryFragment.setCategory(category);
                        lastCategoryId = category.getId();

                        prepareContent();
                    } else {
                        Logger.debug(TAG, "Category instance with the same ID already exists");
                    }
                } else {
                    Logger.debug(TAG, "Category Recycler Fragment is not visible and/or is null");
                    Logger.debug(TAG, "Creating a new instance of Category Fragment Recycler");

                    // Recorded before the fragment is built, so a later click on the same category
                    // is caught by the reuse check above.
                    lastCategoryId = category.getId();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key_dcategory_parcel", category);
                    categoryFragment = new CategoryFragment();
                    categoryFragment.setArguments(bundle);

                    // A failure in popping or committing is only logged; by then lastCategoryId
                    // and categoryFragment already refer to the new category.
                    try {
                        // Pop the whole back stack before showing the category list
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment_container_recycler,
                                categoryFragment, "intent_fragment_category_list").commit();
                    } catch (Exception e) {
                        Logger.error(TAG, "Exception managing fragment stack", e);
                    }
                }
                break;
            }
        }
        // Updated after every branch, including the category and screen-opening ones, so the list
        // branches can recognise a repeat selection on the next close.
        previousId = selectedId;

        drawer.closeDrawer();
        // Cleared last, so a later close with the same selection and no new click skips the
        // dispatch.
        pendingNavigation = false;
    }

    protected abstract void showDefaultScreen();

    private void setupDrawerHeader(DrawerBuilder drawerBuilder) {
        // With no stored preference the URI of the bundled default drawable is used, so the header
        // is skipped only when the stored value is null or empty.
        final String uri = prefs.getString("settings_drawer_image_uri", String.valueOf(UriUtils.getResourceUri(R.drawable.bg_pencils_camera)));

        if (!TextUtils.isEmpty(uri)) {
            FrameLayout header = (FrameLayout) getLayoutInflater().inflate(R.layout.drawer_header, null, false);
            // Tapping the header image queues id 616 and closes the drawer, so onDrawerClosed runs
            // the same dispatch as a menu click.
            header.findViewById(R.id.image_select_new_image_header).setOnClickListener(view -> {
                drawer.closeDrawer();
                selectedId = 616L;
                pendingNavigation = true;
            });
            // getDimension returns pixels while the builder takes dp, so each size is divided by
            // the display density; for example 560 px at density 3.5 gives 160 dp, then cast to
            // int.
            drawerBuilder.withDrawerWidthDp((int) (getResources().getDimension(R.dimen.nav_drawer_width) / getResources().getDisplayMetrics().density))
                    .withHeader(header)
                    .withHeaderHeight(com.mikepenz.materialdrawer.holder.DimenHolder.fromDp((int) (getResources().getDimension(R.dimen.nav_drawer_height) / getResources().getDisplayMetrics().density)));

            // The signature is the current time, so each build asks for a fresh load instead of a
            // cached header, and a new image stored under the same URI is shown.
            ImageLoader.getImageManager(header.getContext()).loadString(uri)
                    .setPlaceholderRes(R.drawable.bg_pencils_camera)
                    .setSignature(new com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis()))
                    .into((ImageView) header.findViewById(R.id.image_drawer_header));
        }
    }

    private void setupDrawer(Bundle savedInstanceState) {
        // The drawer is built only while null; the toggle setup and the initial navigate below run
        // on every call regardless.
        if (drawer == null) {
            DrawerBuilder drawerBuilder = new DrawerBuilder()
                    .withActivity(this)
                    .withTranslucentStatusBar(true)
                    .withToolbar(getToolbar())
                    .withActionBarDrawerToggleAnimated(true)
                    .withOnDrawerItemClickListener((Drawer.OnDrawerItemClickListener) (view, position, drawerItem) -> {
                        Logger.info(TAG, "onItemClick()");

                        // Only records the target and marks it pending; returning false lets the
                        // drawer close itself, and the navigation then runs from onDrawerClosed.
                        selectedId = drawerItem.getIdentifier();
                        pendingNavigation = true;

                        Logger.debug(TAG, "Clicked menu item ID: " + selectedId);

                        return false;
                    })
                    .withOnDrawerItemLongClickListener((Drawer.OnDrawerItemLongClickListener) (view, position, drawerItem) -> {

                        Logger.info(TAG, "onItemLongClick()");

                        int drawerItemId = (int) drawerItem.getIdentifier();
                        Logger.debug(TAG, "Clicked menu item ID: " + drawerItemId);

                        // Identifiers below 600 belong to categories
                        if (drawerItemId > 0 && drawerItemId < 600) {
                            Logger.debug(TAG, "Category item long clicked!");

                            try {
                                // Opens the category editor at once without touching selectedId or
                                // pendingNavigation, so closing the drawer afterwards triggers no
                                // new dispatch.
                                AppNavigator.openAddCategory(this, drawerItemId);

                                // The drawer is closed 700 ms later through a Handler on the
                                // listener's thread rather than immediately; a failure opening the
                                // editor is only logged.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    // Close drawer
                                    drawer.closeDrawer();
                                }, 700);
                            } catch (Exception e) {
                                Logger.error(TAG, "Exception creating AddCategoryActivity", e);
                            }

                            // Returning true consumes the long click for category ids; any other
                            // id falls through and returns false.
                            return true;
                        }

                        return false;
                    })
                    .withSavedInstance(savedInstanceState);

            // The header is added to the builder before build() so it becomes part of the built
            // drawer.
            setupDrawerHeader(drawerBuilder);

            drawer = drawerBuilder.build();

            drawer.getRecyclerView().setVerticalScrollBarEnabled(false);
        }

        setupDrawerToggle();
        // Runs task 1 with TimedFlag(false, 600L) on every call; the DrawerController is created
        // here on first use, after the drawer exists.
        navigate(1, new TimedFlag(false, 600L));
    }

    private void setupDrawerToggle() {
        // This toggle animates the toolbar icon and also carries the navigation callbacks below.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this,
                drawer.getDrawerLayout(), getToolbar(),
                R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // At most one fragment closes its search view, checked in the order main, category, trash.
                if (mainListFragment != null && mainListFragment.isVisible()) {
                    mainListFragment.closeSearchView();
                } else if (categoryFragment != null && categoryFragment.isVisible()) {
                    categoryFragment.closeSearchView();
                } else if (trashFragment != null && trashFragment.isVisible()) {
                    trashFragment.closeSearchView();
                }

                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Handling the drawer navigation or the menu click
                if (selectedId != previousId || pendingNavigation) {
                    handleDrawerItemClick();
                }

                super.onDrawerClosed(drawerView);
            }
        };
        drawer.setActionBarDrawerToggle(toggle);
        // Guarded because the drawer toggle may be null here. onPostCreate instead catches the
        // NullPointerException.
        if (drawer.getActionBarDrawerToggle() != null) {
            drawer.getActionBarDrawerToggle().syncState();
        }

        // Registered as a DrawerListener on the layout so that onDrawerOpened and onDrawerClosed
        // above are actually called.
        drawer.getDrawerLayout().addDrawerListener(toggle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because setupDrawer reads getToolbar() and prefs from the base
        // class.
        setupDrawer(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        /*
         * Additional check to sync the state of the drawer toggle icon and the
         * drawer itself
         */
        try {
            // A missing toggle is only logged; super.onPostCreate still runs afterwards.
            drawer.getActionBarDrawerToggle().syncState();
        } catch (NullPointerException e) {
            Logger.error(TAG, "NullPointerException syncing drawer actionbar toggle", e);
        }

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The drawer writes its state into outState before the base class saves it; setupDrawer
        // hands the restored bundle back through withSavedInstance.
        Logger.info(TAG, "onSaveInstanceState()");

        // add the values which need to be saved from the drawer to the bundle
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    protected void navigate(int taskId, TimedFlag timedFlag) {
        // Built lazily on the first call so it receives the drawer just created in setupDrawer;
        // later tasks reuse the same controller and drawer reference.
        if (drawerController == null) {
            drawerController = new DrawerController(getApplicationContext(), drawer);
        }
        drawerController.runTask(taskId, timedFlag);
    }
}
