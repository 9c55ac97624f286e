/*
 * Lets the user pick, add or remove a category for one note through a list dialog. show() loads
 * all categories into the categories field, builds the adapter from that field, adds the remove
 * button when the note already has a category, then stores the built dialog in the dialog field so
 * the add handler can dismiss it. A pick or removal always changes the in-memory note first. From
 * an EditorActivity the change is only reported through the listener. From a MainActivity it is
 * written to the note table by note id, the loader is restarted and list result 2 is posted.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.app.Activity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.adapter.CategoryAdapter;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.Logger;

import java.util.List;

public class CategoryDialog {

    /** Log tag */
    private static final String TAG = "a";

    /** Context */
    private final Activity activity;

    /** Current note */
    private final Note note;

    /** Category ID of the note when the dialog was created */
    private final String originalCategoryUuid;

    /** Dialog instance */
    private MaterialDialog dialog;

    /** List of categories */
    private List<Category> categories;

    /** Listener */
    private Listener listener;


    /* Public constructor */
    public CategoryDialog(Activity activity, Note note, Listener listener){
        this.activity = activity;
        this.note = note;
        // Read before any click can call setCategoryId, so it keeps the id the note had when the
        // dialog opened and is handed unchanged to the CategoryAdapter.
        originalCategoryUuid = note.getCategoryId();

        // With no listener the field stays null, which is why every listener call below is guarded
        // by a null check.
        if (listener != null){
            this.listener = listener;
        }
    }


    /**
     * Build remove category button - only displays if note is categorized
     * Uses an onClick call
     * @param builder Builder
     */
    private void addRemoveButton(MaterialDialog.Builder builder){

        /* Only display remove button if note is already categorized */
        if (!TextUtils.isEmpty(note.getCategoryId())) {

            // An empty category id means the note is uncategorized, so such a note never gets this
            // neutral button.
            builder.neutralText(R.string.md_remove_current)
                    .onNeutral((materialDialog, which) -> {

                        // The empty string is the "no category" value, and it is set on the note
                        // before the activity branches so both branches see it.
                        note.setCategoryId("");

                        /* EditorActivity */
                        if (activity instanceof EditorActivity) {
                            Logger.info(TAG, "Activity is an instance of EditorActivity");

                            if (listener != null) {
                                // An empty name tells the editor the category was cleared; this
                                // branch writes nothing to the database.
                                listener.onCategorySet("");
                            }
                        }

                        /* MainActivity */
                        else if (activity instanceof MainActivity) {
                            Logger.info(TAG, "Activity is an instance of MainActivity");

                            // The empty id is stored right away by note id, and the loader restart
                            // and result 2 that follow make the list show the change.
                            NoteTableHelper.setNoteCategoryId(activity, note.getId(), "");

                            try {
                                ((MainActivity) activity).restartLoader(0, true);
                                ((MainActivity) activity).postListResult(2, null);
                            } catch (ClassCastException e){
                                Logger.error(TAG, "ClassCastException casting to MainActivity.class", e);
                            }
                        }
                    });
        }
    }


    /**
     * Build dialog structure
     * @return MaterialDialog.Builder
     */
    private MaterialDialog.Builder buildCategoryBuilder(){

        // The positive button does not confirm a choice; it leaves the dialog for the add-category
        // flow, tinted with the note's visible color.
        return new MaterialDialog.Builder(activity)
                .title(R.string.md_categorize_as)
                .positiveText(R.string.nav_add_category)
                .positiveColor(note.getVisibleColor())
                .onPositive((materialDialog, which) -> {

                    /* From EditorActivity */
                    if (activity instanceof EditorActivity) {

                        Logger.info(TAG, "Activity is an instance of EditorActivity");
                        // Uses the field assigned in show(); a click can only come after show()
                        // has built the dialog and stored it.
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onAddCategory(); // cast via interface to EditorActivity
                        }
                    }

                    /* From MainActivity */
                    else if (activity instanceof MainActivity) {

                        Logger.info(TAG, "Activity is an instance of MainActivity");
                        dialog.dismiss();

                        try {
                            ((MainActivity) activity).onAddCategory(); // cast to MainActivity and call onAddCategory() directly
                        } catch (ClassCastException e){
                            Logger.error(TAG, "ClassCastException casting to MainActivity.class", e);
                        }
                    }
                });
    }


    /**
     * Build list of categories
     * Uses an onClick call
     * @return CategoryAdapter
     */
    private CategoryAdapter buildCategoryAdapter(){
        // The adapter receives the categories field as it stands when this runs, so show() must
        // fill that field first.
        return new CategoryAdapter(activity, categories, note,
                originalCategoryUuid, (materialDialog, index, item) -> {
                    Logger.debug(TAG, "onDialogItemClicked()");
                    Logger.info(TAG, "Index: " + index);

                    // The clicked item is cast straight to Category, so the adapter's items must
                    // be Category objects.
                    Category category = (Category) item;

                    /* Debugging */
                    NoOpHooks.configureCategory(category, TAG, false);

                    /* Update note category UUID */
                    note.setCategoryId(category.getUuid());

                    /* EditorActivity */
                    if (activity instanceof EditorActivity) {
                        Logger.info(TAG, "Activity is an instance of EditorActivity");

                        if (listener != null) {
                            // The editor is given the category title, not its UUID, though the
                            // note itself holds the UUID set above.
                            listener.onCategorySet(category.getTitle());
                        }
                    }

                    /* MainActivity */
                    else if (activity instanceof MainActivity) {
                        Logger.info(TAG, "Activity is an instance of MainActivity");

                        // Unlike the editor branch, the main list persists the new UUID at once,
                        // before reloading.
                        NoteTableHelper.setNoteCategoryId(activity, note.getId(), category.getUuid());

                        try {
                            ((MainActivity) activity).restartLoader(0, true);
                            ((MainActivity) activity).postListResult(2, null);
                        } catch (ClassCastException e){
                            Logger.error(TAG, "ClassCastException casting to MainActivity.class", e);
                        }
                    }

                    // Dismissed after either branch runs, and also when the activity is neither
                    // type.
                    materialDialog.dismiss();
                });
    }


    /**
     * Show category dialog
     */
    public void show() {
        Logger.debug(TAG, "showCategoryDialog()");

        /* Build dialog */
        MaterialDialog.Builder builder = buildCategoryBuilder();
        // Must run before buildCategoryAdapter on the next lines, because that method reads this
        // field.
        categories = CategoryTableHelper.getListOfCategories(null, false);
        Logger.info(TAG, "Size of category list: " + categories.size());

        CategoryAdapter adapter = buildCategoryAdapter();
        // An empty list shows a message instead of the list; the adapter is still built but left
        // unused.
        if (categories.size() > 0){
            builder.adapter(adapter, null);
        } else {
            builder.content(R.string.md_no_categories_created);
        }

        // Added whatever the list size, so a categorized note can be cleared even when no
        // categories exist.
        addRemoveButton(builder);

        /* Show dialog */
        dialog = builder.build();
        // The field set just above is what the add-category handler dismisses.
        dialog.show();
    }


    /** Listener interface for activity communication */
    public interface Listener {
        /**
         * An empty name means the category was removed.
         */
        void onCategorySet(String categoryName);
        void onAddCategory();
    }
}
