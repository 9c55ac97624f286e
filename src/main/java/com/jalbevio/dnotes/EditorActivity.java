/*
 * Edits one note on screen and writes it back to the database. Startup runs onCreate, then
 * initialize, which loads the note into currentNote from a parcel extra, a share intent, a content
 * URI or defaults, takes an originalNote snapshot, handles any launch action and builds the views.
 * The views feed edits back into currentNote through updateCurrentNote. finishEditing saves only
 * when the note counts as changed: saveNote writes the row, syncs attachments against the
 * snapshot, sets the alarm and retakes the snapshot. Bottom sheets, dialogs and listener callbacks
 * route user choices into that shared state, while fields hold audio recording and playback state
 * between calls.
 */
package com.jalbevio.dnotes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.AttachSheet;
import com.jalbevio.dnotes.actions.AudioStopSheet;
import com.jalbevio.dnotes.actions.GridSheet;
import com.jalbevio.dnotes.actions.NoteActionHandler;
import com.jalbevio.dnotes.actions.NoteMenuSheet;
import com.jalbevio.dnotes.adapter.AttachmentAdapter;
import com.jalbevio.dnotes.async.AttachmentTask;
import com.jalbevio.dnotes.click.ClickableSpanMovementMethod;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.services.AlarmReceiver;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.IntentUtils;
import com.jalbevio.dnotes.utils.KeyboardUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.NotificationHelper;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.SnackbarHelper;
import com.jalbevio.dnotes.utils.StringUtils;
import com.jalbevio.dnotes.utils.TextSpeaker;
import com.jalbevio.dnotes.utils.TypefaceManager;
import com.jalbevio.dnotes.utils.UriResolver;
import com.jalbevio.dnotes.utils.callbacks.NoteActionListener;
import com.jalbevio.dnotes.utils.dialogs.CategoryDialog;
import com.jalbevio.dnotes.utils.dialogs.ChecklistOptionsDialog;
import com.jalbevio.dnotes.utils.dialogs.ExportDialog;
import com.jalbevio.dnotes.utils.dialogs.ItemMenuDialog;
import com.jalbevio.dnotes.utils.dialogs.ReminderDialog;
import com.jalbevio.dnotes.utils.dialogs.SeekBarDialog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The listener interfaces let the folder, color, category, text size and reminder dialogs, and the
 * attachment and action helpers, report results back through the callback methods below, so all of
 * them share currentNote and the view fields.
 */
public class EditorActivity extends BaseActivity implements
        ViewTreeObserver.OnGlobalLayoutListener,
        com.afollestad.materialdialogs.folderselector.FolderChooserDialog.FolderCallback,
        ColorChooserDialog.ColorCallback,
        CategoryDialog.Listener,
        SeekBarDialog.Listener,
        ReminderDialog.ReminderListener,
        NoteActionListener {

    /**
     * Used as the tag for every Logger call and passed as the source label to the NoOpHooks calls.
     */
    private static final String logTag = "EditorActivity";

    /**
     * Read once when the activity object is built, from the application-wide PrefsHelper rather
     * than the prefs field. When false, no Linkify spans are added and setReadMode leaves link
     * clickability untouched.
     */
    private final boolean clickableLinksEnabled = PrefsHelper.getInstance(DNApplication.getAppContext()).getBoolean("settings_clickable_links", true);

    /**
     * Root layout set by setUpViews. It anchors the snackbars and carries the global layout
     * listener, which is why onPause, onResume and onGlobalLayout check it for null.
     */
    private View rootView;

    /**
     * Edit texts (title and content)
     */
    private EditText titleEditText, contentEditText;

    /**
     * View currently holding the note content (text or checklist)
     */
    private View focusTarget;

    /**
     * Each sheet is created once per activity. The bottom panel checks isAdded on both before
     * showing either, so only one of them can be opened by a touch on the panel.
     */
    private final AttachSheet newItemSheet = new AttachSheet();

    private final NoteMenuSheet optionsSheet = new NoteMenuSheet();

    /**
     * Drives the voice recording UI. Its callback starts and stops the MediaRecorder, and
     * onSaveInstanceState asks it to stop a running recording.
     */
    private final AudioStopSheet audioStopSheet = new AudioStopSheet();

    /**
     * Other graphical elements
     */
    private TextView categoryTextView;

    /**
     * Container of the reminder text. Its visibility is switched by onReminderSaved and
     * showReminderDialog, and clicking it reopens the reminder flow.
     */
    private RelativeLayout reminderLayout;

    private TextView reminderTextView;

    /**
     * Element showing date of last note modification
     */
    private TextView editedDateView;

    /**
     * Checklist control
     */
    private it.feio.android.checklistview.models.ChecklistManager checklistManager;

    /**
     * Uri of the photo or video being captured
     */
    private Uri attachmentUri;

    /**
     * Current note object
     */
    private Note currentNote;

    /**
     * Original note object to check if some changes were made
     */
    private Note originalNote;

    /**
     * Text to speech engine
     */
    private TextSpeaker textToSpeech;

    /**
     * Time variables to handle audio recording
     */
    private long recordStartTime, recordDuration;

    /**
     * Circle in the header whose drawable is tinted with the note color in applyNoteColor.
     * Clicking it opens the color picker.
     */
    private ImageView colorCircleView;

    /**
     * Holds the last read-mode or trashed-note snackbar so that onBackPressed can dismiss it.
     */
    private Snackbar snackbar;

    /**
     * Adapter over the note's attachment list. It is rebuilt when that list is replaced by "delete
     * all".
     */
    private AttachmentAdapter attachmentAdapter;

    private RecyclerView attachmentRecycler;

    /**
     * Its span count is recomputed by updateAttachmentColumns after every change to the attachment
     * list.
     */
    private GridLayoutManager attachmentLayoutManager;

    /**
     * Audio playback and recording state
     */
    private View playingView = null;

    /**
     * Non-null while an audio attachment has been prepared for playback. While it exists, long
     * clicks on attachments are ignored.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Created lazily in startVoiceRecording, then released and set back to null in
     * stopVoiceRecording.
     */
    private MediaRecorder mediaRecorder = null;

    /**
     * Absolute path of the file being recorded. A failed stop sets it to null, and the stop
     * callback then adds no attachment.
     */
    private String voiceRecordPath;

    /**
     * Icon taken from the attachment view that is playing, kept so the play image can be restored
     * when playback stops or completes.
     */
    private Bitmap playingBitmap;

    /**
     * True from the start of startVoiceRecording until stopVoiceRecording ends. It prevents a
     * second recording from the new-item sheet.
     */
    private boolean isRecording = false;

    /**
     * Note result
     */
    private Intent resultIntent;

    /**
     * Returned by finishEditing. The options sheet changes it to 1002 for trash and 1003 for
     * archive, and makeNoteCopy changes it to 1012.
     */
    private int resultCode = Activity.RESULT_OK;

    /**
     * Flag to check if is in read-only mode
     */
    private boolean readMode = false;

    /**
     * While true, getContentString reads the text from contentEditText instead of from
     * checklistManager.
     */
    private boolean checklistReadOnly = false;

    /**
     * Cleared by finishEditing and discardChanges so that onStop does not save a second time.
     * onRestart sets it again.
     */
    private boolean saveOnStop = true;

    /**
     * Kept current by onGlobalLayout. While it is true, touches on the bottom panel open no sheet.
     */
    private boolean keyboardVisible = false;

    /**
     * Set for 100 ms after a panel touch opens a sheet, so further touches in that window are
     * ignored.
     */
    private boolean touchHandled = false;

    /**
     * The "saved" toast appears on the first interactive save only. Background saves from onStop,
     * onSaveInstanceState, archive and trash clear the flag first to stay silent.
     */
    private boolean showSavedMessage = true;

    /**
     * Sets the attachment grid columns according to item count, device type and orientation
     */
    private void updateAttachmentColumns() {
        // The span count is picked from the item count, then one column is added in landscape on
        // phones. For example, on a phone with a column setting of 3: one item gives 1 (2 in
        // landscape), two items give 2 (3 in landscape), and five items give 3 (4 in landscape). A
        // tablet always uses the setting.
        Logger.debug(logTag, "setRecyclerViewColumns()");

        boolean tablet = getResources().getBoolean(R.bool.is_tablet);
        // Only phones in landscape get the extra column. Tablets keep the same count in both
        // orientations.
        int extraColumns = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !tablet)
            extraColumns = 1;

        // Does nothing until initAttachments has created the recycler and layout manager.
        if (attachmentRecycler != null && attachmentLayoutManager != null) {
            int preferenceColumnsNumber = prefs.getInt("settings_attachment_columns", getResources().getInteger(R.integer.default_attachment_columns));
            int columnsNumber = preferenceColumnsNumber;
            int itemCount = attachmentRecycler.getAdapter().getItemCount();

            if (!tablet) {
                switch (itemCount) {
                    case 1:
                        attachmentLayoutManager.setSpanCount(1);
                        break;
                    case 2:
                        // With two items the count is capped at 2. A setting of 3 becomes 2, while
                        // a setting of 1 stays 1.
                        columnsNumber = (columnsNumber >= 2) ? 2 : columnsNumber;
                        attachmentLayoutManager.setSpanCount(columnsNumber);
                        break;
                    default:
                        attachmentLayoutManager.setSpanCount(columnsNumber);
                }
            } else {
                attachmentLayoutManager.setSpanCount(columnsNumber);
            }

            // With no items the grid is hidden entirely, and the extra landscape column is then
            // not added.
            if (itemCount >= 1) {
                attachmentRecycler.setVisibility(View.VISIBLE);
                attachmentLayoutManager.setSpanCount(attachmentLayoutManager.getSpanCount() + extraColumns);
            } else {
                attachmentRecycler.setVisibility(View.GONE);
            }

            // Rebinds every item because a span change alters the layout of all cells.
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    private void initHeaderButtons() {
        colorCircleView = findViewById(R.id.image_editor_color_circle);
        // The click pulses the circle, opens the picker and hides the keyboard with focus cleared.
        // The chosen color arrives later in onColorSelection.
        colorCircleView.setOnClickListener((View view) -> {
            view.startAnimation(AnimationUtils.loadAnimation(EditorActivity.this, R.anim.pulse));
            // Note color choosing dialog
            openColorPicker();
            hideKeyboard(true);
            logFirebaseEvent("EA_note_color_picker", "editor_note_action", logTag);
        });

        // The header back arrow takes the same path as the system back key, so read mode is left
        // first instead of closing the editor.
        findViewById(R.id.image_editor_back_arrow).setOnClickListener((View view) -> onBackPressed());
    }

    private void initTitleField() {
        // The title is loaded from currentNote, which must already be set by initNoteData.
        titleEditText = findViewById(R.id.edit_editor_title);
        titleEditText.setText(currentNote.getTitle());

        if (clickableLinksEnabled) {
            titleEditText.setMovementMethod(ClickableSpanMovementMethod.getInstance());
            // Links are detected once on the loaded title. Unlike the content field, the title
            // gets no text watcher.
            Linkify.addLinks(titleEditText.getText(), Linkify.ALL);
            titleEditText.setLinksClickable(true);
        }

        // Avoids the drag'n'drop of text in title field
        titleEditText.setOnDragListener((View v, DragEvent event) -> true);

        // Overrides "enter key" to focus on body
        titleEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // IME_NULL with ACTION_DOWN is the Enter key press. Focus moves to the checklist view
            // for checklist notes and to the content field otherwise. Both branches return true so
            // the title never receives the Enter itself.
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentNote.getChecklist() == 1) {
                    focusTarget.requestFocus();
                } else {
                    contentEditText.requestFocus();
                    return true;
                }
            }
            return true;
        });

        // Showing keyboard for note creation or opening an empty note
        if ((currentNote.isNew() || (currentNote.getTrash() == 0 && currentNote.getTitle().isEmpty() && currentNote.getContent().isEmpty()))) {
            if (TextUtils.isEmpty(getIntent().getAction()) || (!TextUtils.isEmpty(getIntent().getAction())
                    && IntentUtils.hasAction(getIntent(), "action_create_checklist"))) {
                if (currentNote.getAttachments().isEmpty()) {
                    KeyboardUtils.showKeyboard(titleEditText);
                }
            }
        }
    }

    private void initAttachments() {
        // Position of the attachments list as chosen in settings
        int attachmentPosition;
        // "0" places the list at the top, "1" in the middle, and any other value at the bottom.
        // Only the chosen stub is inflated, so the recycler id can only be found after inflate.
        switch (prefs.getString("settings_show_attachments_position", "0")) {
            case "0":
                attachmentPosition = R.id.view_stub_editor_attachment_top;
                break;
            case "1":
                attachmentPosition = R.id.view_stub_editor_attachment_middle;
                break;
            default:
                attachmentPosition = R.id.view_stub_editor_attachment_bottom;
        }
        ((ViewStub) findViewById(attachmentPosition)).inflate();

        attachmentRecycler = findViewById(R.id.recycler_editor_attachment);
        attachmentRecycler.setNestedScrollingEnabled(false);
        // The starting span count of 2 is replaced right away by updateAttachmentColumns.
        attachmentLayoutManager = new GridLayoutManager(this, 2);
        attachmentRecycler.setLayoutManager(attachmentLayoutManager);

        // The adapter is built over currentNote.getAttachments(). When that list is replaced, the
        // adapter has to be recreated, as "delete all" does.
        attachmentAdapter = new AttachmentAdapter(this, currentNote.getAttachments(), attachmentLayoutManager);
        attachmentRecycler.setAdapter(attachmentAdapter);

        // Sets the columns number based on device and orientation
        updateAttachmentColumns();

        // Short click opens or plays the attachment, long click shows the attachment menu
        ItemClickSupport.getOrCreate(attachmentRecycler).setOnItemClickListener((parent, position, v) -> {
            Logger.debug(logTag, "Attachments - onItemClicked()");

            Attachment attachment = attachmentAdapter.getItem(position);
            NoOpHooks.configureAttachment(attachment, logTag, false);

            // Attachments without a MIME type do nothing on a short click. Audio of type audio/amr
            // or audio/mpeg plays in place, and anything else opens in a viewer.
            if (attachment.getMimeType() != null) {
                // Audio attachments are played inline
                if (StringUtils.equalsAny(attachment.getMimeType(), "audio/amr", "audio/mpeg")) {
                    playbackAudio(v, attachment);
                    return;
                }
                AppNavigator.viewAttachment(this, attachment, false);
            }
        }).setOnItemLongClickListener((parent, position, v) -> {
            Logger.debug(logTag, "Attachments - onItemLongClicked()");
            // Returning false while a player exists leaves the long click unconsumed, so no menu
            // opens during playback.
            if (mediaPlayer != null) {
                return false;
            }
            Attachment attachment = attachmentAdapter.getItem(position);
            NoOpHooks.configureAttachment(attachment, logTag, false);
            // The order of these items is the index that performAttachmentAction switches on: 0
            // share, 1 open with, 2 delete, 3 delete all. Index 3 is offered only when the note
            // has more than one attachment.
            List<String> itemList = new ArrayList<>(Arrays.asList(
                    getString(R.string.nav_share),
                    getString(R.string.md_open_with),
                    getString(R.string.menu_delete)));
            if (currentNote.getAttachments().size() > 1) {
                itemList.add(getString(R.string.md_delete_all));
            }
            new MaterialDialog.Builder(this)
                    .title(attachment.getName() + " (" + FileUtils.formatSize(attachment) + ")")
                    .items(itemList.toArray(new String[itemList.size()]))
                    .itemsCallback((dialog, view, which, text) -> performAttachmentAction(position, which))
                    .titleColor(currentNote.getVisibleColor())
                    .build().show();

            return true;
        });
    }

    private void initContentField() {
        // Content text view
        contentEditText = findViewById(R.id.edit_editor_content);
        contentEditText.setText(currentNote.getContent());
        // The field does not keep its own text across recreation. The content comes back from the
        // note reloaded in onCreate.
        contentEditText.setSaveEnabled(false);

        if (clickableLinksEnabled) {
            contentEditText.setMovementMethod(ClickableSpanMovementMethod.getInstance());
            Linkify.addLinks(contentEditText.getText(), Linkify.ALL);
            contentEditText.setLinksClickable(true);

            // Links are recomputed after every edit only when the loaded content is under 10000
            // characters. Longer notes keep just the links found at load time.
            if (currentNote.getContent().length() < 10000) {
                contentEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Linkify.addLinks(s, Linkify.ALL);
                    }
                });
            }
        }

        // Starts as the plain text field. setupChecklist replaces it with the converted view
        // whenever the note switches type.
        focusTarget = contentEditText;

        // A tap on the scroll area puts the cursor at the end of the text and opens the keyboard,
        // but only for text notes whose content is not already focused.
        findViewById(R.id.layout_editor_scroll).setOnClickListener((View v) -> {
            if (!contentEditText.isFocused() && currentNote.getChecklist() == 0) {
                contentEditText.setSelection(contentEditText.getText().length());
                contentEditText.requestFocus();
                showKeyboard();
            }
        });
    }

    private void initCategoryAndReminder() {
        // Category
        categoryTextView = findViewById(R.id.text_flexbox_category);
        categoryTextView.setOnClickListener((View v) -> {
            new CategoryDialog(this, this.currentNote, this).show();

        });

        // Reminder
        reminderTextView = findViewById(R.id.text_flexbox_reminder);
        reminderLayout = findViewById(R.id.layout_flexbox_reminder);

        reminderLayout.setOnClickListener((View view) -> {
            showReminderDialog(true);

        });

        // Empty arguments make both callbacks render from the note's own category id and alarm
        // state instead of from a passed value.
        onCategorySet("");
        onReminderSaved("");
    }

    private void initBottomPanel() {
        // A single DisplayMetrics is reused and refilled on each touch.
        DisplayMetrics metrics = new DisplayMetrics();
        findViewById(R.id.layout_editor_bottom_panel).setOnTouchListener((final View v, MotionEvent event) -> {
            Logger.debug(logTag, "BottomPanel - onTouch()");

            // A touch in this state still returns true below, so it is consumed without opening
            // anything.
            if (keyboardVisible || touchHandled) {
                // Prevents sheets from opening when keyboard is visible or a touch was just handled
            } else {
                // Retrieves the screen width
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;

                // Only when neither sheet is showing
                if (!newItemSheet.isAdded() && !optionsSheet.isAdded()) {
                    // Splits screen into 2 halves to be able to separate attachment and
                    // options bottom sheets
                    if (event.getX() < screenWidth / 2) {
                        Logger.info(logTag, "Left half");
                        openNewItemSheet();
                    } else {
                        Logger.info(logTag, "Right half");
                        openOptionsSheet();
                    }

                    v.performClick();
                    // Clearing the flag 100 ms later lets the next touch open a sheet again.
                    touchHandled = true;
                    (new Handler()).postDelayed(() -> touchHandled = false, 100);
                }
            }
            return true;
        });

        findViewById(R.id.image_editor_new_bottom_sheet).setOnClickListener((View view) -> {
            openNewItemSheet();
        });

        findViewById(R.id.image_editor_options_bottom_sheet).setOnClickListener((View view) -> {
            openOptionsSheet();
        });

        // Last modification date
        editedDateView = findViewById(R.id.text_edited_date_bottom_sheet);
        // Last modification date format as selected by the user
        String format = DateUtils.getDateDisplayFormat();
        // Saved notes show their stored modification date in the user's format, and the view is
        // hidden if that date cannot be parsed. New notes show the current time. Both are appended
        // after any text the view already holds.
        if (!currentNote.isNew()) {
            try {
                editedDateView.append("  " + DateUtils.reformatDate(currentNote.getLastModifiedDate(), format));
            } catch (ParseException e) {
                Logger.debug(logTag, "ParseException parsing last modified date", e);
                // Set date invisible as placeholder
                editedDateView.setVisibility(View.INVISIBLE);
            }
            // If it's a new note current date and time is shown
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            editedDateView.append("  " + sdf.format(Calendar.getInstance().getTime()));
        }
    }

    private void applyAppearance() {
        // Sizes, typeface and text color are applied first. applyNoteColor runs later in
        // setUpViews and may override the title color.
        updateTextSizes(false);
        applyTypeface();
        applyTextColor();

        // Only non-trashed checklist notes are converted here. A trashed checklist stays in the
        // text field.
        if (currentNote.getChecklist() == 1 && currentNote.getTrash() == 0) {
            refreshChecklistOptions();
        }
    }

    private void restoreReadMode() {
        // A trashed note is made read-only without animation and shows the restore snackbar.
        // Otherwise a readMode restored from saved state re-enters read mode with the toolbar
        // hidden.
        if (currentNote.getTrash() == 1) {
            setReadMode(false, false);
        } else if (readMode) {
            setReadMode(false, true);
        }
    }

    private void showReadModeSnackbar() {
        // The indefinite snackbar stays until dismissed. Its cancel action leaves read mode.
        snackbar = Snackbar.make(rootView, R.string.menu_read_mode, Snackbar.LENGTH_INDEFINITE).setAction(R.string.md_cancel, view -> setReadMode(true, false)).setActionTextColor(currentNote.getVisibleColor());
        SnackbarHelper.showSnackbar(snackbar, 0);
    }

    private void showTrashedSnackbar() {
        // Shows that trashed notes can't be edited, with an option to restore the note
        snackbar = Snackbar.make(rootView, R.string.cannot_edit_trash_notes, Snackbar.LENGTH_INDEFINITE).setAction(R.string.restore, v -> {
            // Clearing the trash flag before leaving read mode lets the restored state be saved by
            // the next finishEditing.
            currentNote.setTrash(0);
            setReadMode(true, false);
        }).setActionTextColor(ColorUtils.getThemeColor(EditorActivity.this, R.attr.fabColorNormal, ContextCompat.getColor(this, R.color.color_accent_light)));
        SnackbarHelper.showSnackbar(snackbar, 100);
    }

    private void dismissSnackbar() {
        if (snackbar != null) snackbar.dismiss();
    }

    private boolean saveNote() {
        Logger.debug(logTag, "saveNote()");
        // Each save first asks widgets to refresh, then inserts or updates the row.
        Logger.info(logTag, "Activity result code(Trashed = 1002; Archived = 1003; MadeACopy = 1012): " + resultCode);

        AppNavigator.updateWidgets(this);

        if (currentNote.isNew()) {
            // Insert returns the new row id. A value of -1 means it failed: the user is warned,
            // the note stays new and finishEditing keeps the editor open.
            currentNote.setId(NoteTableHelper.insertNote(currentNote));
            if (currentNote.getId() == -1) {
                es.dmoral.toasty.Toasty.warning(this, getString(R.string.text_is_too_long)).show();
                return false;
            }
        } else {
            // The update is keyed by the note's id. A false result is handled like a failed
            // insert.
            if (!NoteTableHelper.updateNote(currentNote, "_id = " + currentNote.getId())) {
                es.dmoral.toasty.Toasty.warning(this, getString(R.string.text_is_too_long)).show();
                return false;
            }
        }
        // Pinned notification, attachment sync and alarm all run after the write, so a new note
        // already has its id when the alarm is set with it.
        updatePinnedNote();

        // The attachment diff compares against originalNote, so it must run before the snapshot is
        // retaken below.
        saveNewAttachments();
        setNoteAlarm();

        // Current status becomes original note to check changes from now
        originalNote = new Note(currentNote);

        // Advice for saving note
        if (showSavedMessage) {
            es.dmoral.toasty.Toasty.custom(this,
                    getString(R.string.note_saved),
                    null,
                    currentNote.getColor(),
                    Toast.LENGTH_SHORT,
                    false,
                    true).show();
            // Cleared after the first toast so later saves in the same session stay silent.
            showSavedMessage = false;
        }

        return true;
    }

    /**
     * Stores attachments added since the last save and deletes the removed ones
     */
    private void saveNewAttachments() {
        Logger.debug(logTag, "saveNewAttachments()");
        // Lists are compared with equals and contains, so the result depends on how Attachment
        // defines equality. The extra in the result intent asks the caller to reload its list.
        if (!currentNote.getAttachments().equals(originalNote.getAttachments())) {
            Logger.info(logTag, "Changes to attachments found");
            Logger.info(logTag, "Current note attachments: " + currentNote.getAttachments());
            Logger.info(logTag, "Original note attachments: " + originalNote.getAttachments());
            resultIntent.putExtra("key_restart_main_loader_and_update_selection", true);

            for (Attachment attachment : currentNote.getAttachments()) {
                // Check if an attachment is present in current list but not in the original
                if (!originalNote.getAttachments().contains(attachment)) {
                    // Attachments present now but absent from the snapshot are tied to this note's
                    // uuid and inserted.
                    attachment.setNoteUuid(currentNote.getUuid());
                    AttachmentTableHelper.insertAttachment(attachment);
                }
            }

            // Attachments in the snapshot that are gone now are deleted.
            for (Attachment attachment : originalNote.getAttachments()) {
                // Check if an attachment has been removed in the current list respect to the original
                if (!currentNote.getAttachments().contains(attachment)) {
                    AttachmentTableHelper.deleteAttachment(attachment, true);
                }
            }
        } else {
            Logger.info(logTag, "No new attachments");
        }
    }

    private void setNoteAlarm() {
        Logger.debug(logTag, "createNewReminder()");
        // Checks if some alarm is set
        if (currentNote.getAlarm() > 0) {
            Logger.info(logTag, "Setting note alarm");
            new AlarmReceiver().setAlarm(this, currentNote.getAlarm(), currentNote.getId());
        } else {
            Logger.info(logTag, "No alarm to set");
        }
    }

    private String getContentString() {
        String text;
        // According to the note type the content is treated differently
        if (currentNote.getChecklist() == 1 && !checklistReadOnly && checklistManager != null) {
            // Forcing checked items and check marks on before getText makes the saved text include
            // them. These settings stay on the manager afterwards.
            checklistManager.keepChecked(true).showCheckMarks(true);
            text = checklistManager.getText();
        } else {
            text = contentEditText.getText().toString();
        }
        return text;
    }

    private void updatePinnedNote() {
        Logger.debug(logTag, "updateContentOfPinnedNote()");
        // The notification is refreshed on a new background thread on every save of a pinned note.
        if (currentNote.getPinned() == 1) {
            // Refreshes the pinned notification with the new content
            Thread thread = new Thread() {
                @Override
                public void run() {
                    new NotificationHelper(EditorActivity.this).showPinnedNotification(currentNote);
                }
            };
            thread.start();
        }
    }

    private void changeNoteType() {
        // Created on demand so that getCheckedCount can be read even if the note has never been
        // shown as a checklist.
        checklistManager = (checklistManager == null) ? (new it.feio.android.checklistview.models.ChecklistManager(this)) : checklistManager;

        // A text note becomes a checklist at once. A checklist becomes text directly only when
        // checklistManager.getCheckedCount() returns 0; otherwise the options dialog decides.
        if (currentNote.getChecklist() == 0) {
            currentNote.setChecklist(1);
            setupChecklist(true, true);
        } else {
            if (currentNote.getChecklist() == 1 && checklistManager.getCheckedCount() == 0) {
                currentNote.setChecklist(0);
                setupChecklist(true, false);
            } else {
                // When the dialog confirms, the callback marks the note as text and lets
                // refreshChecklistOptions run the conversion with the stored checked-item
                // preferences.
                new ChecklistOptionsDialog(this,
                        prefs,
                        currentNote.getVisibleColor(),
                        () -> {
                            currentNote.setChecklist(0);
                            refreshChecklistOptions();
                        }).show();
            }
        }
    }

    private void refreshChecklistOptions() {
        // Both preferences default to true when unset.
        boolean keepChecked = prefs.getBoolean("keep_checked_items", true);
        boolean keepCheckmarks = prefs.getBoolean("keep_checkmarks", true);
        setupChecklist(keepChecked, keepCheckmarks);
    }

    /**
     * Applies custom font to views in this layout
     */
    private void applyTypeface() {
        Typeface typeface = new TypefaceManager().getTypeface();
        contentEditText.setTypeface(typeface);
        // The title uses the bold style of the same typeface, and the smaller labels use the
        // normal style.
        titleEditText.setTypeface(typeface, Typeface.BOLD);
        reminderTextView.setTypeface(typeface, Typeface.NORMAL);
        categoryTextView.setTypeface(typeface, Typeface.NORMAL);
        editedDateView.setTypeface(typeface, Typeface.NORMAL);
    }

    private void applyTextColor() {
        // A value of -1 means no custom color is set and the theme colors are kept. The title is
        // recolored only when the separate title setting is on, with its hint drawn in a lighter
        // shade.
        int textColor = prefs.getInt("settings_text_color", -1);

        if (textColor != -1) {
            contentEditText.setTextColor(textColor);
            contentEditText.setLinkTextColor(textColor);
            editedDateView.setTextColor(textColor);

            if (prefs.getBoolean("settings_change_title_text_color", false)) {
                titleEditText.setTextColor(textColor);
                titleEditText.setHintTextColor(ColorUtils.lightenColor(textColor));
                titleEditText.setLinkTextColor(textColor);
            }
        }
    }

    private void applyNoteColor() {
        // Very dark colors are blended a little with white for the color circle
        int decorTintColor = (android.support.v4.graphics.ColorUtils.calculateLuminance(currentNote.getColor()) < 0.045f) ? ColorUtils.blendWithWhite(currentNote.getColor(), 0.1f) : currentNote.getColor();
        // Note's color
        final Drawable d = colorCircleView.getDrawable().mutate();
        d.setColorFilter(decorTintColor, PorterDuff.Mode.MULTIPLY);

        ColorUtils.setStatusBarColor(getWindow(), currentNote.getColor());

        // Title EditText
        if (!prefs.getBoolean("settings_change_title_text_color", false)) {
            titleEditText.setTextColor(currentNote.getVisibleColor());
            titleEditText.setHintTextColor(ColorUtils.lightenColor(currentNote.getVisibleColor()));
            titleEditText.setLinkTextColor(currentNote.getVisibleColor());
        }
        // Content EditText links
        contentEditText.setLinkTextColor(currentNote.getVisibleColor());

        // Last modification date
        editedDateView.setTextColor(currentNote.getVisibleColor());
    }

    private void updateCurrentNote() {
        Logger.debug(logTag, "updateCurrentNote()");

        // Copies what is on screen into currentNote. It runs before every save, share, copy,
        // export and read-aloud so they see the latest text.
        currentNote.setTitle(titleEditText.getText().toString());
        currentNote.setContent(getContentString());
    }

    @Override
    public void onReminderSaved(String resultAction) {
        Logger.debug(logTag, "setNoteReminder()");
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.getDateDisplayFormat(), Locale.getDefault());
        // A non-empty action means the call comes back from the reminder dialog, and only then is
        // the state logged. Startup calls it with "".
        if (!resultAction.isEmpty()) {
            Logger.info(logTag, "Returning from action: " + resultAction);
            if (currentNote.getAlarm() > 0) {
                Logger.info(logTag, "After alarm date: " + sdf.format(currentNote.getAlarm()));
            }
            Logger.info(logTag, "After value of note alarm: " + currentNote.getAlarm());
            Logger.info(logTag, "After value of note reminder fired: " + currentNote.getReminderFired());
            Logger.info(logTag, "After value of note recurrence rule: " + currentNote.getRecurrenceRule());
        }

        // An alarm that has not fired yet shows its date. A fired reminder shows the fired label.
        // Anything else hides the row, including an alarm of 0 that never fired.
        if (currentNote.getAlarm() > 0 && currentNote.getReminderFired() == 0) {
            Logger.info(logTag, "1) mCurrentNote.getAlarm() > 0 && mCurrentNote.getIsReminderFired() == 0");
            Logger.info(logTag, "Note has an existing alarm set but not fired yet");
            reminderLayout.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentNote.getAlarm());
            reminderTextView.setText(sdf.format(calendar.getTimeInMillis()));
        } else {
            if (currentNote.getReminderFired() == 1) {
                Logger.info(logTag, "2) mCurrentNote.getIsReminderFired() == 1");
                Logger.info(logTag, "Note alarm already fired");
                reminderTextView.setText(getString(R.string.reminder_fired));
                reminderLayout.setVisibility(View.VISIBLE);
            } else {
                Logger.info(logTag, "3) else");
                Logger.info(logTag, "Note has no existing alarm set");
                reminderLayout.setVisibility(View.GONE);
            }
        }
    }


    private void performAttachmentAction(int position, int action) {
        Logger.debug(logTag, "performAttachmentContextAction()");

        // The action index comes from the long-click list built in initAttachments.
        Attachment attachment = attachmentAdapter.getItem(position);

        switch (action) {
            case 0:
                AppNavigator.shareAttachment(this, attachment);
                break;
            case 1:
                AppNavigator.viewAttachment(this, attachment, true);
                break;
            case 2:
                // Removing the attachment only changes the note. The database row is deleted by
                // saveNewAttachments on the next save.
                currentNote.removeAttachment(attachment);
                updateAttachmentColumns();
                break;
            case 3:
                new MaterialDialog.Builder(this)
                        .title(R.string.md_attention)
                        .content(R.string.md_delete_all_attachments)
                        .positiveText(R.string.md_yes)
                        .onPositive((dialog, which) -> {
                            // A fresh list replaces the note's attachments, so the adapter built
                            // over the old list is replaced as well.
                            currentNote.setAttachments(new ArrayList<>());
                            attachmentAdapter = new AttachmentAdapter(this, currentNote.getAttachments(), attachmentLayoutManager);
                            attachmentRecycler.setAdapter(attachmentAdapter);
                            updateAttachmentColumns();
                        }).negativeText(R.string.md_cancel)
                        .positiveColor(currentNote.getVisibleColor())
                        .show();
                break;

            default:
                // Only indexes 0 to 3 are offered by the long-click menu. Any other index throws.
                throw new IllegalStateException("Unknown attachment action string index: " + action);
        }

    }

    /**
     * Asks for confirmation before opening links clicked in the note
     */
    @Override
    public void startActivity(Intent intent) {
        // Every startActivity made through this activity passes here, including link clicks from
        // the text spans. In read mode nothing is started at all.
        Logger.debug(logTag, "startActivity()");
        hideKeyboard(false);
        if (!readMode) {
            // A URL span click sends ACTION_VIEW with the browser application id extra set to the
            // calling package. That pair marks a tapped link in the note, which gets a
            // confirmation dialog instead of opening directly.
            if ((TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW))
                    && TextUtils.equals(getApplicationContext().getPackageName(), intent.getStringExtra("com.android.browser.application_id"))) {
                Logger.info(logTag, "Linkify intent received");

                String url = intent.hasExtra("extra_url_clicked_string") ? intent.getStringExtra("extra_url_clicked_string") : intent.getDataString();
                new ItemMenuDialog(this, url, new ItemMenuDialog.Listener() {
                    @Override
                    public void onOpen() {
                        // Calling the superclass skips this override, so confirming does not
                        // reopen the dialog.
                        EditorActivity.super.startActivity(intent);
                    }

                    @Override
                    public void onEdit() {
                        showKeyboard();
                    }
                }).show();
            } else {
                super.startActivity(intent);
            }
        }
    }

    @Override
    public void onFolderSelection(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog, File folder) {
        // The note is updated before export so the file holds the current on-screen text.
        updateCurrentNote();
        new ExportDialog(this, currentNote, folder.getAbsolutePath()).show();
    }

    @Override
    public void onFolderChooserDismissed(com.afollestad.materialdialogs.folderselector.FolderChooserDialog dialog) {
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        currentNote.setColor(selectedColor);
        applyNoteColor();
    }

    @Override
    public void onAttachingFileFinished(Attachment attachment) {
        Logger.debug(logTag, "onAttachingFileFinished()");

        // The attachment joins the note in memory only. It reaches the database when
        // saveNewAttachments runs.
        currentNote.addAttachment(attachment);
        NoOpHooks.configureAttachment(attachment, logTag, true);
        updateAttachmentColumns();
    }

    @Override
    public void onAddCategory() {
        // These flags ask the caller to refresh its drawer and list. Request code 6 makes
        // onActivityResult reopen the category dialog.
        resultIntent.putExtra("key_add_drawer_items", true);
        resultIntent.putExtra("key_restart_main_loader_and_update_selection", true);
        startActivityForResult(new Intent(this, AddCategoryActivity.class), 6);
    }

    @Override
    public void onCategorySet(String noteCategoryTitle) {
        Logger.debug(logTag, "setCategoryTitle()");
        // If method parameter has no content...
        if (noteCategoryTitle.isEmpty()) {
            Logger.info(logTag, "Category title parameter is empty, now to test if note has a category ID");
            // if the note has no category ID, hide its category text view
            if (TextUtils.isEmpty(currentNote.getCategoryId())) {
                Logger.info(logTag, "Note does not have a set category ID, so making category text view invisible");
                categoryTextView.setVisibility(View.GONE);
                return;
                // Otherwise:
            } else {
                // Set the category's title in the category text view
                categoryTextView.setText(CategoryTableHelper.getCategoryTitle(currentNote.getCategoryId()));
            }
            // Otherwise:
        } else {
            Logger.info(logTag, "Category title parameter is NOT empty. Note now has a category set with title: " + noteCategoryTitle);
            categoryTextView.setText(noteCategoryTitle);
        }
        categoryTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(logTag, "onActivityResult()");
        Logger.info(logTag, "ResultCode: " + resultCode);
        Logger.info(logTag, "RequestCode: " + requestCode);

        // Results other than RESULT_OK and 1004 skip straight to the superclass.
        if (resultCode == Activity.RESULT_OK || resultCode == 1004) {
            // Matches a lowercase 8-4-4-4-12 hex UUID in the file URI. A photo or video whose URI
            // holds none gets an error toast and is not attached.
            String pattern_string = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
            String uuid = "";
            if (requestCode == 1 || requestCode == 2) {
                // attachmentUri was set by takePhoto or takeVideo, or restored from saved state
                // after recreation.
                uuid = StringUtils.findMatch(attachmentUri.toString(), pattern_string);
                if (TextUtils.isEmpty(uuid) || !uuid.matches(pattern_string)) {
                    Logger.warning(logTag, "Couldn't get UUID from attachment uri: " + attachmentUri.toString());
                    es.dmoral.toasty.Toasty.warning(EditorActivity.this, getString(R.string.error)).show();
                    return;
                }
            }

            switch (requestCode) {
                case 1:
                    Logger.info(logTag, "REQUEST_TAKE_PHOTO");
                    Attachment photoAttachment = new Attachment(attachmentUri, "image/jpeg", uuid, System.currentTimeMillis());
                    photoAttachment.setName(UriResolver.getFileName(this, attachmentUri));
                    currentNote.addAttachment(photoAttachment);
                    updateAttachmentColumns();
                    NoOpHooks.configureAttachment(photoAttachment, logTag, false);
                    break;
                case 2:
                    Logger.info(logTag, "REQUEST_TAKE_VIDEO");
                    Attachment videoAttachment = new Attachment(attachmentUri, "video/mp4", uuid, System.currentTimeMillis());
                    videoAttachment.setName(UriResolver.getFileName(this, attachmentUri));
                    currentNote.addAttachment(videoAttachment);
                    updateAttachmentColumns();
                    NoOpHooks.configureAttachment(videoAttachment, logTag, false);
                    break;
                case 6:
                    Logger.info(logTag, "New category has been added. Re-opening category dialog");
                    new CategoryDialog(this, currentNote, this).show();
                    break;
                case 3:
                    Logger.info(logTag, "REQUEST_FILES");
                    List<Uri> uriArray = new ArrayList<>();
                    // On API levels above 16, a multiple selection arrives as ClipData with one
                    // URI per item. Otherwise the single URI is in data.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
                        for (int i = 0 ; i < data.getClipData().getItemCount(); i++) {
                            uriArray.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else {
                        uriArray.add(data.getData());
                    }
                    for (Uri uri : uriArray) {
                        // Each file is processed by its own AttachmentTask on the shared thread
                        // pool, with this activity passed in, so several selected files are
                        // handled in parallel.
                        new AttachmentTask(this, EditorActivity.this, uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                default:
                    Logger.warning(logTag, "Unknown request code: " + requestCode);
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachingFileErrorOccurred(Attachment attachment) {
        Logger.debug(logTag, "onAttachingFileErrorOccurred()");
        es.dmoral.toasty.Toasty.error(this, getString(R.string.error_saving_attachments), Toast.LENGTH_SHORT).show();

        // Only an attachment that already joined the list is removed. An unknown one just produces
        // the error toast.
        if (currentNote.getAttachments().contains(attachment)) {
            currentNote.removeAttachment(attachment);
            if (attachment != null) {
                NoOpHooks.configureAttachment(attachment, logTag, true);
            }
            updateAttachmentColumns();
        }
    }

    @Override
    public long getReminderTime() {
        // Returns the alarm as last saved, from the snapshot, rather than any unsaved change in
        // currentNote.
        return originalNote.getAlarm();
    }

    @Override
    public void onValueChanged(int value) {
        Logger.debug(logTag, "onProgressUpdate()");
        Logger.info(logTag, "Progress value received: " + value);
        // The size is stored on the note. Passing true also rebuilds the checklist view so its
        // items pick up the new size.
        currentNote.setFontSize(value);
        updateTextSizes(true);
    }

    @Override
    public void onBackPressed() {
        // In read mode, back first returns to editing. Trashed notes and the edit mode save and
        // close instead.
        if (readMode && currentNote.getTrash() == 0) {
            setReadMode(true, false);
            dismissSnackbar();
        } else {
            finishEditing(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_editor;
    }

    private void initialize() {
        // Order matters: the note must exist and have its snapshot before launch actions run and
        // before the views read from it.
        parseIncomingIntent();
        initNoteData();
        handleActionIntent();

        setUpViews();
    }

    private void handleActionIntent() {
        Logger.debug(logTag, "postHandleIntents()");
        Intent intent = getIntent();
        // Check if was launched with an action
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case "action_create_checklist":
                    // Setting the type on both copies means the change to checklist alone does not
                    // count as an edit to save.
                    currentNote.setChecklist(1);
                    originalNote.setChecklist(1);
                    break;
                case "action_create_photo":
                    takePhoto();
                    return;
                case "action_create_voice_rec":
                    recordVoiceNote();
                    return;
                case "action_create_video":
                    takeVideo();
                    return;
                case "action_create_file":
                    chooseFile();
                    return;
                case "action_create_reminder":
                    new ReminderDialog(this, currentNote, this).show();
                    return;
                case "action_create_text":
                // Text notes and unknown actions need nothing beyond the defaults.
                default:
                    return;
            }
        }
    }

    private void setUpViews() {
        rootView = findViewById(R.id.layout_editor_root);

        // The title, attachment and content fields must exist before the appearance, read mode and
        // color steps that use them.
        initHeaderButtons();
        initTitleField();
        initAttachments();
        initContentField();
        initCategoryAndReminder();
        initBottomPanel();

        applyAppearance();
        restoreReadMode();
        applyNoteColor();
    }

    private void parseIncomingIntent() {
        Logger.debug(logTag, "preHandleIntents()");

        Intent intent = getIntent();
        Logger.info(logTag, "Intent action: " + intent.getAction());

        // The current note may already be set
        if (currentNote == null) {
            if (intent.hasExtra("key_dnote_parcel")) {
                Logger.info(logTag, "Getting DNote parcelable extra");
                currentNote = intent.getExtras().getParcelable("key_dnote_parcel");

                // A parcel note with a title or content gets an empty snapshot, so finishEditing
                // sees a change and saves it even if the user edits nothing.
                if (currentNote != null && (!TextUtils.isEmpty(currentNote.getContent()) || !TextUtils.isEmpty(currentNote.getTitle())))
                    originalNote = new Note();
                // The extra is removed so a recreated activity does not load the same parcel
                // again.
                getIntent().removeExtra("key_dnote_parcel");
            }

            // Checks if is launched from a third party application
            if (IntentUtils.hasAnyAction(intent,
                    Intent.ACTION_SEND,
                    Intent.ACTION_SEND_MULTIPLE,
                    "com.google.android.gms.actions.CREATE_NOTE")
                    && intent.getType() != null) {

                currentNote = new Note();
                originalNote = new Note();

                // Plain text content is retrieved...
                if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) {
                    currentNote.setTitle(intent.getStringExtra(Intent.EXTRA_SUBJECT));
                }
                if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                    currentNote.setContent(intent.getStringExtra(Intent.EXTRA_TEXT));
                }

                Uri attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // A single stream is attached unless the action is the create-note one. Both the
                // single and the list extra are read, and each URI gets its own AttachmentTask.
                if (attachment != null && !"com.google.android.gms.actions.CREATE_NOTE".equals(intent.getAction())) {
                    Logger.info(logTag, "Single attachment received");
                    new AttachmentTask(this, this, attachment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                ArrayList<Uri> attachmentsList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (attachmentsList != null) {
                    Logger.info(logTag, "Multiple attachments received");
                    for (Uri uri : attachmentsList) {
                        new AttachmentTask(this, this, uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }

    private void initNoteData() {
        Logger.debug(logTag, "initNoteData()");

        // The content URI is set by onCreate on recreation or by the launcher. Its last path
        // segment is the note id.
        Uri intentUri = (getIntent() != null) ? getIntent().getParcelableExtra("vnd.android.cursor.item/note") : null;

        // if uri doesn't exist
        if (intentUri == null) {
            if (currentNote == null) {
                currentNote = new Note();
            }

            // Default color as specified in settings
            if (currentNote.getColor() == -1) {
                int defaultColor = prefs.getInt("settings_default_note_color", -1);
                if (defaultColor == -1) {
                    currentNote.setColor(ColorUtils.getRandomThemeColor());
                } else {
                    currentNote.setColor(defaultColor);
                }

            }

            // Default font size as specified in settings
            if (currentNote.getFontSize() == -1) {
                int defaultFontSize = prefs.getInt("settings_note_text_size", getResources().getInteger(R.integer.default_note_text_size));
                currentNote.setFontSize(defaultFontSize);
                Logger.info(logTag, "Default font size for new note: " + currentNote.getFontSize());
            }

            // Sets note's default values if instance is new
            if (TextUtils.isEmpty(currentNote.getUuid())) {
                currentNote.setUuid(UUID.randomUUID().toString());
            }
        } else if (currentNote == null) {
            Logger.info(logTag, "Getting DNote data from URI");
            // The row is loaded only when no note was set by parseIncomingIntent. Its attachments
            // are queried by the quoted note uuid.
            currentNote = NoteTableHelper.getNoteById(this, Integer.parseInt(intentUri.getLastPathSegment()));
            currentNote.setAttachments(AttachmentTableHelper.getListOfAttachments("note_uuid = " + currentNote.getQuotedUuid(), null, false));
        }

        // Saves original note
        if (originalNote == null) {
            originalNote = new Note(currentNote);
        }

        // A result intent restored from saved state is kept, along with the extras set earlier.
        if (resultIntent == null) {
            resultIntent = new Intent();
        }

        NoOpHooks.configureNote(currentNote, logTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate()");

        if (savedInstanceState != null) {
            Logger.info(logTag, "Restoring saved instance state variables");

            // On recreation the note is reloaded from the database by the id saved in
            // onSaveInstanceState, with 1 as the fallback. This works because that method saved
            // the note first.
            Uri uri = Uri.parse(NotesContentProvider.NOTES_URI + "/" + savedInstanceState.getInt("key_note_id", 1));
            getIntent().putExtra("vnd.android.cursor.item/note", uri);
            readMode = savedInstanceState.getBoolean("extra_edit_mode_enabled_boolean");
            attachmentUri = savedInstanceState.getParcelable("extra_attachment_uri");
            resultIntent = savedInstanceState.getParcelable("extra_activity_result_intent");

            // Clearing the action stops handleActionIntent and the title keyboard logic from
            // treating the restore as a new launch.
            getIntent().setAction("");
        }

        initialize();
    }

    /**
     * Exports the note to a file in a chosen folder
     */
    private void exportToFile() {
        // After permission is granted, the chooser result arrives in onFolderSelection.
        requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", () -> {
            updateCurrentNote();
            new com.afollestad.materialdialogs.folderselector.FolderChooserDialog.Builder(this)
                    .chooseButton(R.string.md_choose)
                    .allowNewFolder(true, R.string.md_new_folder)
                    .show(this);
        });
    }

    private void chooseFile() {
        Logger.debug(logTag, "chooseFileIntent()");
        requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", () -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Multiple selection is requested from API 18 on. Results come back with request code
            // 3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 3);
        });
    }

    private void takePhoto() {
        Logger.debug(logTag, "takePhotoIntent()");

        requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", () -> {
            // The capture URI is stored for onActivityResult, which reads the attachment UUID from
            // it. Request code 1 is used for photos and 2 for videos.
            attachmentUri = AppNavigator.createCameraCapture(this, MediaStore.ACTION_IMAGE_CAPTURE, ".jpeg", 1);
        });
    }

    private void takeVideo() {
        Logger.debug(logTag, "takeVideoIntent()");

        requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", () -> {
            attachmentUri = AppNavigator.createCameraCapture(this, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", 2);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rootView != null) {
            // The layout listener is registered only while resumed, so keyboardVisible is updated
            // only in that state.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Re-enables saving when the editor is left again
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        saveOnStop = true;
    }

    /**
     * Registers keyboard visibility listener
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Recording audio files for voice notes
     */
    private void recordVoiceNote() {
        requestPermission("android.permission.RECORD_AUDIO", () -> {
            // The sheet's callback does the recording. Starting failures show an error toast, and
            // stopping turns the file into an attachment.
            audioStopSheet.initialize(this, currentNote, new AudioStopSheet.AudioStopCallback() {
                @Override
                public void onRecordingStarted() {
                    try {
                        startVoiceRecording();
                    } catch (Exception e) {
                        Logger.debug(logTag, "Exception preparing audio player", e);
                        es.dmoral.toasty.Toasty.error(EditorActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onRecordingStopped() {
                    stopVoiceRecording();

                    if (voiceRecordPath != null) {
                        // Gets UUID from recorded file
                        String pattern_string = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
                        // The file was named after a random UUID in startVoiceRecording. That UUID
                        // is read back here as the attachment id.
                        String uuid = StringUtils.findMatch(voiceRecordPath, pattern_string);
                        if (TextUtils.isEmpty(uuid) || !uuid.matches(pattern_string)) {
                            Logger.warning(logTag, "Couldn't get UUID from attachment voice record name: " + voiceRecordPath);
                            es.dmoral.toasty.Toasty.warning(EditorActivity.this, getString(R.string.error)).show();
                            return;
                        }

                        Attachment attachment = new Attachment(Uri.fromFile(new File(voiceRecordPath)), "audio/amr", uuid, System.currentTimeMillis());
                        // The length is the wall-clock duration measured by stopVoiceRecording.
                        attachment.setLength(recordDuration);
                        EditorActivity.this.currentNote.addAttachment(attachment);

                        updateAttachmentColumns();
                    }
                }
            });
        });
    }

    @Override
    public void onGlobalLayout() {
        Logger.debug(logTag, "onGlobalLayout()");
        if (rootView != null) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // The keyboard counts as shown when more than 15% of the root height is covered. On a
            // 2000 px screen whose visible frame ends at 1200, the gap of 800 exceeds 300, so it
            // is visible.
            int screenHeight = rootView.getRootView().getHeight();

            // 0.15 ratio is perhaps enough to determine keypad height.
            keyboardVisible = (screenHeight - r.bottom) > screenHeight * 0.15;
        }
    }

    /**
     * Save note's state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(logTag, "onSaveInstanceState()");
        // Stops recorder if it's running
        if (isRecording) {
            audioStopSheet.stopRecording();
        }
        // Saves silently without closing. The flag is set back afterwards so a later interactive
        // save still shows the toast.
        showSavedMessage = false;
        // finishEditing also clears saveOnStop, so the following onStop does not save again until
        // onRestart.
        finishEditing(false);
        showSavedMessage = true;

        // For a new note that was never inserted, this is whatever id the note object holds.
        outState.putInt("key_note_id", currentNote.getId());
        outState.putBoolean("extra_edit_mode_enabled_boolean", readMode);
        outState.putParcelable("extra_attachment_uri", attachmentUri);
        outState.putParcelable("extra_activity_result_intent", resultIntent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Logger.debug(logTag, "onStop()");

        // Leaving the screen saves silently unless a finish, discard or earlier save already
        // cleared the flag.
        if (saveOnStop) {
            showSavedMessage = false;
            finishEditing(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logTag, "onDestroy()");
        stopMediaPlayback();
        if (readMode) {
            // ItemClickSupport.setEnabled is called on the class, not on a list, so click support
            // disabled in read mode is re-enabled before the activity goes away.
            ItemClickSupport.setEnabled(true);
        }
        super.onDestroy();
    }

    private void openOptionsSheet() {
        // Hides keyboard
        hideKeyboard(false);

        GridSheet.GridCallback menuCallback = (int index) -> {
            String action;
            // The index is a cell of the options sheet. Each handled case names an event that is
            // logged after the switch, and unknown indexes return without logging.
            switch (index) {
                case 0:
                    // Sets favourite
                    currentNote.setFavourite((currentNote.getFavourite() == 0) ? 1 : 0);
                    action = "EA_favorite_note";
                    break;
                case 1:
                    toggleLock();
                    action = "EA_lock_unlock_note";
                    break;
                case 2:
                    // Archiving saves and closes with result 1003 and the note id. Unarchiving
                    // only clears the flag for the next save.
                    if (currentNote.getArchive() == 0) {
                        currentNote.setArchive(1);
                        resultCode = 1003;
                        resultIntent.putExtra("key_note_id", currentNote.getId());
                        showSavedMessage = false;
                        finishEditing(true);
                    } else {
                        currentNote.setArchive(0);
                    }

                    action = "EA_archive_unarchive";
                    break;
                case 3:
                    // Share, copy and clipboard read the note, so the on-screen text is copied in
                    // first.
                    updateCurrentNote();
                    AppNavigator.shareNote(this, currentNote);
                    action = "EA_share_note";
                    break;
                case 4:
                    makeNoteCopy();
                    action = "EA_make_note_copy";
                    break;
                case 5:
                    exportToFile();
                    action = "EA_export_to_file";
                    break;
                case 6:
                    setReadMode(false, true);
                    action = "EA_read_mode";
                    break;
                case 7:
                    togglePinned();
                    action = "EA_pin_as_notification";
                    break;
                case 8:
                    changeNoteType();
                    action = "EA_change_note_type";
                    break;
                case 9:
                    SettingItem textSizeSettingItem = new SettingItem(
                            SettingItem.SettingType.NOTE_TEXT_SIZE,
                            currentNote.getFontSize(),
                            ContextCompat.getDrawable(this, R.drawable.ic_format_size_white_24),
                            getString(R.string.settings_text_size),
                            currentNote.getVisibleColor());
                    textSizeSettingItem.setChecked(true);
                    // The text size slider is shown but disabled for checklist notes.
                    boolean enabled = (currentNote.getChecklist() == 0);
                    textSizeSettingItem.setEnabled(enabled);
                    new SeekBarDialog(this, textSizeSettingItem, this).show();
                    action = "EA_note_text_size";

                    break;
                case 10:
                    updateCurrentNote();
                    new NoteActionHandler(this, currentNote).copyToClipboard(rootView);
                    action = "EA_copy_content";
                    break;
                case 11:
                    readAloud();
                    action = "EA_read_content";
                    break;
                case 12:
                    // Sets the note as trashed and go back to the main list
                    resultCode = 1002;
                    resultIntent.putExtra("key_note_id", currentNote.getId());
                    currentNote.setTrash(1);
                    showSavedMessage = false;
                    finishEditing(true);
                    action = "EA_delete_to_trash";
                    break;
                case 13:
                    discardChanges();
                    action = "EA_discard_changes";
                    break;
                default:
                    return;
            }

            logFirebaseEvent(action, "editor_note_action", logTag);
        };

        // Failures while showing the sheet are only logged.
        try {
            optionsSheet.showFor(this, currentNote, menuCallback);
        } catch (Exception e) {
            Logger.debug(logTag, "Exception opening options sheet", e);
        }
    }

    private void openNewItemSheet() {
        hideKeyboard(false);

        GridSheet.GridCallback gridCallback = (int index) -> {
            String action;
            switch (index) {
                case 0:
                    takePhoto();
                    action = "EA_attachment_photo";
                    break;
                case 1:
                    // Video, file and voice stop any playback or speech first. The photo case does
                    // not.
                    stopMediaPlayback();
                    takeVideo();
                    action = "EA_attachment_video";
                    break;
                case 2:
                    stopMediaPlayback();
                    chooseFile();
                    action = "EA_attachment_files";
                    break;
                case 3:
                    stopMediaPlayback();
                    // While recording, the voice cell returns without starting a second recording
                    // and without logging.
                    if (!isRecording) {
                        recordVoiceNote();
                        action = "EA_attachment_voice";
                        break;
                    }
                    return;
                case 4:
                    showReminderDialog(false);
                    action = "EA_note_reminder";
                    break;
                case 5:
                    new CategoryDialog(this, currentNote, this).show();
                    action = "EA_categorize_note";
                    break;
                default:
                    return;
            }

            logFirebaseEvent(action, "editor_note_action", logTag);
        };

        try {
            newItemSheet.showFor(this, currentNote, gridCallback);
        } catch (Exception e) {
            Logger.debug(logTag, "Exception opening new bottom sheet", e);
        }
    }

    /**
     * Button to choose color from dialog
     */
    private void openColorPicker() {
        // The selection arrives in onColorSelection, and the current note color is preselected.
        new ColorChooserDialog.Builder(this, R.string.colors)
                    .titleSub(R.string.colors)
                    .accentMode(false)
                    .customColors(ColorUtils.getCustomColors(this), (int[][]) null)
                    .doneButton(R.string.md_done)
                    .customButton(R.string.md_custom)
                    .cancelButton(R.string.md_cancel)
                    .backButton(R.string.md_back)
                    .presetsButton(R.string.md_presets)
                    .preselect(currentNote.getColor())
                    .dynamicButtonColor(true)
                    .show(this);
    }

    /**
     * Starts or stops reading the note aloud
     */
    private void readAloud() {
        updateCurrentNote();
        // The same speaker object is reused, so a second call while speaking shuts it down instead
        // of starting over.
        if (textToSpeech == null) {
            textToSpeech = new TextSpeaker();
        }
        if (textToSpeech.isSpeaking()) {
            textToSpeech.shutDown();
        } else {
            textToSpeech.start(this, currentNote);
        }
    }

    /**
     * Toggles the note lock, which requires a pincode to be set
     */
    private void toggleLock() {
        View.OnClickListener onClickListener;
        Snackbar lockSnackbar;

        // Locking needs a pincode. Without one, the snackbar only points to settings and the flag
        // does not change.
        if (UserConfigTableHelper.getPincode(this).isEmpty()) {
            lockSnackbar = Snackbar.make(rootView,
                    R.string.md_must_create_pincode_in_settings_menu_before_locking_note,
                    Snackbar.LENGTH_LONG);
            onClickListener = v -> {
            };
        } else {
            currentNote.setLocked((currentNote.getLocked() == 0) ? 1 : 0);
            lockSnackbar = Snackbar.make(rootView,
                    (currentNote.getLocked() == 0 ? R.string.note_unlocked : R.string.note_locked),
                    Snackbar.LENGTH_SHORT);
            onClickListener = v -> {
            };
        }

        // Both actions are empty, so the action just dismisses the snackbar.
        lockSnackbar.setAction(R.string.snackbar_close, onClickListener);
        lockSnackbar.setActionTextColor(currentNote.getVisibleColor()).show();
    }

    /**
     * Duplicate current note
     */
    private void makeNoteCopy() {
        updateCurrentNote();
        // A note that was never saved gets both dates set so the copy carries them.
        if (currentNote.isNew()) {
            currentNote.setLastModifiedDate(DateUtils.currentTimestamp());
            currentNote.setCreatedDate(currentNote.getLastModifiedDate());
        }
        NoteActionHandler noteActionHandler = new NoteActionHandler(this, currentNote);
        int noteId = noteActionHandler.makeACopy();
        // makeACopy returns -1 on failure, and the editor then stays open. On success it closes
        // with result 1012 and the new id.
        if (noteId != -1) {
            resultCode = 1012;
            resultIntent.putExtra("key_note_id", noteId);
            finishEditing(true);
        } else {
            Logger.warning(logTag, "Error make a copy of the current note. Note id parameter received: " + noteId);
        }
    }

    /**
     * Pins or unpins the note as a notification
     */
    private void togglePinned() {
        // Only saved notes can be pinned, because the notification is tied to the note id.
        // Unpinning cancels it by that id.
        if (!currentNote.isNew()) {
            updateCurrentNote();
            if (currentNote.getPinned() == 0) {
                currentNote.setPinned(1);
                NotificationHelper notificationHelper = new NotificationHelper(this);
                notificationHelper.showPinnedNotification(currentNote);
            } else {
                currentNote.setPinned(0);
                NotificationHelper notificationHelper = new NotificationHelper(this);
                notificationHelper.cancelNotification(currentNote.getId());
            }
        }
    }

    /**
     * Discards changes: deletes unsaved attachments, restores the pinned notification state
     * and closes the editor
     */
    private void discardChanges() {
        Logger.debug(logTag, "onDiscardChangesClick()");

        // Each attachment present now but absent from the snapshot is deleted, leaving the saved
        // set as it was.
        if (!currentNote.getAttachments().equals(originalNote.getAttachments())) {
            // Removes the newly added attachments searching for the different ones (so the unsaved ones)
            for (Attachment newAttachment : currentNote.getAttachments()) {
                if (!originalNote.getAttachments().contains(newAttachment)) {
                    AttachmentTableHelper.deleteAttachment(newAttachment, true);
                }
            }
        }

        // The notification is put back to its saved state: cancelled if the note was not pinned
        // before, shown again if it was.
        if (originalNote.getPinned() != currentNote.getPinned()) {
            if (originalNote.getPinned() == 0) {
                NotificationHelper notificationHelper = new NotificationHelper(this);
                notificationHelper.cancelNotification(currentNote.getId());
            } else {
                NotificationHelper notificationHelper = new NotificationHelper(this);
                notificationHelper.showPinnedNotification(currentNote);
            }
        }
        // Nothing is saved here. Clearing the flag keeps onStop from saving the discarded edits.
        saveOnStop = false;
        hideKeyboard(true);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Initialization of the media recorder and start of audio recording
     */
    private void startVoiceRecording() {
        Logger.debug(logTag, "startVoiceRecording()");
        isRecording = true;

        // Named after a fresh random UUID, which onRecordingStopped later extracts from the path.
        File recording = FileUtils.createFile(".amr", UUID.randomUUID().toString());

        if (recording == null) {
            es.dmoral.toasty.Toasty.error(EditorActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The recorder is configured once per instance: microphone, MPEG-4 container, AAC at 96
        // kbps and 44.1 kHz. Each recording gets a new output file.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setAudioSamplingRate(44100);
        }
        voiceRecordPath = recording.getAbsolutePath();
        mediaRecorder.setOutputFile(voiceRecordPath);

        try {
            // The start time is taken before prepare, so preparation time counts toward the stored
            // length.
            recordStartTime = Calendar.getInstance().getTimeInMillis();
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Logger.debug(logTag, "Exception preparing audio player", e);
            es.dmoral.toasty.Toasty.error(EditorActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops voice recording and stores its duration
     */
    private void stopVoiceRecording() {
        Logger.debug(logTag, "stopVoiceRecording()");

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                // With a start at 1000 ms and a stop at 6500 ms, the duration is 5500 ms.
                recordDuration = Calendar.getInstance().getTimeInMillis() - recordStartTime;
            } catch (Exception e) {
                // If stop fails, the path is cleared, so no attachment is created for this
                // recording, and the recorder is released all the same.
                voiceRecordPath = null;
                Logger.debug(logTag, "Exception stopping voice recorder", e);
            } finally {
                // The recorder is released in every case, so the next recording builds a new one.
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        isRecording = false;
    }

    /**
     * Stops reading aloud and any audio playback
     */
    private void stopMediaPlayback() {
        if (textToSpeech != null) {
            try {
                textToSpeech.shutDown();
            } catch (Exception e) {
                Logger.debug(logTag, "Exception stopping TextToSpeak", e);
            }
        }
        // Playback is stopped only while it is actually playing. A finished player has already
        // been released by its completion listener.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAudioPlaying();
        }
    }

    /**
     * Stops audio playback and puts the play icon back
     */
    private void stopAudioPlaying() {
        Logger.debug(logTag, "stopAudioPlaying()");

        if (mediaPlayer != null) {
            // Sets the bitmap source again
            if (playingView != null) {
                // The saved play icon goes back onto the attachment view before both references
                // are dropped.
                ImageView imageView = playingView.findViewById(R.id.image_list_attachment_secondary);
                imageView.setImageBitmap(playingBitmap);
            }
            playingView = null;
            playingBitmap = null;

            // Stops playback
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Start playing audio note
     */
    private void startAudioPlaying(Uri audioUri) {
        Logger.debug(logTag, "startAudioPlaying()");

        // An existing player is reused. Otherwise a new one is created and prepared synchronously
        // before it starts.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(this, audioUri);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Puts the play icon back when the playback ends
            mediaPlayer.setOnCompletionListener((mp) -> {
                mp.release();
                mediaPlayer = null;
                if (playingView != null) {
                    ImageView imageView = playingView.findViewById(R.id.image_list_attachment_secondary);
                    imageView.setImageBitmap(playingBitmap);

                    playingBitmap = null;
                    playingView = null;
                }
            });
        } catch (IOException e) {
            Logger.debug(logTag, "IOException preparing audio player", e);
            es.dmoral.toasty.Toasty.error(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            // On a read error the player is released so the next click starts from a clean state.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Plays an audio attachment directly within the list and switches the play icon to a stop one
     */
    private void playbackAudio(View v, Attachment attachment) {
        Logger.debug(logTag, "playbackAudio()");

        // If one audio track is already playing the click will stop it
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (playingView == v) {
                stopAudioPlaying();
                return;
            } else {
                stopAudioPlaying();
            }
        }

        playingView = v;
        startAudioPlaying(attachment.getUri());
        replacePlayingAudioBitmap(v, attachment);
    }

    /**
     * Keeps the original bitmap (the play icon) and shows a stop icon instead
     */
    private void replacePlayingAudioBitmap(View v, Attachment attachment) {
        Logger.debug(logTag, "replacePlayingAudioBitmap()");
        Drawable drawable = ((ImageView) v.findViewById(R.id.image_list_attachment_secondary)).getDrawable();
        // Only bitmap icons are saved and swapped. amr recordings get the round stop image, and
        // other audio gets the music stop image.
        if (BitmapDrawable.class.isAssignableFrom(drawable.getClass())) {
            playingBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (attachment.getMimeType().equals("audio/amr"))
                ((ImageView) v.findViewById(R.id.image_list_attachment_secondary)).setImageResource(R.drawable.image_stop_button_circlular_solid_white_640);
            else
                ((ImageView) v.findViewById(R.id.image_list_attachment_secondary)).setImageResource(R.drawable.image_stop_button_music_white_640);
        } else {
            Logger.warning(logTag, "Recording bitmap variable not assignable");
        }

    }

    /**
     * Sets note reminder
     */
    private void showReminderDialog(boolean timePassedReturnsToFired) {
        // Tapping the reminder row while it shows the fired label only clears the fired state and
        // hides the row. Every other call opens the dialog, which reports back through
        // onReminderSaved.
        if (timePassedReturnsToFired && reminderTextView.getText().equals(getString(R.string.reminder_fired)) && currentNote.getReminderFired() == 1) {
            reminderLayout.setVisibility(View.GONE);
            currentNote.setReminderFired(0);
        } else {
            Logger.debug(logTag, "onShowReminderClick(");

            // A fired flag left over with no alarm is cleared before the dialog opens.
            if (currentNote.getAlarm() == 0 && currentNote.getReminderFired() > 0) {
                currentNote.setReminderFired(0);
                reminderLayout.setVisibility(View.GONE);
            }

            new ReminderDialog(
                    this,
                    currentNote,
                    this).show();
        }
    }

    /**
     * Saves the note if it changed and optionally closes the editor
     */
    private void finishEditing(boolean finish) {
        Logger.debug(logTag, "finishEditing()");

        // The screen text is copied into the note and the modification time is stamped before
        // comparing with the snapshot.
        updateCurrentNote();

        currentNote.setLastModifiedDate(DateUtils.currentTimestamp());

        boolean savedSuccessfully = true;

        // Hides keyboard
        hideKeyboard(true);

        // If nothing has been changed nothing will be done
        if (currentNote.isNew() && (currentNote.differsFrom(originalNote) || (!titleEditText.getText().toString().isEmpty() && !getContentString().isEmpty()))) {
            currentNote.setCreatedDate(currentNote.getLastModifiedDate());
            Logger.info(logTag, "Saving note changes (INSERT)");
            savedSuccessfully = saveNote();
        } else if (!currentNote.isNew() && currentNote.differsFrom(originalNote)) {
            Logger.info(logTag, "Saving note changes (EDIT)");
            savedSuccessfully = saveNote();
        }

        // Finishes this activity
        saveOnStop = false;
        // A failed save leaves the editor open so the text is not lost.
        if (savedSuccessfully && finish) {
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    /**
     * Checklist dynamic creation
     */
    private void setupChecklist(boolean keepChecked, boolean keepCheckmarks) {
        checklistManager = (checklistManager == null) ? new it.feio.android.checklistview.models.ChecklistManager(this) : checklistManager;
        // The checked-item behavior preference is stored as a string and parsed, with "1" as the
        // default.
        checklistManager.newEntryHint(getString(R.string.checklist_new_item)).
                moveCheckedOnBottom(Integer.valueOf(prefs.getString("settings_checked_items_behavior", String.valueOf(1))).intValue()).
                keepChecked(keepChecked).
                showCheckMarks(keepCheckmarks);

        View newView = null;
        try {
            // If the current view cannot be converted, the exception is logged and the layout
            // stays as it is.
            newView = checklistManager.convert(focusTarget);
        } catch (it.feio.android.checklistview.exceptions.ViewNotSupportedException e) {
            Logger.debug(logTag, "ViewNotSupportedException switching checklist view", e);
        }

        if (newView != null) {
            checklistManager.replaceViews(focusTarget, newView);
            // The replaced view becomes focusTarget, so later conversions, focus moves and
            // keyboard calls use the view now on screen.
            focusTarget = newView;
        }
    }

    /**
     * Applies the note font size to title, content and header texts
     */
    private void updateTextSizes(boolean updateList) {
        int titleExtraTextSize = getResources().getInteger(R.integer.default_note_title_text_size_offset);
        // The title is the note size plus a resource offset, and the reminder and category labels
        // are the size minus another offset. With a size of 18 and offsets of 4, the title is 22
        // and the labels are 14.
        titleEditText.setTextSize(currentNote.getFontSize() + titleExtraTextSize);
        contentEditText.setTextSize(currentNote.getFontSize());

        if(updateList) {
            if (currentNote.getChecklist() == 1) {
                Logger.info(logTag, "Updating checklist view text size");
                setupChecklist(true, true);
                setupChecklist(true, true);
            }
        }

        int flexboxLayoutExtraTextSize = getResources().getInteger(R.integer.default_flex_box_text_size_offset);
        ((TextView) findViewById(R.id.text_flexbox_reminder)).setTextSize(currentNote.getFontSize() - flexboxLayoutExtraTextSize);
        ((TextView) findViewById(R.id.text_flexbox_category)).setTextSize(currentNote.getFontSize() - flexboxLayoutExtraTextSize);
    }

    /**
     * Hides (almost) any keyboard displayed
     */
    private void hideKeyboard(boolean clearFocus) {
        Logger.debug(logTag, "hideKeyboard()");
        View focusedView;
        // The view whose keyboard is hidden is the title if focused, the checklist view for
        // checklist notes, or the content field if focused. A text note with nothing focused is
        // left alone.
        if (titleEditText.isFocused()) {
            if (clearFocus) {
                titleEditText.clearFocus();
            }
            focusedView = titleEditText;
        } else {
            if (currentNote.getChecklist() == 1) {
                // focusTarget falls back to the content field if it was never set.
                if (focusTarget == null) {
                    focusTarget = contentEditText;
                }
                if (clearFocus) {
                    focusTarget.clearFocus();
                }
                focusedView = focusTarget;
            } else {
                if (contentEditText.isFocused()) {
                    if (clearFocus) {
                        contentEditText.clearFocus();
                    }
                    focusedView = contentEditText;
                } else {
                    return;
                }
            }
        }
        KeyboardUtils.hideKeyboard(focusedView);
    }

    private void showKeyboard() {
        Logger.debug(logTag, "showKeyboard()");
        EditText editTextFocused;

        if (titleEditText.isFocused()) {
            Logger.info(logTag, "Note title");
            editTextFocused = titleEditText;
        } else {
            // For checklist notes the keyboard is requested on the content field, whether or not
            // it has focus.
            if (currentNote.getChecklist() == 1) {
                Logger.info(logTag, "Note checklist content");
                editTextFocused = contentEditText;
            } else {
                if (contentEditText.isFocused()) {
                    Logger.info(logTag, "Note text content");
                    editTextFocused = contentEditText;
                } else {
                    return;
                }
            }
        }
        KeyboardUtils.showKeyboard(editTextFocused);
    }

    private void setReadMode(boolean showEdit, boolean animate) {
        // false enters read mode. animate then chooses between user read mode, with a snackbar and
        // hidden toolbar, and the trashed state, with the restore snackbar.
        if (!showEdit) {
            readMode = true;
            if (animate) {
                if (currentNote.getChecklist() == 1) {
                    // The checklist is rebuilt with all items and check marks before it is marked
                    // read-only.
                    setupChecklist(true, true);
                    checklistReadOnly = readMode;
                }
                showReadModeSnackbar();
                findViewById(R.id.toolbar_editor).setVisibility(View.GONE);
            } else {
                if (currentNote.getChecklist() == 1) {
                    checklistReadOnly = readMode;
                }
                showTrashedSnackbar();
            }

            hideKeyboard(true);
        } else {
            readMode = false;
            if (currentNote.getChecklist() == 1) {
                setupChecklist(true, true);
                checklistReadOnly = readMode;
            }
            findViewById(R.id.toolbar_editor).setVisibility(View.VISIBLE);
        }

        // Title editing state
        titleEditText.setFocusableInTouchMode(showEdit);
        titleEditText.setClickable(showEdit);
        titleEditText.setLongClickable(showEdit);

        // Links clickable state
        if (clickableLinksEnabled) {
            titleEditText.setLinksClickable(showEdit);
            contentEditText.setLinksClickable(showEdit);
        }

        contentEditText.setClickable(showEdit);
        contentEditText.setFocusableInTouchMode(showEdit);
        contentEditText.setLongClickable(showEdit);
        categoryTextView.setClickable(showEdit);
        reminderLayout.setClickable(showEdit);

        // Prevents the bottom sliding sheet from opening
        findViewById(R.id.layout_editor_bottom_panel).setClickable(showEdit);

        // Enables or disables attachment clicks
        ItemClickSupport.setEnabled(showEdit);

        // Hides the color circle in read mode
        findViewById(R.id.image_editor_color_circle).setVisibility((showEdit) ? View.VISIBLE : View.INVISIBLE);

        // Clean focus if was in read mode
        if (!showEdit) {
            // Focus is cleared in read mode so no cursor or keyboard stays on the text.
            titleEditText.clearFocus();
            contentEditText.clearFocus();
        }
    }
}
