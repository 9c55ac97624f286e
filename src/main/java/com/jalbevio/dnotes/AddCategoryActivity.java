/*
 * Creates or edits one category. It loads the category from the launching intent, or starts a
 * blank one with a random theme color and a fresh UUID; it lets the user change the title, color
 * and hidden flag; then it saves through CategoryTableHelper or the content provider and reports
 * back with a result code. onCreate must bind the views before initCategoryData, which writes into
 * them. The category field is the working copy that every handler shares, while originalCategory
 * is a snapshot used to detect edits and to choose the result code. Picking a color can also
 * recolor the category's notes when the user opts in.
 */
package com.jalbevio.dnotes;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;

import java.util.UUID;

public class AddCategoryActivity extends ActivityHost implements View.OnClickListener,
    com.afollestad.materialdialogs.color.ColorChooserDialog.ColorCallback {

  private static final String TAG = "AddCategoryActivity";

  /**
   * Working copy that every handler changes and that is written on save; it is non-null once
   * initCategoryData has run.
   */
  private Category category;
  /**
   * Snapshot taken before editing an existing category, or a blank Category for a new one;
   * finishEditing compares against it and setResultIntent checks it.
   */
  private Category originalCategory;
  /**
   * Set only from the color confirmation dialog; when true, finishEditing recolors the notes of
   * this category.
   */
  private boolean updateNotesWithColor = false;

  private EditText titleEditText;
  private ImageView visibilityIcon;
  private ImageView deleteIcon;
  private TextView titleTextView;
  private TextInputLayout categoryTitleLayout;

  private void initViews() {
    categoryTitleLayout = findViewById(R.id.layout_category_title);
    titleEditText = findViewById(R.id.edit_title_category);
    titleTextView = findViewById(R.id.text_add_edit_category);
    visibilityIcon = findViewById(R.id.image_category_visibility);
    deleteIcon = findViewById(R.id.image_category_delete);

    visibilityIcon.setOnClickListener(this);
    deleteIcon.setOnClickListener(this);
    findViewById(R.id.image_category_color).setOnClickListener(this);
    findViewById(R.id.button_category_ok).setOnClickListener(this);
    findViewById(R.id.button_category_cancel).setOnClickListener(this);
  }

  private void initCategoryData() {
    Logger.debug(TAG, "initCategoryData()");
    // The parcelable extra may be absent, which leaves category null for the fallback below.
    if (getIntent().getExtras() != null) {
      category = getIntent().getExtras().getParcelable("key_dcategory_parcel");
    }

    if (category == null) {
      category = new Category(); // Create blank category
    }

    if (category.isNew()) {
      // setCategoryColor does nothing while category is null, so this must follow the
      // blank-category fallback above.
      setCategoryColor(ColorUtils.getRandomThemeColor());
      category.setUuid(UUID.randomUUID().toString());
      titleTextView.setText(R.string.nav_add_category);
      deleteIcon.setEnabled(false);
      deleteIcon.setVisibility(View.GONE);
    } else {
      // Copied before any user edit, so differsFrom can detect changes later.
      originalCategory = new Category(category);
      NoOpHooks.configureCategory(category, TAG, false);
      setCategoryColor(category.getColor());
      titleEditText.setText(category.getTitle());
      titleTextView.setText(R.string.edit_category);
      // Hidden is stored as an int, with 1 meaning hidden.
      visibilityIcon.setImageResource(category.getHidden() == 1? R.drawable.ic_visibility_off_white_36 : R.drawable.ic_visibility_on_white_36);
    }

    // Ensures originalCategory is non-null for differsFrom and setResultIntent.
    if (originalCategory == null) {
      originalCategory = new Category();
    }
  }

  /**
   * Copies the title into the category and saves when the category is new or differs from the
   * snapshot. It then optionally pushes the category color onto notes selected by category_uuid;
   * that recolor runs even when no category change was saved.
   */
  private void finishEditing() {
    Logger.debug(TAG, "finishEditing()");
    category.setTitle(titleEditText.getText().toString());
    if (!category.isNew()) {
      if (category.differsFrom(originalCategory)) {
        Logger.info(TAG, "Saving changes made to existing category");
        saveCategory();
      } else {
        Logger.info(TAG, "No changes made to existing category");
      }
    } else {
      Logger.info(TAG, "Saving changes made to new category");
      saveCategory();
    }
    if (updateNotesWithColor) {
      Logger.info(TAG, "Updating notes with the same color as category");
      NoteTableHelper.updateNotesWithNewColor(this, "category_uuid = " + category.getQuotedUuid(), category.getColor());
    }
    NoOpHooks.configureCategory(category, TAG, false);
  }

  private void saveCategory() {
    Logger.debug(TAG, "saveCategory()");
    // A new category is inserted and takes the returned row id, which setResultIntent hands back
    // to the caller; an existing one is updated by _id through the content provider.
    if (category.isNew()) {
      category.setId(CategoryTableHelper.insertCategory(category));
      es.dmoral.toasty.Toasty.custom(
          AddCategoryActivity.this,
          getString(R.string.category_saved),
          null,
          category.getColor(),
          Toast.LENGTH_SHORT,
          false,
          true)
          .show();
      setResultIntent();
      Logger.info(TAG, "New category inserted with ID:" + category.getId());
    } else {
      if (category.isNew()) {
        setResult(RESULT_CANCELED);
        return;
      }
      getContentResolver().update(NotesContentProvider.CATEGORIES_URI,
          CategoryTableHelper.toContentValues(category), "_id = " + category.getId(), null);
      es.dmoral.toasty.Toasty.custom(
          AddCategoryActivity.this,
          getString(R.string.category_saved),
          null,
          category.getColor(),
          Toast.LENGTH_SHORT,
          false,
          true)
          .show();
      setResultIntent();
      Logger.info(TAG, "New category updated with ID:" + category.getId());
    }
  }

  private void setResultIntent() {
    Intent intent = new Intent();
    intent.putExtra("key_category_id", category.getId());
    // Result code 1004 when the snapshot reports a new category and 1005 otherwise; the intent
    // carries the category id in both cases.
    setResult(originalCategory.isNew() ? 1004 : 1005, intent);
  }

  /**
   * Shows a toast with an info icon, tinted with the current category color.
   */
  private void showMessage(int text_id) {
    es.dmoral.toasty.Toasty.custom(
        AddCategoryActivity.this,
        getString(text_id),
        ContextCompat.getDrawable(AddCategoryActivity.this, R.drawable.ic_info_outline_white),
        category.getColor(),
        Toast.LENGTH_SHORT,
        true,
        true)
        .show();
  }

  private void setCategoryColor(int color) {
    Logger.debug(TAG, "setCategoryColor()");
    Logger.info(TAG, "Set color: " + color);
    // The guard matters at startup, before initCategoryData has assigned a category; the layout
    // background previews the chosen color.
    if (category != null) {
      category.setColor(color);
      findViewById(R.id.layout_relative_category).setBackgroundColor(color);
    }
  }

  private void chooseColor() {
    // Counts non-trashed notes in this category; for a new category the count is skipped and stays
    // zero.
    String selection = "is_trash = 0 AND category_uuid = " + category.getQuotedUuid();
    int countNotes = 0;
    if (!category.isNew()) {
      countNotes = NoteTableHelper.countNotes(this, selection);
    }

    // When notes exist, the user first decides whether they should take the new color. The
    // checkbox starts from the stored preference (default true), and the choice is saved and
    // copied into updateNotesWithColor before the picker opens. Cancelling skips the picker.
    if (countNotes > 0) {
      new MaterialDialog.Builder(this)
          .title(R.string.category_color)
          .positiveText(R.string.md_set)
          .checkBoxPrompt(
              getString(R.string.md_update_notes_with_new_category_color),
              prefs.getBoolean("update_notes_with_category_color", true),
              null)
          .onPositive((dialog, which) -> {
            prefs.putBoolean("update_notes_with_category_color", dialog.isPromptCheckBoxChecked());
            updateNotesWithColor = dialog.isPromptCheckBoxChecked();
            showColorPicker();
          })
          .negativeText(R.string.md_cancel)
          .show();
    } else {
      showColorPicker();
    }
  }

  /**
   * The picker reports back through onColorSelection, because this activity is passed to show and
   * implements ColorCallback; the current color is preselected.
   */
  private void showColorPicker() {
    new com.afollestad.materialdialogs.color.ColorChooserDialog.Builder(this, R.string.colors)
        .titleSub(R.string.colors)
        .accentMode(false)
        .customColors(ColorUtils.getCustomColors(this), (int[][]) null)
        .doneButton(R.string.md_done)
        .customButton(R.string.md_custom)
        .cancelButton(R.string.md_cancel)
        .backButton(R.string.md_back)
        .presetsButton(R.string.md_presets)
        .preselect(category.getColor())
        .dynamicButtonColor(true)
        .show(this);
  }

  /**
   * On confirmation the category is deleted by UUID, result code 1010 is set and the activity
   * closes; dismissing the dialog changes nothing.
   */
  private void deleteCategory() {
    Logger.debug(TAG, "deleteCategory()");
    new MaterialDialog.Builder(this)
        .title(R.string.md_delete_category)
        .content(R.string.md_your_notes_wont_be_deleted)
        .positiveText(R.string.menu_delete)
        .negativeText(R.string.md_cancel)
        .onPositive((dialog, which) -> {
          CategoryTableHelper.deleteCategory(getApplicationContext(), category.getUuid());
          setResult(1010);
          finish();
        })
        .show();
  }

  @Override
  public void onColorChooserDismissed(com.afollestad.materialdialogs.color.ColorChooserDialog dialog) {

  }

  @Override
  public void onColorSelection(com.afollestad.materialdialogs.color.ColorChooserDialog dialog, int selectedColor) {
    // Changes only the in-memory category and the background; the color is stored only when OK is
    // pressed.
    setCategoryColor(selectedColor);
    logFirebaseEvent("ACA_category_color", "editor_category_action", TAG);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_add_category;
  }

  @Override
  public void onClick(View view) {
    String action;
    switch (view.getId()) {
      // Returns early, so only a color actually selected logs an event, from onColorSelection.
      case R.id.image_category_color:
        chooseColor();
        return;
      case R.id.image_category_visibility:
        // Toggles the flag between 1 and 0, and the toast names the new state; for example, a
        // hidden category (1) becomes shown (0) and the message says so.
        if (category.getHidden() == 1) {
          showMessage(R.string.category_shown);
          category.setHidden(0);
          visibilityIcon.setImageResource(R.drawable.ic_visibility_on_white_36);
        } else {
          showMessage(R.string.category_hidden);
          category.setHidden(1);
          visibilityIcon.setImageResource(R.drawable.ic_visibility_off_white_36);
        }
        action = "ACA_category_visibility";
        break;
      case R.id.image_category_delete:
        // Logged when the confirmation dialog opens, not when the deletion is confirmed.
        deleteCategory();
        action = "ACA_delete_category";
        break;
      case R.id.button_category_ok:
        String new_category_title = titleEditText.getText().toString();
        // A blank title keeps the activity open; above JELLY_BEAN the error shows inline on the
        // TextInputLayout, and older versions fall back to a toast.
        if (new_category_title.isEmpty()) {
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            categoryTitleLayout.setError(getString(R.string.input_field_blank));
          } else {
            showMessage(R.string.input_field_blank);
          }
          return;
        }
        // Saving runs before finish, so the result set in setResultIntent is delivered to the
        // caller.
        finishEditing();
        finish();
        return;
      // Like OK, cancel returns without logging an event.
      case R.id.button_category_cancel:
        setResult(RESULT_CANCELED);
        finish();
        return;
      default:
        return;
    }
    logFirebaseEvent(action, "editor_category_action", TAG);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug(TAG, "onCreate()");
    initViews();
    initCategoryData();
  }
}
