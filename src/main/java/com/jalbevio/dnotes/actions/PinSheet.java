/*
 * Collects a PIN in one of three modes: checking the current PIN, setting a new one, or confirming
 * removal. setMode must be called before initialize, since the binders and getTitle read mode. A
 * typed PIN is checked against the stored value, which is a hash when longer than 8 characters and
 * plain text otherwise. In EXISTING_PIN mode, typing 4 or more characters auto-submits, and an
 * enrolled fingerprint is accepted as an alternative. Results go to PinCallback, and the sheet
 * dismisses itself on success.
 */
package com.jalbevio.dnotes.actions;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.KeyboardUtils;
import com.jalbevio.dnotes.utils.crypto.PasswordHasher;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

@SuppressLint("DefaultLocale")
public class PinSheet extends ResponsiveSheet {
    private static final String TAG = "ae";

    private PinCallback callback;
    /**
     * Read in initialize and used only by verifyPin, so it must be set before any text reaches
     * submitPin in EXISTING_PIN or REMOVE_PIN mode.
     */
    private String storedPin;
    private PinMode mode;

    private TextView positiveButton;
    private TextView lengthLabel;
    private ImageView fingerprintIcon;
    private EditText pinInput;

    /**
     * Wrong PINs never reach the callback. On success in EXISTING_PIN or REMOVE_PIN mode the
     * callback gets null, so the typed PIN is passed on only in NEW_PIN mode. Any other mode
     * returns without calling dismissAllowingStateLoss().
     */
    private void submitPin(String pin, boolean showMessage) {
        if (mode == PinMode.EXISTING_PIN || mode == PinMode.REMOVE_PIN) {
            if (verifyPin(pin)) {
                callback.onPinEntered(null);
            } else {
                // The typing watcher passes false, so a partial or wrong PIN stays in the field
                // while the user keeps typing; only a button tap clears it and flashes the dialog.
                if (showMessage) {
                    pinInput.setText("");
                    getDialog().hide();
                    showDelayed();
                }
                return;
            }
        } else if (mode == PinMode.NEW_PIN) {
            callback.onPinEntered(pin);
        } else {
            return;
        }

        dismissAllowingStateLoss();
    }

    private void showPinKeyboard() {

        // Reads fingerprintIcon, so bindFingerprint must run first. In EXISTING_PIN mode with the
        // fingerprint icon showing, the resize setting is skipped.
        if (mode == PinMode.NEW_PIN || mode == PinMode.REMOVE_PIN || fingerprintIcon.getVisibility() == View.INVISIBLE) {
            KeyboardUtils.setResizeSoftInput(getDialog().getWindow());
        }
    }

    private boolean verifyPin(String pin) {
        //If hash length > 8 then verify the hash
        if (storedPin.length() > 8) {
            // A stored value of 8 or fewer characters, such as "1234", is compared as plain text;
            // longer values go through PasswordHasher.verify.
            return PasswordHasher.verify(pin, storedPin);
        } else {
            return storedPin.equals(pin);
        }
    }

    private void bindPositiveButton(final Dialog dialog) {
        positiveButton = dialog.findViewById(R.id.text_positive_action);
        positiveButton.setOnClickListener((view) -> submitPin(pinInput.getText().toString(), true));

        // EXISTING_PIN keeps the layout's default button label.
        if (mode == PinMode.NEW_PIN) {
            positiveButton.setText(R.string.md_set);
        } else if (mode == PinMode.REMOVE_PIN) {
            positiveButton.setText(R.string.md_remove);
        }
    }

    private void bindPinInput(final Dialog dialog) {
        pinInput = dialog.findViewById(R.id.edit_pincode_input);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The limit shown is fixed at 8; for example, two typed characters show "2 / 8".
                lengthLabel.setText(String.format("%d / %d", s.length(), 8));

                // Below 4 characters there is no button to submit. Example: with a stored 6-digit
                // PIN in EXISTING_PIN mode, the watcher tries the input at 4, 5 and 6 characters
                // and succeeds at 6.
                if (s.length() < 4) {
                    positiveButton.setVisibility(View.INVISIBLE);
                } else {
                    positiveButton.setVisibility(View.VISIBLE);

                    if (mode.equals(PinMode.EXISTING_PIN)) {
                        submitPin(s.toString(), false);
                    }
                }
            }
        });
    }

    private void bindFingerprint(final Dialog dialog) {
        fingerprintIcon = dialog.findViewById(R.id.image_fingerprint);

        // The fingerprint option needs all three: EXISTING_PIN mode, an enrolled fingerprint and
        // present hardware.
        if (mode == PinMode.EXISTING_PIN && Reprint.hasFingerprintRegistered() && Reprint.isHardwarePresent()) {
            fingerprintIcon.setVisibility(View.VISIBLE);
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                }

                @Override
                public void onSuccess(int moduleTag) {
                    // Reports null, the same result as a correct PIN in EXISTING_PIN mode.
                    callback.onPinEntered(null);

                    dismissAllowingStateLoss();
                }
            });
        } else {
            fingerprintIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns this so it can be chained before initialize.
     */
    public PinSheet setMode(PinMode mode) {
        this.mode = mode;

        return this;
    }

    @Override
    public void bindContent(Dialog dialog) {
        sheetShown = true;
        // The button and lengthLabel are bound before bindPinInput because its watcher uses both.
        bindPositiveButton(dialog);
        lengthLabel = dialog.findViewById(R.id.text_pincode_length);
        bindPinInput(dialog);
        bindFingerprint(dialog);
        showPinKeyboard();
    }

    public void initialize(ActivityHost activityHost, Note note, BaseSheet.SheetCallback callback) {
        if (mode == null) {
            dismissAllowingStateLoss();
        }

        // A nonzero value makes BaseSheet expand the sheet on show.
        peekHeight = 1000;
        this.callback = (PinCallback) callback;

        show(activityHost.getSupportFragmentManager(), TAG);

        storedPin = UserConfigTableHelper.getPincode(activityHost);
    }

    /**
     * Shows getDialog() again 100 ms later, after submitPin hid it for a wrong PIN.
     */
    public void showDelayed() {
        new Handler().postDelayed(() -> getDialog().show(), 100);
    }

    @Override
    protected String getTitle() {
        // REMOVE_PIN falls through to this default title.
        int title = R.string.md_remove_pincode;

        switch (mode) {
            case EXISTING_PIN:
                title = R.string.md_enter_current_pincode;
                break;

            case NEW_PIN:
                title = R.string.md_enter_new_pincode;
                break;
        }

        return getString(title);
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
        return R.layout.sheet_pincode;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Stops fingerprint listening so onSuccess cannot report after the sheet is gone.
        Reprint.cancelAuthentication();

        KeyboardUtils.hideKeyboard(pinInput);

        super.onDismiss(dialogInterface);
    }

    public interface PinCallback extends BaseSheet.SheetCallback {
        void onPinEntered(String pin);
    }

    public enum PinMode {
        EXISTING_PIN, NEW_PIN, REMOVE_PIN
    }
}
