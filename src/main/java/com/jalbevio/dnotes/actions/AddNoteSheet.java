/*
 * Supplies the fixed set of six tiles for a grid sheet that starts a new note: reminder,
 * checklist, text note, camera, voice recording and category. showFor stores the caller's callback
 * and shows the sheet under the tag below. The overridden GridSheet hooks then give the items, an
 * uncoloured title (0) and normal weight.
 */
package com.jalbevio.dnotes.actions;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.ActivityHost;

import java.util.ArrayList;
import java.util.List;

public class AddNoteSheet extends GridSheet {
    private final static String TAG = "ac";

    /**
     * The note argument is ignored because no tile depends on a note. The callback must be a
     * GridCallback, or the cast throws ClassCastException.
     */
    public void showFor(ActivityHost host, Note data, BaseSheet.SheetCallback callback) {
        this.callback = (GridCallback) callback;
        show(host.getSupportFragmentManager(), TAG);
    }

    @Override
    protected List<SheetItem> getItems() {
        // Tiles appear in the order they are added, not in id order. Their ids 3, 2, 1, 4, 5 and 6
        // are all distinct, so a callback identifies a tile by its id, not its position.
        List<SheetItem> items = new ArrayList<>();
        items.add(new SheetItem(3, DNApplication.getAppContext()
                .getString(R.string.nav_reminder), R.drawable
                .ic_alarm_add_white_24));
        items.add(new SheetItem(2, DNApplication.getAppContext()
                .getString(R.string.checklist_note), R.drawable
                .ic_check_box_white_24));
        items.add(new SheetItem(1, DNApplication.getAppContext()
                .getString(R.string.text_note), R.drawable
                .ic_description_white_24));
        items.add(new SheetItem(4, DNApplication.getAppContext()
                .getString(R.string.menu_camera), R.drawable
                .ic_camera_white_24));
        items.add(new SheetItem(5, DNApplication.getAppContext()
                .getString(R.string.menu_voice_recording), R.drawable
                .ic_mic_white_24dp));
        items.add(new SheetItem(6, DNApplication.getAppContext()
                .getString(R.string.app_shortcut_category),
                R.drawable.ic_label_outline_white_48));
        return items;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.add_new_note);
    }

    @Override
    protected int getTitleColor() {
        return 0;
    }

    @Override
    protected boolean isTitleBold() {
        return false;
    }
}
