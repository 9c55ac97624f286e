/*
 * Shows a titled list with two fixed entries, open and edit, and calls the listener method that
 * matches the tapped row.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;

import java.util.ArrayList;
import java.util.List;

public class ItemMenuDialog {

    /** Context */
    private final Context context;

    /** Listener */
    private final Listener listener;

    /** Dialog title */
    private final String title;


    /* Public constructor */
    public ItemMenuDialog(Context context, String title, Listener listener){
        this.context = context;
        this.listener = listener;
        this.title = title;
    }


    /* Show dialog */
    public void show(){

        /* Adapter content */
        List<String> items = new ArrayList<>();
        // Insertion order sets the positions, 0 for open and 1 for edit, which the callback below
        // relies on.
        items.add(context.getString(R.string.md_open));
        items.add(context.getString(R.string.md_edit));

        /* Build dialog */
        new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallback((dialog, itemView, position, text) -> {
                    // Only positions 0 and 1 exist, so each tap calls exactly one listener method.
                    if (position == 0){
                        listener.onOpen();
                    } else if (position == 1){
                        listener.onEdit();
                    }
                })
                .show();
    }


    /** Listener interface for caller */
    public interface Listener {

        /** Open chosen */
        void onOpen();

        /** Edit chosen */
        void onEdit();
    }
}
