package com.tallador.SubmarineSoundsLite;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeAttrs {

    /** The colour the theme gives the attribute, 0 if it gives none. */
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The TypedArray must not be used after recycle(), so the value is read first.
        a.recycle();
        return color;
    }

    /** The resource the theme attribute refers to, 0 if it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The given colour faded by the theme's disabledAlpha. */
    public static int getDisabledTextColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 is used when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The unsigned shift >>> 24 takes alpha as 0 to 255, and only alpha changes. For example,
        // 0xFF336699 at 0.5: 255 × 0.5 = 127.5, rounded to 128, gives 0x80336699.
        return (Math.round((color >>> 24) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
