/*
 * Callback contract that reports which item was chosen from a MaterialDialog list, by index and by
 * object.
 */
package com.jalbevio.dnotes.utils.callbacks;

import com.afollestad.materialdialogs.MaterialDialog;

public interface DialogItemListener {
    void onItemSelected(MaterialDialog dialog, int index, Object object);
}
