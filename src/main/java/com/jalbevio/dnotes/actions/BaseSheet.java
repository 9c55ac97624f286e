/*
 * Serves as the base for the app's bottom sheets. setupDialog inflates the subclass layout, binds
 * the title and then the content, and on show attaches a behavior callback that forwards slide and
 * state events to overridable methods. A sheet is expanded on show when the device is in landscape
 * or the subclass set peekHeight. A saved-state marker causes recreated instances to dismiss
 * themselves. Subclasses supply the layout, the title text, color and weight, and the content
 * binding.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.TypefaceManager;

public abstract class BaseSheet extends BottomSheetDialogFragment {
    private static final String TAG = "k";

    /**
     * onPause() calls dismissAllowingStateLoss() only when a subclass has set this to true; PinSheet
     * does.
     */
    protected boolean sheetShown = false;
    /**
     * Only compared against zero: any nonzero value makes the sheet open expanded. The number
     * itself is not used as a height.
     */
    protected int peekHeight = 0;

    /**
     * Forwards events to onSlide and onStateChanged so subclasses can react without touching the
     * behavior.
     */
    protected final BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(@android.support.annotation.NonNull View view, float slideOffset) {
            BaseSheet.this.onSlide(view, slideOffset);
        }

        @Override
        public void onStateChanged(@android.support.annotation.NonNull View view, int newState) {
            BaseSheet.this.onStateChanged(view, newState);
        }
    };

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause()");

        if (sheetShown) {
            // Runs before super.onPause, so the sheet is gone before the host finishes pausing.
            dismissAllowingStateLoss();
        }

        super.onPause();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), getLayoutResId(), null);
        dialog.setContentView(contentView);

        // The behavior is looked up in onShow because the content's parent container and its
        // layout params are in place only once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View bottomSheet = (View) contentView.getParent();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                CoordinatorLayout.Behavior behavior = params.getBehavior();
                // A sheet whose container has no BottomSheetBehavior gets neither the forwarding
                // callback nor expansion.
                if (behavior != null && behavior instanceof BottomSheetBehavior) {
                    BottomSheetBehavior bottomBehavior = (BottomSheetBehavior) behavior;
                    bottomBehavior.setBottomSheetCallback(behaviorCallback);

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                    // Either condition alone expands the sheet; both together set the same state
                    // twice.
                    if (peekHeight != 0) {
                        bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        });

        // The title is bound before the content, so a subclass's bindContent sees the title
        // already set.
        bindTitle(dialog);
        bindContent(dialog);
    }

    public abstract void bindContent(Dialog dialog);

    @Override
    public void show(FragmentManager manager, String tag) {
        // A call while isAdded() or isVisible() is true is logged and ignored. If super.show throws,
        // dismissAllowingStateLoss() is called and the exception is logged.
        if (isAdded() || isVisible()) {
            Logger.warning(TAG, String.format("Sheet '%s' already added", tag));
            return;
        }

        try {
            super.show(manager, tag);
        } catch (Exception e) {
            dismissAllowingStateLoss();

            Logger.debug(TAG, String.format("Exception showing fragment'%s'", tag), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onSaveInstanceState() always stores this marker, so any restored bundle carrying it leads
        // to dismissAllowingStateLoss() before super.onCreate runs.
        if (savedInstanceState != null) {
            final String dismiss = savedInstanceState.getString("should_dismiss_sheet");
            if (dismiss != null)
                dismissAllowingStateLoss();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the key's presence is checked in onCreate; the value is irrelevant.
        outState.putString("should_dismiss_sheet", "should_dismiss_sheet");

        super.onSaveInstanceState(outState);
    }

    /**
     * A no-op by default; subclasses may override it.
     */
    protected void onSlide(View bottomSheet, float slideOffset) {
    }

    /**
     * A sheet that reaches STATE_HIDDEN calls dismissAllowingStateLoss(). Subclasses overriding this
     * should keep that behavior.
     */
    protected void onStateChanged(@android.support.annotation.NonNull View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismissAllowingStateLoss();
        }
    }

    protected abstract String getTitle();

    protected abstract int getTitleColor();

    protected abstract boolean isTitleBold();

    public abstract int getLayoutResId();

    /**
     * Layouts without a title view skip this entirely. A null or empty title hides the view. A
     * color of zero keeps the layout color. Bold swaps in TypefaceManager's typeface with a NORMAL
     * style rather than applying a bold style.
     */
    protected void bindTitle(Dialog dialog) {
        String title = getTitle();
        TextView titleText = dialog.findViewById(R.id.text_bottom_sheet_title);

        if (titleText != null) {
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);

                if (getTitleColor() != 0) {
                    titleText.setTextColor(getTitleColor());
                }

                if (isTitleBold()) {
                    titleText.setTypeface(new TypefaceManager().getTypeface(), Typeface.NORMAL);
                }
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        Logger.debug(TAG, "onStart()");

        super.onStart();
    }

    //region SheetCallback
    public interface SheetCallback {
    }
    //endregion
}
