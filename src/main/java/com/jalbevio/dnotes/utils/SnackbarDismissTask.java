/*
 * Wraps a Snackbar in a Runnable whose run() shows it, so a Handler can post the show call after a
 * delay.
 */
package com.jalbevio.dnotes.utils;

import android.support.design.widget.Snackbar;

final class SnackbarDismissTask implements Runnable {

    private final Snackbar snackbar;

    private SnackbarDismissTask(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    static Runnable create(Snackbar snackbar) {
        return new SnackbarDismissTask(snackbar);
    }

    @Override
    public void run() {
        snackbar.show();
    }
}
