package com.jalbevio.dnotes.utils;

import android.os.Build;
import android.os.Handler;
import android.support.design.widget.Snackbar;

public class SnackbarHelper {

    /**
     * Runs the snackbar call at once on API 21+, otherwise after the given delay.
     */
    public static void showSnackbar(final Snackbar snackbar, int snackbarTimeLimit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            snackbar.show();
        } else {
            // new Handler() binds to the calling thread's Looper, so callers on older versions
            // must be on a Looper thread such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(SnackbarDismissTask.create(snackbar), snackbarTimeLimit);
        }
    }
}
