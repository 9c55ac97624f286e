/*
 * Slides a LinearLayout child up while a Snackbar is showing and resets it when the Snackbar is
 * removed. CoordinatorLayout asks layoutDependsOn which siblings matter, and only Snackbar layouts
 * qualify. For each such sibling, onDependentViewChanged sets the child's vertical translation
 * from the Snackbar's. Every callback casts the child to LinearLayout.
 */
package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 *
 * This class is responsible for FAB behaviors - IT MOVE THE FAB ABOVE THE SNACKBAR MESSAGE IF ANY.
 *
 */
public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior {

    private static final String TAG = "FloatingActionButtonBehavior";

    /**
     * A behavior needs this (Context, AttributeSet) constructor to be declared in layout XML; it
     * keeps no state.
     */
    public FloatingActionButtonBehavior(
            final Context context, final AttributeSet attrs) {

    }

    @Override
    public boolean layoutDependsOn(
            final CoordinatorLayout parent,
            final View child,
            final View dependency) {

        return isSnackbarDependency(parent, (LinearLayout) child, dependency);
    }

    public boolean isSnackbarDependency(final CoordinatorLayout parent,
                                        final LinearLayout child,
                                        final View dependency) {

        //Identify if the dependency is a snackbar message
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(
            final CoordinatorLayout parent,
            final View child,
            final View dependency) {

        return moveAboveSnackbar(parent, (LinearLayout) child, dependency);
    }

    /**
     * The translation is the Snackbar's own translation minus its height, capped at 0 so the child
     * only moves up. For a fully shown 144px Snackbar at translation 0, the child rises 144px, and
     * the offset shrinks toward 0 as the Snackbar slides out.
     */
    public boolean moveAboveSnackbar(final CoordinatorLayout parent,
                                     final LinearLayout child,
                                     final View dependency) {

        //Anchor original Y position and participate scroll with snackbar
        child.setTranslationY(Math.min(
                0, dependency.getTranslationY() - dependency.getHeight()
        ));
        return true;
    }

    @Override
    public void onDependentViewRemoved(
            final CoordinatorLayout parent,
            final View child,
            final View dependency) {
        updateTranslationY(parent, (LinearLayout) child, dependency);
    }

    public void updateTranslationY(CoordinatorLayout parent, LinearLayout child, View dependency) {

        //If the snackbar no longer appears, reset y position
        child.setTranslationY(Math.min(
                0, parent.getBottom() - child.getBottom()
        ));

    }
}
