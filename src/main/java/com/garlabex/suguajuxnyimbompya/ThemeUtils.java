/*
 * Stateless helpers. resolveThemeId finds the theme an attribute points to, and getThemeColor
 * applies that theme over a context and reads its primary text colour. toBaseColor and toBarColor
 * turn that colour into the active and dimmed control colours. Each TypedArray is recycled in a
 * finally block after its colour has been read.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme: the screens colour their control bar buttons
 * with the text colour of the theme named by {@code R.attr.toolbar_theme}.
 */
public final class ThemeUtils {

    /** Colour returned when a theme gives none: white at 87 %, the screens' own default. */
    static final int DEFAULT_COLOR = 0xdfffffff;

    private ThemeUtils() {
    }

    /** The resource id the theme attribute {@code attr} points at, or 0 when it resolves to none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so an attribute that names
        // another attribute still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The primary text colour of the theme {@code themeId} applied over the context's theme. */
    public static int getThemeColor(Context context, int themeId) {
        Context themed = new ContextThemeWrapper(context, themeId);
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, DEFAULT_COLOR);
        } finally {
            a.recycle();
        }
    }

    /** The colour of active controls for a theme colour: the theme colour itself, never transparent. */
    public static int toBaseColor(int themeColor) {
        // A fully transparent colour gets full alpha and keeps its RGB, so 0x00336699 becomes
        // 0xff336699; any other alpha is left alone.
        return Color.alpha(themeColor) == 0 ? themeColor | 0xff000000 : themeColor;
    }

    /**
     * The colour of inactive controls on the bar: the active colour at 54 % of the theme colour's
     * alpha, as secondary text is against primary text.
     */
    public static int toBarColor(int themeColor, int activeColor) {
        // A transparent theme colour counts as opaque through toBaseColor. Integer division rounds
        // down: an opaque theme colour gives 255 * 54 / 100 = 137 (0x89), so an active colour of
        // 0xff2196f3 becomes 0x892196f3.
        int alpha = Color.alpha(toBaseColor(themeColor)) * 54 / 100;
        // Only the RGB of the active colour is kept; its own alpha is discarded.
        return (alpha << 24) | (activeColor & 0x00ffffff);
    }

    /** The colour the theme attribute {@code attr} gives (a colour or a colour resource), or white. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }
}
