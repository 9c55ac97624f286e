package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.actions.NoteActionHandler;
import com.jalbevio.dnotes.adapter.NoteListAdapter;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;

/**
 * Handles one swipe on one note row. The note, its adapter position and the list it came from are
 * fixed at construction.
 */
public class SwipeActionHandler {

    /* Log tag */
    private static final String TAG = "v";

    private final MainActivity activity;
    private final NoteListAdapter adapter;
    private final Note note;
    private final int position;
    private final String fragmentTag;

    /* Constructor */
    public SwipeActionHandler(
            MainActivity activity,
            NoteListAdapter adapter,
            Note note,
            int position,
            String fragmentTag)
    {
        this.activity = activity;
        this.adapter = adapter;
        this.note = note;
        this.position = position;
        this.fragmentTag = fragmentTag;
    }


    /**
     * Run NoteActionHandler without refreshing adapter after
     */
    private void runNoteAction(){
        NoteActionHandler noteActionHandler = new NoteActionHandler(activity, note);
        noteActionHandler.deleteNoteToTrash();
    }


    /**
     * Run NoteActionHandler, refresh adapter item when in category list
     */
    private void runNoteActionAndRefresh(){
        NoteActionHandler noteActionHandler = new NoteActionHandler(activity, note);
        noteActionHandler.toggleArchive();

        // Only the category list refreshes the swiped row here. Other lists rely on the action
        // handler alone.
        if (fragmentTag.equals("intent_fragment_category_list")){
            adapter.refreshItem(position);
        }
    }


    /**
     * Run action for note in trash library
     */
    private void runNoteActionTrash(){
        NoteActionHandler noteActionHandler = new NoteActionHandler(activity, note);
        noteActionHandler.restoreNote();
    }


    /**
     * Delete note forever - from trash library
     * Show confirm dialog
     */
    private void confirmDeleteForever(){
        new MaterialDialog.Builder(activity)
                .content(R.string.md_delete_note_forever)
                .positiveText(R.string.menu_delete)
                .negativeText(R.string.md_cancel)
                .onPositive((dialog, which) -> {
                    // Deletion runs off the UI thread. The snackbar and the list result with code
                    // 2 follow only once the note row is deleted; else the row is put back.
                    BackgroundRunner.runInBackground(activity, new BackgroundRunner.Callback<Boolean>() {
                        @Override
                        public Boolean produce() {
                            // Delete database reference(s)
                            boolean deletedNote = NoteTableHelper.deleteNoteForever(activity, note.getUuid());
                            if (deletedNote){
                                // Attachment rows go only when the note row was deleted. The
                                // selection joins the quoted UUID into a raw where clause.
                                AttachmentTableHelper.deleteMultipleAttachments("note_uuid=" + note.getQuotedUuid(), true);
                            }

                            return deletedNote;
                        }

                        @Override
                        public void deliver(Boolean data) {
                            if (!data) {
                                adapter.refreshItem(position);
                                return;
                            }
                            SnackbarHelper.showSnackbar(
                                    Snackbar.make(activity.findViewById(R.id.layout_coordinator_fragment_list),
                                            R.string.note_deleted,
                                            Snackbar.LENGTH_SHORT), 100);
                            activity.postListResult(2, null);
                        }
                    });
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .cancelListener((DialogInterface.OnCancelListener) dialog -> adapter.refreshItem(position))
                .show();
    }


    /**
     * Check if note is locked
     * Show SnackBar
     */
    private boolean checkNoteLocked(){
        // Only the integer 1 counts as locked. Any other value lets the swipe proceed.
        if (note.getLocked() == 1){
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator_fragment_list), R.string.md_note_is_locked, Snackbar.LENGTH_SHORT);
            snackbar.show();

            // The swipe is refused, so the row is refreshed to redraw it in place.
            adapter.refreshItem(position);
            return true;
        }
        return false;
    }


    /**
     * Determine action to run for this library depending on note swipe direction
     * @param direction swipe direction, {@link ItemTouchHelper#LEFT} or {@link ItemTouchHelper#RIGHT}
     */
    public void executeAction(int direction) {
        Logger.debug(TAG, "executeAction()");

        /* Check if note is locked */
        boolean isNoteLocked = checkNoteLocked();
        if (isNoteLocked){
            return; // don't allow swipe actions when note is locked
        }

        /* Get swipe action setting */
        String swipeActionSetting = PrefsHelper.getInstance(activity).getString("settings_swipe_action", "0");
        // The preference is stored as a string and defaults to "0". A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int swipeAction = Integer.valueOf(swipeActionSetting);
        Logger.info(TAG, "Swipe action: " + swipeAction);

        /* Trash library */
        if (fragmentTag.equals("intent_fragment_trash_list")){
            // In trash, setting 1 sends left to the trash action and right to delete-forever.
            // Every other value, unknown ones included, does the reverse, so trash never throws.
            switch (swipeAction){
                case 1:
                    if (direction == ItemTouchHelper.LEFT) {
                        runNoteActionTrash();
                    } else {
                        confirmDeleteForever();
                    }
                    break;
                default:
                    if (direction == ItemTouchHelper.LEFT) {
                        confirmDeleteForever();
                    } else {
                        runNoteActionTrash();
                    }
                    break;
            }
            return; // nothing else for this library
        }

        /* Check swipe action setting */
        switch (swipeAction) {
            // Settings 0 and 1 mirror each other. Under 0, left runs the plain action and right
            // the refreshing one; 1 swaps them.
            case 0:
                if (direction == ItemTouchHelper.LEFT) {
                    runNoteAction();
                } else {
                    runNoteActionAndRefresh();
                }
                break;

            case 1:
                if (direction == ItemTouchHelper.LEFT) {
                    runNoteActionAndRefresh();
                } else {
                    runNoteAction();
                }
                break;

            // Settings 2 and 3 ignore the direction.
            case 2:
                runNoteActionAndRefresh();
                break;


            case 3:
                runNoteAction();
                break;

            case 4: // swiping disabled
                break;

            // Negative values and values above 4 end here and throw out of the swipe callback.
            default:
                throw new IllegalStateException("Error - Unknown swipe action set: " + swipeAction);
        }
    }


    /** Enable/disable swiping depending on the swipe action setting */
    public static void toggleSwipeSetting(Context context, ItemTouchHelper.SimpleCallback swipeCallback) {

        // Reads the same preference as executeAction. Only 4 disables swiping; any other value
        // enables both directions.
        String swipeActionSetting = PrefsHelper.getInstance(context).getString("settings_swipe_action", "0");
        int swipeAction = Integer.valueOf(swipeActionSetting);

        /* Action 4 disables swiping */
        if (swipeAction != 4) {
            // A null helper is tolerated, and the state is still logged.
            if (swipeCallback != null) {
                swipeCallback.setDefaultSwipeDirs(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }
            Logger.info(TAG, "Swiping ENABLED");
        } else {
            if (swipeCallback != null) {
                swipeCallback.setDefaultSwipeDirs(0);
            }
            Logger.info(TAG, "Swiping DISABLED");
        }
    }
}
