/*
 * Routes touches on a TextView's text: a press or release over a clickable span selects or clicks
 * that span and consumes the event, and any other touch falls through to the arrow key movement
 * handling this class extends.
 */
package com.jalbevio.dnotes.click;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Arrow key movement method that also lets the clickable spans under a touch be selected and clicked.
 */
public class ClickableSpanMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableSpanMovementMethod instance;

    /**
     * Builds the shared instance on the first call and returns that same one on every later call.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableSpanMovementMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates; a touch at x 50 with 16 of left
            // padding and no scroll becomes x 34.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // These are the spans covering the touched character; only the first one found is
            // used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {

                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {

                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }

                // Returning here skips the parent class's own touch handling for this event.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
