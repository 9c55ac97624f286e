/*
 * Builds a TabletDialog when the is_tablet resource is true and the standard bottom sheet dialog
 * otherwise, and marks the fragment as retained across configuration changes.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.os.Bundle;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.views.TabletDialog;

public abstract class ResponsiveSheet extends BaseSheet {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        if (isTablet) {
            dialog = new TabletDialog(getContext(), this.getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        setRetainInstance(true);

        return dialog;
    }
}
