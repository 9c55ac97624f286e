/*
 * Shows a confirmation sheet with a title, an optional description, a positive button, an optional
 * negative button and an optional checkbox, configured through setters or the nested Builder
 * before it is shown. bindContent fills the layout from those fields and hides each optional view
 * whose text is empty. A button click calls the matching ClickListener and then dismisses the
 * sheet. onDismiss then tells the DismissListener whether the positive button closed it, and a
 * cancel listener, if set, is attached to the dialog's cancel event.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.model.Note;

public class AlertSheet extends ResponsiveSheet {
    private final static String TAG = "a";

    private AlertSheet.CancelListener cancelListener;
    private AlertSheet.DismissListener dismissListener;
    private ClickListener positiveListener;
    private ClickListener negativeListener;
    private String title;
    private String description;
    private String positiveText;
    private String negativeText;
    private ActivityHost host;
    private CheckBox checkBox;
    private String checkboxText;
    /**
     * Initial checked state, applied only when the checkbox text is non-empty.
     */
    private boolean checkboxChecked = true;
    /**
     * Set by the positive button before it dismisses, so onDismiss can report how the sheet
     * closed. A cancel, the negative button and any other dismissal leave it false.
     */
    private boolean positiveClicked = false;

    @Override
    protected String getTitle() {
        // A sheet built without the Builder has a null title, which is shown as an empty string.
        return title == null ? "" : title;
    }

    @Override
    protected int getTitleColor() {
        return 0;
    }

    @Override
    protected boolean isTitleBold() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.sheet_alert;
    }

    @Override
    public void bindContent(Dialog dialog) {
        TextView descriptionText = dialog.findViewById(R.id.text_alert_description);
        // TextUtils.isEmpty treats null and an empty string alike, so an unset description hides
        // the view.
        if (!TextUtils.isEmpty(description)) {
            descriptionText.setText(description);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        TextView positiveButton = dialog.findViewById(R.id.text_positive_button_sheet);
        positiveButton.setText(positiveText);
        // The listener runs before the flag is set and the sheet is dismissed, so it can still
        // read the checkbox while the dialog is visible.
        positiveButton.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(this);
            }
            // Set before dismiss() so the flag is already true when onDismiss reads it.
            positiveClicked = true;
            dismiss();
        });

        TextView negativeButton = dialog.findViewById(R.id.text_negative_button_sheet);
        // Without negative text the button is hidden and gets no click listener. A sheet from the
        // Builder always has the md_cancel text here, because the Builder has no method to change
        // it.
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onClick(this);
                }
                dismiss();
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        checkBox = dialog.findViewById(R.id.checkbox_alert);
        // Empty checkbox text hides the box, and isCheckboxChecked then returns false whatever
        // checked state was stored.
        if (!TextUtils.isEmpty(checkboxText)) {
            checkBox.setText(checkboxText);
            checkBox.setChecked(checkboxChecked);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // The cancel hook is attached only when a listener exists. A cancelled dialog is also
        // dismissed, so onDismiss still runs afterwards and reports false.
        if (cancelListener != null) {
            dialog.setOnCancelListener(d -> cancelListener.onCancel());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed(positiveClicked);
        }
    }

    public void setCancelListener(AlertSheet.CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setDismissListener(AlertSheet.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setPositiveListener(ClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(ClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setHost(ActivityHost host) {
        this.host = host;
    }

    public void setCheckbox(String checkboxText, boolean checkboxChecked) {
        this.checkboxText = checkboxText;
        this.checkboxChecked = checkboxChecked;
    }

    public boolean isCheckboxChecked() {
        // Returns false before bindContent has run (checkBox is still null), when the box is
        // hidden for empty text, or when it is unchecked. isShown is also false if any ancestor
        // view is not visible.
        return checkBox != null && checkBox.isChecked() && checkBox.isShown();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    /**
     * The note and callback are ignored; the host only supplies the fragment manager the sheet is
     * shown in.
     */
    public void showFor(ActivityHost host, Note note, BaseSheet.SheetCallback callback) {
        show(host.getSupportFragmentManager(), TAG);
    }

    public void show() {
        // Needs the host from setHost or the Builder; a null host fails in showFor.
        showFor(host, null, null);
    }

    public interface ClickListener {
        void onClick(AlertSheet sheet);
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface DismissListener {
        void onDismissed(boolean positive);
    }

    /**
     * Collects settings and copies all of them onto a new AlertSheet in build(), so each call to
     * build creates a separate sheet with the same settings.
     */
    public static class Builder {
        private AlertSheet.CancelListener cancelListener;
        private AlertSheet.DismissListener dismissListener;
        private ClickListener positiveListener;
        private ClickListener negativeListener;
        /**
         * Defaults are an empty title and description, and empty checkbox text, which hides the
         * checkbox. The positive and negative texts come from the md_done and md_cancel string
         * resources, read when the Builder is created.
         */
        private String title = "";
        private String description = "";
        private String positiveText = DNApplication.getAppContext().getString(R.string
                .md_done);
        private String negativeText = DNApplication.getAppContext().getString(R.string
                .md_cancel);
        private String checkboxText = "";
        private boolean checkboxChecked = true;
        /**
         * Passed to the sheet so show() can reach a fragment manager.
         */
        private final ActivityHost host;

        public Builder(ActivityHost host) {
            this.host = host;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder withDismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder withCheckbox(String checkboxText, boolean checked) {
            this.checkboxText = checkboxText;
            this.checkboxChecked = checked;
            return this;
        }

        public Builder withPositiveListener(ClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder withNegativeListener(ClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public AlertSheet build() {
            AlertSheet sheet = new AlertSheet();
            sheet.setHost(host);
            sheet.setTitle(title);
            sheet.setDescription(description);
            sheet.setPositiveText(positiveText);
            sheet.setNegativeText(negativeText);
            sheet.setCheckbox(checkboxText, checkboxChecked);
            sheet.setPositiveListener(positiveListener);
            sheet.setNegativeListener(negativeListener);
            sheet.setCancelListener(cancelListener);
            sheet.setDismissListener(dismissListener);
            return sheet;
        }
    }

}
