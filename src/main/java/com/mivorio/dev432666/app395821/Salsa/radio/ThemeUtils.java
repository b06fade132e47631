package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme that a theme attribute (such as toolbar_theme) names.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the attribute holds in the context's theme, or 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's android:textColorPrimary, or white when it has none. */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's android:textColorSecondary, or the fallback when it has none. */
    static int getAccentColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The theme's colorPrimary (the toolbar's background), or the fallback when it has none. */
    static int getPrimaryColor(Context context, int fallbackColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorPrimary, fallbackColor);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
