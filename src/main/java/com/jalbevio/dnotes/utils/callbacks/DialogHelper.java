/*
 * Shows a tap-target prompt anchored on a given view and uses it as a lightweight confirmation
 * dialog. The supplied ConfirmListener is called only when the user presses the highlighted focal
 * area.
 */
package com.jalbevio.dnotes.utils.callbacks;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;

public abstract class DialogHelper {
    public static void showConfirm(Activity activity, View view, String title, String message, ConfirmListener confirmListener) {
        // The accent colour gets alpha 220 of 255, so the prompt backdrop is mostly opaque but
        // still partly translucent.
        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(activity)
            .setTarget(view).setBackgroundColour(android.support.v4.graphics.ColorUtils.setAlphaComponent(ContextCompat.getColor(activity, R.color.color_accent_light), 220))
            .setPrimaryText(title)
            .setSecondaryText(message)
            .setAnimationInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
            .setPromptStateChangeListener((dialog, which) -> {
                // Any other state change, including a dismissal, falls through without calling the
                // listener, so it acts as a cancel.
                if (which == uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                    confirmListener.onConfirmed();
                }
            })
            .create()
            .show();
    }
}
