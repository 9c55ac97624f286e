package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;

import java.util.Random;

/**
 * Color utilities
 * <p>
 *         Helper class to do various actions
 *         with colors/themes
 */

public class ColorUtils {

    public static int getRandomThemeColor(){
        int[] colorChoice = ColorUtils.getCustomColors(DNApplication.getAppContext());
        // Picks from the current theme's palette. The palette must be non-empty, because
        // nextInt(0) throws.
        return colorChoice[new Random().nextInt(colorChoice.length)];
    }

    /**
     * Lightens the color passed
     *
     * @param color Original color to be lightened
     * @return New lighter color
     */
    public static int lightenColor(int color) {

        // Blends in 25% white.
        final float opacity = .25f;

        return blendWithWhite(color, opacity);
    }

    /**
     * Blend a color with white.
     * @param color Color to be blended
     * @param opacity Opacity to be used as white
     * @return Blended color as integer
     */
    public static int blendWithWhite(int color, float opacity) {

        float oneMinusOpacity = 1f - opacity;

        // Per channel this is c*(1-o)+255*o, normalised to 0..1. For red 128 and o=.25: 96/255+.25
        // = 0.626, which becomes 159.
        float rr = Color.red(color) * oneMinusOpacity / 255f + opacity;
        float gr = Color.green(color) * oneMinusOpacity / 255f + opacity;
        float br = Color.blue(color) * oneMinusOpacity / 255f + opacity;

        // The cast truncates rather than rounds. Alpha is copied unchanged.
        int r = (int) (rr * 255f);
        int g = (int) (gr * 255f);
        int b = (int) (br * 255f);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    /**
     * Resolves a color attribute from the context's theme, falling back to the default color.
     */
    public static int getThemeColor(Context context, int attrId, int defaultColor){
        TypedArray array = context.obtainStyledAttributes(new int[]{attrId});
        int color = array.getColor(0, defaultColor);
        // The TypedArray is returned to the pool and must not be read after this.
        array.recycle();

        return color;
    }

    /**
     * Change status bar color to match the color used as background
     *
     * @param window Current activity window
     * @param color  Color to be set to the status bar text
     */
    public static void setStatusBarColor(final Window window, final int color) {
        // Does nothing below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public static int[] getCustomColors(Context context) {
        // Only the light theme uses the light palette; the dark and amoled themes share the dark
        // palette.
        if(ThemeHelper.isLightTheme()) {
            return context.getResources().getIntArray(R.array.custom_colors_light);
        }else{
            return context.getResources().getIntArray(R.array.custom_colors_dark);
        }
    }

    /**
     * Check if the color could have a problem being shown on screen in the current theme (light or dark)
     *
     * @param color Color to be drawn on screen background
     * @return color if is readable, a white color otherwise (for dark themes)
     */
    public static int ensureReadableColor(int color) {

        // On a light theme the color is always returned unchanged. On other themes, a value below
        // this threshold or exactly #ff37474f is replaced by white.
        double darkTextThreshold = 0.045f;

        if((!ThemeHelper.isLightTheme()) && (android.support.v4.graphics.ColorUtils.calculateLuminance(color) < darkTextThreshold || Color.parseColor("#ff37474f") == color ) ) {
            return Color.WHITE;
        } else {
            return color;
        }
    }

    /**
     * Return a black or white color so the text on top of a colored background is readable
     *
     * @param backgroundColor The background color
     * @return Returns a contrasting color (black or white) as INT
     */
    public static int getContrastingTextColor(int backgroundColor) {
        // Weighted brightness on a 0 to 255 scale. Yellow (255,255,0) scores 226 and gets dark
        // text; pure blue scores 29 and gets white.
        return ((Color.red(backgroundColor) * 0.299) + (Color.green(backgroundColor) * 0.587)
                + (Color.blue(backgroundColor) * 0.114)) >= 128D
                ? Color.parseColor("#343434") : Color.WHITE;
    }
}
