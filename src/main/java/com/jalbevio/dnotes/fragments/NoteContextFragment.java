/*
 * Shows the context menu for the note whose id is in swipedNoteId and runs the action the user
 * picks. Callers must set swipedNoteId before calling showContextMenu, as CategoryFragment's
 * long-press listener does. The photo, voice, video, file and reminder actions reopen the existing
 * note in the editor with an action string, after hiding the button. The other actions are each
 * handed to a fresh NoteActionHandler. Every handled action also logs an event through the
 * activity, tagged with the action name and this class's TAG.
 */
package com.jalbevio.dnotes.fragments;

import android.support.design.widget.FloatingActionButton;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.GridSheet;
import com.jalbevio.dnotes.actions.NoteActionHandler;
import com.jalbevio.dnotes.actions.NoteContextMenu;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.AppNavigator;

/**
 * Shows the context menu for a long-pressed note and runs the chosen action.
 */
public abstract class NoteContextFragment extends NoteListMenuFragment {

    private static final String TAG = "i";

    /**
     * Shared with FabListFragment, which assigns it in setupFab. It stays null for fragments that
     * never set up the button, hence the null check below.
     */
    protected FloatingActionButton fab;

    /**
     * Hides the button before leaving for the editor, so it is not left showing behind the
     * transition.
     */
    private void hideFabBeforeEditor() {
        if (fab != null) {
            fab.hide();
        }
    }

    /**
     * Long press held, open context menu.
     */
    protected void showContextMenu() {
        // First, collapse SearchView item
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // The note is read once, on the calling thread, from swipedNoteId. Because it is captured
        // as final by the callback, a later change to swipedNoteId does not change which note the
        // chosen action applies to.
        final Note note = NoteTableHelper.getNoteById(activity, swipedNoteId);
        // Open the context menu with relevant Note arguments
        NoteContextMenu contextMenu = new NoteContextMenu();
        contextMenu.initialize(activity, note,
                (GridSheet.GridCallback) action -> {
                    // Switch between available action items
                    switch (action) {
                        // Codes 120 to 160 open the editor on this note's id with an action
                        // string. Unlike the codes further down, they do not go through
                        // NoteActionHandler.
                        case 120:
                            hideFabBeforeEditor();
                            AppNavigator.openEditor(activity, note.getId(), "action_create_photo");
                            activity.logFirebaseEvent("CMA_attachment_photo", "context_menu_note_action", TAG);
                            break;
                        case 130:
                            hideFabBeforeEditor();
                            AppNavigator.openEditor(activity, note.getId(), "action_create_voice_rec");
                            activity.logFirebaseEvent("CMA_attachment_voice", "context_menu_note_action", TAG);
                            break;
                        case 140:
                            hideFabBeforeEditor();
                            AppNavigator.openEditor(activity, note.getId(), "action_create_video");
                            activity.logFirebaseEvent("CMA_attachment_video", "context_menu_note_action", TAG);
                            break;
                        case 150:
                            hideFabBeforeEditor();
                            AppNavigator.openEditor(activity, note.getId(), "action_create_file");
                            activity.logFirebaseEvent("CMA_attachment_files", "context_menu_note_action", TAG);
                            break;
                        case 160:
                            hideFabBeforeEditor();
                            AppNavigator.openEditor(activity, note.getId(), "action_create_reminder");
                            activity.logFirebaseEvent("CMA_reminder", "context_menu_note_action", TAG);
                            break;
                        // From here on, each code builds a new NoteActionHandler for the captured
                        // note and calls one method on it. A code not listed falls through the
                        // switch, doing nothing and logging nothing.
                        case 60:
                            // Create a copy of the note
                            new NoteActionHandler(activity, note).makeACopy();
                            activity.logFirebaseEvent("CMA_make_a_copy", "context_menu_note_action", TAG);
                            break;
                        case 110:
                            new NoteActionHandler(activity, note).deleteNoteToTrash();
                            activity.logFirebaseEvent("CMA_delete_to_trash", "context_menu_note_action", TAG);
                            break;
                        case 30:
                            new NoteActionHandler(activity, note).toggleArchive();
                            activity.logFirebaseEvent("CMA_un_archive", "context_menu_note_action", TAG);
                            break;
                        case 111:
                            new NoteActionHandler(activity, note).restoreNote();
                            activity.logFirebaseEvent("CMA_restore_from_trash", "context_menu_note_action", TAG);
                            break;
                        case 112:
                            new NoteActionHandler(activity, note).deleteNoteConfirm();
                            activity.logFirebaseEvent("CMA_delete_forever", "context_menu_note_action", TAG);
                            break;
                        case 10:
                            new NoteActionHandler(activity, note).favoriteNote();
                            activity.logFirebaseEvent("CMA_un_favorite", "context_menu_note_action", TAG);
                            break;
                        case 20:
                            new NoteActionHandler(activity, note).lockNote();
                            activity.logFirebaseEvent("CMA_un_lock", "context_menu_note_action", TAG);
                            break;
                        case 50:
                            new NoteActionHandler(activity, note).pinAsNotification();
                            activity.logFirebaseEvent("CMA_pin_as_notification", "context_menu_note_action", TAG);
                            break;
                        case 40:
                            new NoteActionHandler(activity, note).showCategoryDialog();
                            activity.logFirebaseEvent("CMA_categorize_as", "context_menu_note_action", TAG);
                            break;
                        case 100:
                            new NoteActionHandler(activity, note).noteTextSize();
                            activity.logFirebaseEvent("CMA_text_size", "context_menu_note_action", TAG);
                            break;
                        case 90:
                            // This one method is given the list's coordinator view, which is
                            // looked up through the activity.
                            new NoteActionHandler(activity, note).copyToClipboard(activity.findViewById(R.id.layout_coordinator_fragment_list));
                            activity.logFirebaseEvent("CMA_copy_content", "context_menu_note_action", TAG);
                            break;
                        case 70:
                            new NoteActionHandler(activity, note).shareNote();
                            activity.logFirebaseEvent("CMA_share", "context_menu_note_action", TAG);
                            break;
                        case 80:
                            // Export the note to a file
                            new NoteActionHandler(activity, note).exportNoteToFile(activity);
                            activity.logFirebaseEvent("CMA_export_to_file", "context_menu_note_action", TAG);
                            break;
                    }
                });
    }
}
