/*
 * Picks a store from Build.MANUFACTURER and rewrites a Play sublink of the form
 * details?id=<package> into the Amazon or Galaxy Store form. openMarketLink then tries the given
 * store link and falls back to the web link. The sublink helpers call startsWith on their
 * argument, so they need a non-null sublink.
 */
package com.mivorio.dev27966.app206338;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device has, the store's form of a Google Play sublink, and opening a link.
 */
public class MarketUtils
{
    private static final String DETAILS = "details?id=";

    /** Amazon devices (Fire tablets and TVs) install from the Amazon Appstore. */
    public static boolean isAmazon()
    {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon form of a Play "details?id=" sublink, or "" when the sublink names no app. */
    public static String getAmazonSublink(final String sublink)
    {
        // The 11-character prefix is cut off, so "details?id=com.example.app" becomes
        // "android?p=com.example.app".
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** Samsung devices open app pages in the Galaxy Store. */
    public static boolean isAlternateMarket()
    {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Galaxy Store link of a Play "details?id=" sublink, or null when the sublink names no app. */
    public static String getAlternateMarketLink(final Context context, final String sublink)
    {
        return sublink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS.length()) : null;
    }

    /** Views the store link, else the web link; a toast says so when neither opens. */
    public static void openMarketLink(final Context context, final String link, final String webLink)
    {
        try
        {
            view(context, link);
        }
        catch (ActivityNotFoundException e)
        {
            // Only ActivityNotFoundException leads to the fallback; other exceptions from
            // startActivity propagate to the caller.
            try
            {
                view(context, webLink);
            }
            catch (ActivityNotFoundException e2)
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(final Context context, final String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
