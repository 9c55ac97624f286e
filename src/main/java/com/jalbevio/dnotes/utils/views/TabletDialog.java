package com.jalbevio.dnotes.utils.views;

import android.app.Dialog;
import android.content.Context;

/**
 * The plain dialog that sheets use on tablets instead of a bottom sheet.
 */
public class TabletDialog extends Dialog {

    public TabletDialog(Context context, int theme) {
        super(context, theme);
    }
}
