package com.jalbevio.dnotes.utils.callbacks;

import com.afollestad.materialdialogs.f;

public interface DialogItemListener {
    void onItemSelected(f dialog, int index, Object object);
}
