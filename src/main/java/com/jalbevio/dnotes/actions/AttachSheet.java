/*
 * Offers six actions for an existing note in a grid sheet: camera, reminder, categorize, video,
 * voice recording and files. showFor stores the callback and the note before showing. getItems and
 * getTitleColor both read that note, so showFor must have run with a non-null note first.
 */
package com.jalbevio.dnotes.actions;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.ActivityHost;

import java.util.ArrayList;
import java.util.List;

public class AttachSheet extends GridSheet {
    private final static String TAG = "aa";

    /**
     * Set only by showFor; the reminder icon and the title colour are both derived from it.
     */
    private Note note;

    public void showFor(ActivityHost host, Note note, BaseSheet.SheetCallback callback) {
        this.callback = (GridCallback) callback;
        this.note = note;
        show(host.getSupportFragmentManager(), TAG);
    }

    @Override
    protected List<SheetItem> getItems() {
        List<SheetItem> items = new ArrayList<>();
        items.add(new SheetItem(0, DNApplication.getAppContext()
                .getString(R.string.menu_camera), R.drawable.ic_camera_white_24));
        // An alarm value above 0 selects ic_alarm_on_white_24, and 0 or a negative value selects
        // ic_alarm_add_white_24; for example, getAlarm() returning 0 gives the add icon. Ids 0 to
        // 5 are each used once, in an order different from the display order.
        items.add(new SheetItem(4, DNApplication.getAppContext()
                .getString(R.string.nav_reminder), note.getAlarm() > 0 ? R.drawable
                .ic_alarm_on_white_24 : R.drawable.ic_alarm_add_white_24));
        items.add(new SheetItem(5, DNApplication.getAppContext()
                .getString(R.string.md_categorize_as), R.drawable.ic_label_outline_white_48));
        items.add(new SheetItem(1, DNApplication.getAppContext()
                .getString(R.string.menu_video), R.drawable.ic_videocam_white_24));
        items.add(new SheetItem(3, DNApplication.getAppContext()
                .getString(R.string.menu_voice_recording), R.drawable.ic_mic_white_24dp));
        items.add(new SheetItem(2, DNApplication.getAppContext().getString
                (R.string.menu_files), R.drawable.ic_file_white_24));
        return items;
    }

    @Override
    protected String getTitle() {
        return DNApplication.getAppContext().getString(R.string.choose_action);
    }

    @Override
    protected int getTitleColor() {
        return note.getVisibleColor();
    }

    @Override
    protected boolean isTitleBold() {
        return true;
    }
}
