/*
 * Builds a navigation drawer's items and fills in note-count badges, each job on an AsyncTask that
 * reads the database in doInBackground and changes the drawer only in onPostExecute on the UI
 * thread. runTask picks the job: 1 rebuilds the item list from fixed entries, the user's ordered
 * shortcut choice and one entry per category, then starts job 2 itself. Job 2 counts notes per
 * filter and per category and sets them as badges. Both jobs use the same identifiers, 600 to 606
 * plus category ids, so badges land on the items built by job 1.
 */
package com.jalbevio.dnotes.async;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.NavItem;
import com.jalbevio.dnotes.model.TimedFlag;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.NoteSelections;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.StringUtils;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerController {
    private static final String tag = "g";

    private final Context context;
    private final Drawer drawer;
    private final PrefsHelper settings;

    public DrawerController(Context ctx, Drawer drawer) {
        this.context = ctx;
        this.drawer = drawer;
        settings = PrefsHelper.getInstance(context);
    }

    /**
     * Task 1 needs a non-null flag, so runTask(1, null) does nothing, as does any id other than 1
     * or 2. A new task object is made each call because an AsyncTask instance can be executed only
     * once. Exceptions thrown while starting the task are logged, not rethrown.
     */
    public void runTask(int taskId, TimedFlag timedFlag) {
        Logger.debug(tag, "executeMyAsyncTask()");
        try {
            if (taskId == 1 && timedFlag != null) {
                new DrawerItemsTask().execute(timedFlag);
            }
            else if (taskId == 2) {
                new BadgeUpdateTask().execute();
            }
        }
        catch (Exception ex) {
            Logger.debug(tag, "Exception executing Async Task with ID: " + taskId, ex);
        }
    }

    /**
     * Collects badge values off the UI thread and applies them afterwards. The list belongs to
     * this instance, so each run starts empty.
     */
    private class BadgeUpdateTask extends AsyncTask<Void, Void, Void> {
        private final List<NavItem> badges = new ArrayList<>();

        /**
         * Adds one badge per category, keyed by the category id, which is the same identifier the
         * category drawer items are given. Only the id and uuid columns are loaded, since the
         * count query needs only the quoted uuid. The try wraps the whole loop, so one failing
         * count stops the badges for the remaining categories while those already added are kept.
         */
        private void updateCategoryBadges(NoteSelections selections) {
            Logger.debug(tag, "UpdateBadgesAsync - updateCategoryBadges()");
            int noteCount;
            List<Category> categories = CategoryTableHelper.getListOfCategories(new String[]{"_id", "uuid"}, false);
            try {
                for (Category category : categories) {
                    noteCount = NoteTableHelper.countNotes(context, selections.categoryNotes(category.getQuotedUuid()));
                    badges.add(new NavItem(category.getId(), new StringHolder(String.valueOf(noteCount))));
                }
            }
            catch (Exception ex) {
                Logger.debug(tag, "Exception updating drawer count badges", ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.debug(tag, "UpdateBadgesAsync - doInBackground()");
            int noteCount;

            NoteSelections selections = new NoteSelections();

            noteCount = NoteTableHelper.countNotes(context, selections.activeNotes());
            badges.add(new NavItem(600, new StringHolder(String.valueOf(noteCount))));

            noteCount = NoteTableHelper.countNotes(context, selections.favouriteNotes());
            badges.add(new NavItem(601, new StringHolder(String.valueOf(noteCount))));

            noteCount = NoteTableHelper.countNotes(context, selections.attachmentNotes());
            badges.add(new NavItem(602, new StringHolder(String.valueOf(noteCount))));

            noteCount = NoteTableHelper.countNotes(context, selections.reminderNotes());
            badges.add(new NavItem(603, new StringHolder(String.valueOf(noteCount))));

            noteCount = NoteTableHelper.countNotes(context, selections.lockedNotes());
            badges.add(new NavItem(604, new StringHolder(String.valueOf(noteCount))));

            noteCount = NoteTableHelper.countNotes(context, selections.archivedNotes());
            badges.add(new NavItem(605, new StringHolder(String.valueOf(noteCount))));

            // Unlike the other counts, the trash count uses a literal selection rather than a
            // NoteSelections method.
            noteCount = NoteTableHelper.countNotes(context, "is_trash = 1");
            badges.add(new NavItem(606, new StringHolder(String.valueOf(noteCount))));

            updateCategoryBadges(selections);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.debug(tag, "UpdateBadgesAsync - onPostExecute()");
            if (drawer != null) {
                for (NavItem item : badges) {
                    drawer.updateBadge(item.getItemId(), item.getItem());
                }
            }
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Builds the full item list in the background; onPostExecute then adds it to the drawer and
     * selects an item.
     */
    private class DrawerItemsTask extends AsyncTask<TimedFlag, Void, Void> {
        private final List<com.mikepenz.materialdrawer.model.interfaces.IDrawerItem> items = new ArrayList<>();
        /**
         * Set from the flag's enabled state: whether the drawer is emptied before the new items
         * are added.
         */
        private boolean clearFirst;
        /**
         * The identifier of the item to select afterwards, taken from the flag's timestamp; -1
         * means keep the current selection.
         */
        private long selectedId;

        /**
         * Adds one selectable item per category, in the order the helper returns them. The
         * identifier is the category id, which lets the badge task address the same item.
         */
        private void addCategoryItems() {
            Logger.debug(tag, "addCategoryDrawerItems()");
            List<Category> categories = CategoryTableHelper.getListOfCategories(null, false);
            for (Category category : categories) {
                NoOpHooks.configureCategory(category, tag, true);
                try {
                    Drawable icon;
                    // From Lollipop on, a colour filter tints the drawable directly; older
                    // versions wrap it with DrawableCompat and tint the wrapper. A category whose
                    // hidden value is 0 gets the filled label icon; any other value gets the
                    // outline one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (category.getHidden() == 0) {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_label_white_48);
                        }
                        else {
                            icon = ContextCompat.getDrawable(context, R.drawable.ic_label_outline_white_48);
                        }
                        // mutate gives this drawable its own state, so the tint does not spread to
                        // other uses of the same resource, such as other categories' icons.
                        icon.mutate().setColorFilter(category.getColor(), PorterDuff.Mode.SRC_IN);
                    }
                    else {
                        if (category.getHidden() == 0) {
                            icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_label_white_48));
                        }
                        else {
                            icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_label_outline_white_48));
                        }
                        DrawableCompat.setTint(icon.mutate(), category.getColor());
                    }

                    items.add(new PrimaryDrawerItem().withName(category.getTitle())
                            .withIcon(icon)
                            .withIdentifier((long) category.getId())
                            .withSelectable(true)
                            .withBadgeStyle(new BadgeStyle()));
                }
                catch (Exception ex) {
                    Logger.debug(tag, "Exception tinting category icon drawable", ex);
                }
            }
        }

        @Override
        protected Void doInBackground(TimedFlag... timedFlag) {
            Logger.debug(tag, "AddDrawerItemsAsync - doInBackground()");
            // A null first flag falls back to clearing the drawer and selecting the notes entry,
            // 600.
            if (timedFlag[0] != null) {
                clearFirst = timedFlag[0].isEnabled();
                selectedId = timedFlag[0].getTimestamp();
            }
            else {
                Logger.warning(tag, "Array index out of bounds");
                clearFirst = true;
                selectedId = 600L;
            }

            // Navigation Drawer top items
            items.add(new PrimaryDrawerItem().withName(R.string.nav_notes).withIcon(R.drawable.ic_create_white_24).withIconTintingEnabled(true).withIdentifier(600L).withSelectable(true).withBadgeStyle(new BadgeStyle()));

            // Navigation Drawer top items - based upon order defined in the settings array
            final List<Integer> settingsLinks = StringUtils.split(settings.getString("settings_navigation_drawer_show", "0,1,2,3"), ",");
            // The setting lists shortcut indexes in display order: 0 favourites, 1 attachments, 2
            // reminders, 3 locked. The default "0,1,2,3" shows all four; "2,0" would show
            // reminders then favourites and leave out the other two. Unknown indexes are logged
            // and skipped.
            for (Integer settingsLink : settingsLinks) {
                if (settingsLink.equals(0)) {
                    items.add(new PrimaryDrawerItem().withName(R.string.nav_favorite).withIcon(R.drawable.ic_star_white).withIconTintingEnabled(true).withIdentifier(601L).withSelectable(true).withBadgeStyle(new BadgeStyle()));
                }
                else if (settingsLink.equals(1)) {
                    items.add(new PrimaryDrawerItem().withName(R.string.nav_attachment).withIcon(R.drawable.ic_attachment_white_24).withIconTintingEnabled(true).withIdentifier(602L).withSelectable(true).withBadgeStyle(new BadgeStyle()));
                }
                else if (settingsLink.equals(2)) {
                    items.add(new PrimaryDrawerItem().withName(R.string.nav_reminder).withIcon(R.drawable.ic_alarm_on_white_24).withIconTintingEnabled(true).withIdentifier(603L).withSelectable(true).withBadgeStyle(new BadgeStyle()));
                }
                else if (settingsLink.equals(3)) {
                    items.add(new PrimaryDrawerItem().withName(R.string.nav_locked).withIcon(R.drawable.ic_lock_closed_white_48).withIconTintingEnabled(true).withIdentifier(604L).withSelectable(true).withBadgeStyle(new BadgeStyle()));
                }
                else {
                    Logger.warning(tag, "Unknown navigation drawer item index: " + settingsLink);
                }
            }

            // Archive and trash always follow the shortcuts, whatever the setting holds.
            items.add(new PrimaryDrawerItem().withName(R.string.nav_archive).withIcon(R.drawable.ic_archive_white_48).withIconTintingEnabled(true).withIdentifier(605L).withSelectable(true).withBadgeStyle(new BadgeStyle()));
            items.add(new PrimaryDrawerItem().withName(R.string.nav_trash).withIcon(R.drawable.ic_delete_white_48).withIconTintingEnabled(true).withIdentifier(606L).withSelectable(true).withBadgeStyle(new BadgeStyle()));

            // Navigation Drawer category items
            items.add(new SectionDrawerItem().withName(R.string.nav_categories).withIdentifier(607L));
            // Category entries sit between the categories section header, 607, and the
            // add-category action, 608.
            addCategoryItems();
            // Not selectable, so tapping it does not move the drawer's selection highlight.
            items.add(new PrimaryDrawerItem().withName(R.string.nav_add_category).withIcon(R.drawable.ic_add_white_48).withIconTintingEnabled(true).withIdentifier(608L).withSelectable(false));

            // Navigation Drawer settings items
            items.add(new DividerDrawerItem());
            // These actions are not selectable either. Display order does not follow the ids:
            // settings, 611, appears before feedback, 610.
            items.add(new PrimaryDrawerItem().withName(R.string.nav_backup_restore).withIcon(R.drawable.ic_settings_backup_restore_white_36).withIconTintingEnabled(true).withIdentifier(609L).withSelectable(false));
            items.add(new PrimaryDrawerItem().withName(R.string.nav_settings).withIcon(R.drawable.ic_settings_white_36).withIconTintingEnabled(true).withIdentifier(611L).withSelectable(false));
            // Navigation Drawer bottom menu items
            items.add(new DividerDrawerItem());
            items.add(new PrimaryDrawerItem().withName(R.string.nav_feedback).withIcon(R.drawable.ic_feedback_white_24).withIconTintingEnabled(true).withIdentifier(610L).withSelectable(false));
            items.add(new PrimaryDrawerItem().withName(R.string.nav_about).withIcon(R.drawable.ic_info_outline_white).withIconTintingEnabled(true).withIdentifier(612L).withSelectable(false));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.debug(tag, "AddDrawerItemsAsync - onPostExecute()");

            if (clearFirst) {
                Logger.info(tag, "Removing all items from drawer");
                drawer.removeAllItems();
            }

            for (com.mikepenz.materialdrawer.model.interfaces.IDrawerItem item : items) {
                drawer.addItem(item);
            }
            // Selection runs only after the items are added, so the chosen identifier can exist in
            // the drawer when it is set.
            if (selectedId != -1) {
                drawer.setSelection(selectedId);
            }
            else {
                Logger.info(tag, "Not updating drawer item selection");
            }

            Logger.info(tag, "Updating drawer item badges now");
            // Badges are requested only after the items exist, because updateBadge needs the
            // matching identifiers already in the drawer.
            runTask(2, null);

            super.onPostExecute(aVoid);
        }
    }

}
