/*
 * Two helpers over the application's label resource.
 */
package com.mivorio.dev27966.app206338;

import android.content.Context;

/**
 * The app's name for share texts: the screens resolve its string resource once and read the name when they share.
 */
public class ResourceUtils
{
    /** The string resource id of the app's title, the manifest's application label. */
    public static int getTitleResId(final Context context)
    {
        // labelRes is 0 when the manifest gives the label as literal text rather than a string
        // resource, and getString(0) then throws Resources.NotFoundException.
        return context.getApplicationInfo().labelRes;
    }

    /** The title that a resource id from {@link #getTitleResId(Context)} names. */
    public static String getTitle(final Context context, final int titleResId)
    {
        return context.getString(titleResId);
    }
}
