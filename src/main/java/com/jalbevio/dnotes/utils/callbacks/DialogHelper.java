package com.jalbevio.dnotes.utils.callbacks;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;

public abstract class DialogHelper {
    public static void showConfirm(Activity activity, View view, String title, String message, ConfirmListener confirmListener) {
        new c.a.a.a.b_2.b_3(activity)
            .a(view).b(android.support.v4.a.a_2.b(ContextCompat.getColor(activity, R.color.color_accent_light), 220))
            .a(title)
            .b(message)
            .a(new android.support.v4.h.b.b_2())
            .a((dialog, which) -> {
                if (which == 3) {
                    confirmListener.onConfirmed();
                }
            })
            .J()
            .a();
    }
}
