package com.velvevel.awing.campursarikoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours the screens give their controls from the theme: the toolbar theme that
 * R.attr.toolbar_theme names, and colours of theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id (a theme or style) that a reference attribute of the context's theme holds,
     * 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with a theme laid over its own.
     */
    public static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The primary text colour of the context's theme: the colour of the controls.
     */
    public static int getTextColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text colour of the context's theme, or fallback: the colour of the shuffle
     * and repeat indicators when they are off.
     */
    public static int getAccentColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour that a colour attribute of the context's theme holds, 0 when it holds none.
     */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
