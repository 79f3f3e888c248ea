/*
 * Reads colours and flags out of Android themes. obtainStyle layers a style such as the toolbar's
 * over a copy of the context's theme. The private color helper looks up one attribute in a theme
 * and falls back to a given colour when the attribute is unset. The remaining helpers derive
 * foreground, dimmed, muted and contrast colours from those values with plain per-channel
 * arithmetic.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the app's themes, for tinting the player controls. */
public class ThemeUtils {

    /** The colour an attribute of the context's theme gives. */
    public static int getAttrColor(Context context, int attr) {
        return color(context.getTheme(), attr, Color.BLACK);
    }

    /** The resource (a style, a colour) an attribute of the context's theme names, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is not followed, so value.data holds the resource id
        // the attribute names rather than that resource's value; 0 when the theme lacks the
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context's theme with a style (such as the toolbar's theme) applied over it. */
    public static Resources.Theme obtainStyle(Context context, int styleId) {
        // The style is applied to a fresh copy of the context's theme, so the context's own theme
        // stays unchanged; force true lets the style override attributes already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray must be recycled once read, hence the finally, which also runs when
        // getColor throws.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The background colour (colorPrimary) of a style such as the toolbar's theme. */
    public static int getThemeColor(Context context, int styleId) {
        return color(obtainStyle(context, styleId), R.attr.colorPrimary, Color.BLACK);
    }

    public static int getPrimaryTextColor(Resources.Theme style) {
        return color(style, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Resources.Theme style, int fallback) {
        return color(style, android.R.attr.textColorSecondary, fallback);
    }

    public static boolean isLightTheme(Context context, int styleId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference to a boolean is followed; the result is false when the
        // style does not define isLightTheme.
        return obtainStyle(context, styleId).resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }

    /** Black on a light background, white on a dark one. */
    public static int getForegroundColor(boolean light) {
        return light ? Color.BLACK : Color.WHITE;
    }

    public static int getDimmedColor(boolean light, int color) {
        // Moves the colour half way toward the background: toward white on a light theme, toward
        // black on a dark one.
        return getMutedColor(color, light ? Color.WHITE : Color.BLACK);
    }

    /** Black or white, whichever reads on the colour. */
    public static int getContrastColor(int color) {
        // Weighted brightness of the RGB channels; above 150 of 255 counts as light and gets
        // black. Yellow (255,255,0) gives 225.9, so black; pure blue gives 29.07, so white.
        return getForegroundColor(0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 150);
    }

    /** Half way between the two colours. */
    public static int getMutedColor(int color, int other) {
        // Each channel is averaged with integer division, which truncates: 255 and 0 give 127.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }
}
