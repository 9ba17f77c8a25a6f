/*
 * Small static helpers that read colours and resource ids from themes, and pick foreground colours
 * from a background colour's luminance.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme: attribute lookups and the player controls' colours for a toolbar theme.
 */
public class ThemeUtils
{
    /** Luminance at which black and white text give the same contrast ratio. */
    private static final double EQUAL_CONTRAST_LUMINANCE = 0.179;

    /** The colour a theme attribute holds in the context's theme. */
    public static int resolveColor(final Context context, final int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A reference to a colour resource is loaded through ContextCompat; a literal colour set
        // in the theme is already in value.data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int getResourceIdAttr(final Context context, final int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        // TypedArray instances come from a shared pool, so this one is recycled before returning.
        values.recycle();
        return resId;
    }

    /** The primary colour (colorPrimary) of the context's theme with the given theme laid over it. */
    public static int getThemeColor(final Context context, final int themeResId)
    {
        return resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** The colour for icons and text drawn on the given colour: white on dark colours, black on light ones. */
    public static int getContrastColor(final int background)
    {
        // Luminance runs from 0 for black to 1 for white. Mid grey 0x808080 is about 0.216, which
        // is above 0.179, so it gets black.
        return ColorUtils.calculateLuminance(background) < EQUAL_CONTRAST_LUMINANCE ? Color.WHITE : Color.BLACK;
    }

    /** The dimmed form of a foreground colour for inactive controls: halfway from it to the background colour. */
    public static int getInactiveColor(final int background, final int foreground)
    {
        // A ratio of 0.5 weighs both colours equally: white on black gives about 0xFF7F7F7F.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }
}
