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

import com.afollestad.materialdialogs.f;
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
    com.afollestad.materialdialogs.color.b_2.b_3 {

  private static final String TAG = "AddCategoryActivity";

  private Category category;
  /**
   * Snapshot of the category as loaded. It is used to detect edits and to pick the result code. A
   * new category gets a blank one.
   */
  private Category originalCategory;
  /**
   * Set from the checkbox in chooseColor. When true, finishing recolors every note with this
   * category's uuid.
   */
  private boolean updateNotesWithColor = false;

  private EditText titleEditText;
  private ImageView visibilityIcon;
  private ImageView deleteIcon;
  private TextView titleTextView;
  private TextInputLayout categoryTitleLayout;

  private void initViews() {
    categoryTitleLayout = (TextInputLayout) findViewById(R.id.layout_category_title);
    titleEditText = (EditText) findViewById(R.id.edit_title_category);
    titleTextView = (TextView) findViewById(R.id.text_add_edit_category);
    visibilityIcon = (ImageView) findViewById(R.id.image_category_visibility);
    deleteIcon = (ImageView) findViewById(R.id.image_category_delete);

    visibilityIcon.setOnClickListener(this);
    deleteIcon.setOnClickListener(this);
    findViewById(R.id.image_category_color).setOnClickListener(this);
    findViewById(R.id.button_category_ok).setOnClickListener(this);
    findViewById(R.id.button_category_cancel).setOnClickListener(this);
  }

  /**
   * Missing extras or a missing parcel give a blank category, which is treated as new.
   */
  private void initCategoryData2() {
    Logger.debug(TAG, "initCategoryData()");
    if (getIntent().getExtras() != null) {
      category = getIntent().getExtras().getParcelable("key_dcategory_parcel");
    }

    if (category == null) {
      category = new Category(); // Create blank category
    }

    if (category.isNew()) {
      // setCategoryColor2 does nothing while category is null, so this must follow the
      // blank-category fallback above.
      setCategoryColor2(ColorUtils.getRandomThemeColor());
      category.setUuid(UUID.randomUUID().toString());
      titleTextView.setText(R.string.nav_add_category);
      deleteIcon.setEnabled(false);
      deleteIcon.setVisibility(View.GONE);
    } else {
      // The copy is taken before any edit, so differsFrom compares against the loaded state.
      originalCategory = new Category(category);
      NoOpHooks.configureRecording(category, TAG, false);
      setCategoryColor2(category.getColor());
      titleEditText.setText(category.getTitle());
      titleTextView.setText(R.string.edit_category);
      visibilityIcon.setImageResource(category.getHidden() == 1? R.drawable.ic_visibility_off_white_36 : R.drawable.ic_visibility_on_white_36);
    }

    // Keeps originalCategory non-null, because setResultIntent calls isNew on it.
    if (originalCategory == null) {
      originalCategory = new Category();
    }
  }

  private void finishEditing2() {
    Logger.debug(TAG, "finishEditing()");
    // The title is copied from the field before the comparison, so a title edit counts as a
    // change.
    category.setTitle(titleEditText.getText().toString());
    if (!category.isNew()) {
      if (category.differsFrom(originalCategory)) {
        Logger.info(TAG, "Saving changes made to existing category");
        saveCategory2();
      } else {
        Logger.info(TAG, "No changes made to existing category");
      }
    } else {
      Logger.info(TAG, "Saving changes made to new category");
      saveCategory2();
    }
    // Runs whether or not the category itself was saved.
    if (updateNotesWithColor) {
      Logger.info(TAG, "Updating notes with the same color as category");
      NoteTableHelper.updateNotesWithNewColor2(this, "category_uuid = " + category.getQuotedUuid(), category.getColor());
    }
    NoOpHooks.configureRecording(category, TAG, false);
  }

  private void saveCategory2() {
    Logger.debug(TAG, "saveCategory()");
    if (category.isNew()) {
      // The id returned by the insert is stored, so the result intent can carry it.
      category.setId(CategoryTableHelper.insertCategory2(category));
      b.a.a.b_2.a(
          AddCategoryActivity.this,
          getString(R.string.category_saved),
          null,
          category.getColor(),
          0,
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
      // Existing rows are matched by _id.
      getContentResolver().update(NotesContentProvider.CATEGORIES_URI,
          CategoryTableHelper.toContentValues(category), "_id = " + category.getId(), null);
      b.a.a.b_2.a(
          AddCategoryActivity.this,
          getString(R.string.category_saved),
          null,
          category.getColor(),
          0,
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
    // 1004 after adding and 1005 after editing, with the id under "key_category_id". Deletion
    // returns 1010 and Cancel returns RESULT_CANCELED.
    setResult(originalCategory.isNew() ? 1004 : 1005, intent);
  }

  private void showMessage(int text_id) {
    b.a.a.b_2.a(
        AddCategoryActivity.this,
        getString(text_id),
        ContextCompat.getDrawable(AddCategoryActivity.this, R.drawable.ic_info_outline_white),
        category.getColor(),
        0,
        true,
        true)
        .show();
  }

  /**
   * Applies the color to both the model and the layout background. Does nothing when category is
   * null.
   */
  private void setCategoryColor2(int color) {
    Logger.debug(TAG, "setCategoryColor()");
    Logger.info(TAG, "Set color: " + color);
    if (category != null) {
      category.setColor(color);
      findViewById(R.id.layout_relative_category).setBackgroundColor(color);
    }
  }

  /**
   * Only existing categories count their notes, excluding trashed ones. The question dialog
   * appears only if at least one note exists. Otherwise the picker opens directly and
   * updateNotesWithColor keeps its value.
   */
  private void chooseColor() {
    String selection = "is_trash = 0 AND category_uuid = " + category.getQuotedUuid();
    int countNotes = 0;
    if (!category.isNew()) {
      countNotes = NoteTableHelper.countNotes(this, selection);
    }

    if (countNotes > 0) {
      new f.a_2(this)
          .a(R.string.category_color)
          .e(R.string.md_set)
          .a(
              getString(R.string.md_update_notes_with_new_category_color),
              prefs.getBoolean("update_notes_with_category_color", true),
              null)
          .a((dialog, which) -> {
            // The checkbox state is saved as the next default and applied to this edit before the
            // picker opens.
            prefs.putBoolean("update_notes_with_category_color", dialog.f());
            updateNotesWithColor = dialog.f();
            showColorPicker();
          })
          .h(R.string.md_cancel)
          .c();
    } else {
      showColorPicker();
    }
  }

  private void showColorPicker() {
    new com.afollestad.materialdialogs.color.b_2.a_2(this, R.string.colors)
        .a(R.string.colors)
        .a(false)
        .a(ColorUtils.getCustomColors(this), (int[][]) null)
        .c(R.string.md_done)
        .f(R.string.md_custom)
        .e(R.string.md_cancel)
        .d(R.string.md_back)
        .g(R.string.md_presets)
        .b(category.getColor())
        .b(true)
        .a(this);
  }

  private void deleteCategory2() {
    Logger.debug(TAG, "deleteCategory()");
    new f.a_2(this)
        .a(R.string.md_delete_category)
        .c(R.string.md_your_notes_wont_be_deleted)
        .e(R.string.menu_delete)
        .h(R.string.md_cancel)
        .a((dialog, which) -> {
          // Runs only after confirmation; closes with result 1010.
          CategoryTableHelper.deleteCategory3(getApplicationContext(), category.getQuotedUuid());
          setResult(1010);
          finish();
        })
        .c();
  }

  /**
   * Dismissal of the color dialog needs no action.
   */
  @Override
  public void a(com.afollestad.materialdialogs.color.b_2 dialog) {

  }

  @Override
  public void a(com.afollestad.materialdialogs.color.b_2 dialog, int selectedColor) {
    setCategoryColor2(selectedColor);
    logEvent("ACA_category_color", "editor_category_action", TAG);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_add_category;
  }

  @Override
  public void onClick(View view) {
    String action;
    switch (view.getId()) {
      // Returns without logging here; the color event is logged from the picker callback instead.
      case R.id.image_category_color:
        chooseColor();
        return;
      case R.id.image_category_visibility:
        // A hidden value of 1 means hidden; any other value is treated as shown and becomes 1.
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
        deleteCategory2();
        action = "ACA_delete_category";
        break;
      case R.id.button_category_ok:
        String new_category_title = titleEditText.getText().toString();
        // Only an empty title is rejected; a whitespace-only title passes. Above API 16 the error
        // appears inline, otherwise as a message.
        if (new_category_title.isEmpty()) {
          if (Build.VERSION.SDK_INT > 16) {
            categoryTitleLayout.setError(getString(R.string.input_field_blank));
          } else {
            showMessage(R.string.input_field_blank);
          }
          return;
        }
        // Saves and sets the result before the activity closes.
        finishEditing2();
        finish();
        return;
      case R.id.button_category_cancel:
        // Edits are discarded; nothing is written.
        setResult(RESULT_CANCELED);
        finish();
        return;
      default:
        return;
    }
    logEvent(action, "editor_category_action", TAG);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug(TAG, "onCreate()");
    initViews();
    // initViews must come first, since this fills the views it looks up.
    initCategoryData2();
  }
}
