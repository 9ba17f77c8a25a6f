/*
 * A template for every screen: onCreate calls the subclass's setContentView hook, then sets up the
 * support action bar from the isToolbarEnabled, isDetailActivity and isParentReachable hooks and
 * reads colorPrimary from the theme. The contrasting text colour is kept in toolbarTextColor,
 * which onCreateOptionsMenu later uses to tint icons, and both colours reach onToolbarSwatchReady
 * through a posted runnable. Up navigation walks getParentClassNamesArray, and onStart logs the
 * analytics type and title on each start.
 */
package com.mivorio.dev27966.app206338;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and the action bar from the screen's hooks, hands the
 * screen the action bar's colours, navigates up to a parent screen and logs the screen's analytics names.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * This is -1 when no contrasting colour was derived, which happens when there is no action bar
     * or the theme gives no colorPrimary; icon tinting is skipped in that case.
     */
    private int toolbarTextColor = -1;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isDetailActivity()
    {
        return false;
    }

    /** With a custom window colour, the status bar takes the action bar's colour. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** The class names of the screens that up navigation returns to, the first one installed is taken. */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /** The action bar's colour and the text colour that reads on it; -1 where there is none. */
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor)
    {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The hook runs before the action bar is read, so an action bar installed by the layout is
        // the one that gets configured.
        setContentView();
        ActionBar bar = getSupportActionBar();
        int toolbarColor = -1;
        if (bar != null)
        {
            if (!isToolbarEnabled())
                bar.hide();
            // The up arrow shows when either hook says there is a screen to go back to;
            // onSupportNavigateUp handles the tap.
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            // -1 is the fallback when the theme does not set colorPrimary.
            toolbarColor = colors.getColor(0, -1);
            colors.recycle();
        }
        if (toolbarColor != -1)
        {
            // Luminance above 0.5 gets black text, otherwise white: light grey #E0E0E0 has a
            // luminance of about 0.75 and gets black, while a dark blue such as #1A237E gets
            // white.
            toolbarTextColor = ColorUtils.calculateLuminance(toolbarColor) > 0.5 ? Color.BLACK : Color.WHITE;
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(toolbarColor);
        }
        // The swatch is handed over once the screen has finished creating its views.
        final int swatchColor = toolbarColor;
        // toolbarColor is copied into a final local so the anonymous runnable can capture it;
        // toolbarTextColor is read from the field when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                onToolbarSwatchReady(swatchColor, toolbarTextColor);
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This runs on every start, so coming back to the screen logs it again.
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * The screens' receivers take only this app's broadcasts: from API 33, where a receiver says whether it is
     * exported, they are registered as not exported, as AudioCacheService registers its own.
     */
    @Override
    public Intent registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(final int titleResId)
    {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu; with tintIcons the menu's icons take the action bar's text colour. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean tintIcons)
    {
        // The loop condition tests tintIcons and the colour on each pass, so nothing is tinted
        // when either is off.
        for (int i = 0; tintIcons && toolbarTextColor != -1 && i < menu.size(); i++)
        {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null)
                icon.mutate().setTint(toolbarTextColor);
        }
        // Returns the platform default, which lets the menu show.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Names are tried in order and only the first one that resolves to an activity is started;
        // CLEAR_TOP brings an existing instance of it forward rather than stacking a new one.
        for (String name : getParentClassNamesArray())
        {
            Intent parent = new Intent().setClassName(this, name);
            if (getPackageManager().resolveActivity(parent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
        }
        // The current screen finishes whether or not a parent was found, so up always leaves it.
        finish();
        return true;
    }

    /**
     * Tells whether a screen's parent is reachable in the look the app is styled with.
     */
    public static class ActivityHelper
    {
        /** True when the activity's theme is of the given family, such as "material". */
        public boolean isReachable(final Activity activity, final String themeFamily)
        {
            try
            {
                // A theme resource of 0 means no theme is known for the activity, and the parent
                // then counts as not reachable.
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                // This is a lowercase substring test on the theme's entry name: "MyMaterialTheme"
                // becomes "mymaterialtheme", which contains "material". A family with capital
                // letters therefore never matches.
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(themeFamily);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
    }
}
