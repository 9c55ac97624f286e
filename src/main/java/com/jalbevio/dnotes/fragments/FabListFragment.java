/*
 * Sets up the floating action button for list fragments and turns its taps into new-note requests
 * for the subclass. A tap opens a sheet of creation options and a long press skips the sheet and
 * hands a blank note straight to onNoteAction. The noteAction field carries the chosen editor
 * action to the subclass alongside the prepared note. setupFab reads fragmentView, activity and
 * recycler, so it must run after NoteListFragment.inflateFragment has filled them in.
 */
package com.jalbevio.dnotes.fragments;

import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.AddNoteSheet;
import com.jalbevio.dnotes.actions.GridSheet;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.ThemeHelper;

public abstract class FabListFragment extends NoteContextFragment {

    private static final String TAG = "k";
    // The current note action.
    protected String noteAction;

    /**
     * Receives a new note to open. noteAction may have been set just before this call, and
     * CategoryFragment clears it after use.
     */
    protected abstract void onNoteAction(Note note);


    public void setupFab() {
        // Only these two tags get a button. For any other subclass fab stays null, which is why
        // hideFab, showFabDelayed and showNewNoteMenu check it first.
        if (getFragmentTag().equals("intent_fragment_main_list") || getFragmentTag().equals("intent_fragment_category_list")) {
            fab = fragmentView.findViewById(R.id.fab_fragment_list);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(view -> showNewNoteMenu());
            fab.setOnLongClickListener(view -> {
                onNoteAction(new Note());
                return true;
            });
            // Add background gradient to allow better viewing of FAB
            View view = activity.findViewById(R.id.layout_fab);
            // A light theme gets the gradient. Every other theme passes resource 0, which removes
            // any background.
            view.setBackgroundResource(ThemeHelper.isLightTheme() ? R.drawable.sheet_gradient_background : 0);

            // Hide the fab while scrolling and show it again afterwards.
            if (recycler != null) {
                recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Hide FAB while scrolling...
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            fab.hide();
                        }
                        // Once scrolling stops, the button reappears after 100 ms rather than at
                        // once.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // ...and then show again when not scrolling.
                            new Handler().postDelayed(() -> fab.show(), 100);
                        }
                    }
                });
            }
        }
    }

    /**
     * Displays a sheet of options for creating a new note.
     */
    protected void showNewNoteMenu() {
        AddNoteSheet addNoteSheet = new AddNoteSheet();
        addNoteSheet.showFor(activity, null, (GridSheet.GridCallback) action -> {
            if (fab != null) {
                fab.hide();
            }
            // Switch between available action items
            Note note = new Note();
            // Actions 1 and 2 give a plain note and a checklist note. Actions 3 to 5 also set
            // noteAction before the note is passed on. Action 6 opens the add-category screen and
            // returns without creating a note. Any other value does nothing, although the button
            // has already been hidden.
            switch (action) {
                case 1:
                    break;
                case 2:
                    note.setChecklist(1);
                    break;
                case 3:
                    noteAction = "action_create_reminder";
                    break;
                case 4:
                    noteAction = "action_create_photo";
                    break;
                case 5:
                    noteAction = "action_create_voice_rec";
                    break;
                case 6:
                    AppNavigator.openAddCategory(activity, -1);
                    return;
                default:
                    return;
            }
            onNoteAction(note);
        });
    }

    /**
     * Hides the FAB if displayed
     */
    public void hideFab() {
        if (fab != null) {
            fab.hide();
        }
    }

    /**
     * Shows the FAB after the given delay
     */
    public void showFabDelayed(int delayMs) {
        if (fab != null) {
            new Handler().postDelayed(() -> fab.show(), delayMs);
        }
    }
}
