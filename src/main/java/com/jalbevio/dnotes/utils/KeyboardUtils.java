/*
 * Shows and hides the soft keyboard for a view and sets a window to resize around it, all through
 * the view's InputMethodManager.
 */
package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void showKeyboard(View focusView) {
        if (focusView == null) {
            return;
        }

        try {
            // Focus is requested first because showSoftInput acts on the focused view. A failure
            // here is printed, and the show attempt still goes on.
            focusView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputMethodManager mgr = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Two show requests are made, one with SHOW_IMPLICIT and one with no flags, both through
        // the same system service.
        mgr.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
        InputMethodManager imm = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focusView, 0);

        // Force the keyboard open if it still isn't shown
        if (!isKeyboardShown(focusView)) {
            // toggleSoftInput flips the keyboard state, so it runs only after isKeyboardShown
            // reports false.
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void setResizeSoftInput(Window window) {
        try {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The second call replaces the first mode, leaving resize plus a visible keyboard when
            // the window takes focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            // Setting the mode can throw a NullPointerException; don't crash on it
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(View focusView) {
        if (focusView == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only while the input method is active. The request uses the view's window token,
        // so the view must be attached to a window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    private static boolean isKeyboardShown(View rootView) {
        if (rootView == null) {
            return false;
        }

        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Reports whether this view is the input method's active target, which is how showKeyboard
        // decides to force the keyboard open.
        return imm.isActive(rootView);
    }

}
