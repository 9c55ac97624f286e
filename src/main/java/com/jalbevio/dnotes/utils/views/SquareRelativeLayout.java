/*
 * RelativeLayout that measures itself as a square, using its width constraint for both dimensions,
 * so its children are laid out within a square box.
 */
package com.jalbevio.dnotes.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The framework RelativeLayout provides this four-argument constructor only from API 21.
     */
    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reusing widthMeasureSpec for the height discards the real height spec, and children are
        // measured against the square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
