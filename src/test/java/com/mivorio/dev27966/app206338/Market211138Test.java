/*
 * Checks where Market211138.runIntent sends the user. Each test registers a fake activity in
 * Robolectric's package manager that views one URI scheme, then reads the activity that was
 * started. With checkActivities on, an intent that nothing resolves throws instead of being
 * recorded. That pushes runIntent down its fallback path: the store scheme first, then the web
 * link, then a toast. A third case sets the manufacturer so that runIntent picks the amzn scheme
 * instead.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Market211138Test
{
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Makes startActivity throw ActivityNotFoundException when no activity matches, as a
        // device does.
        shadowOf(app).checkActivities(true);
    }

    private void handles(String scheme)
    {
        // One viewer per scheme, its package named after the scheme so a test can remove it by the
        // same name.
        ComponentName viewer = new ComponentName("store." + scheme, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The DEFAULT category is needed for an implicit startActivity to match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void runIntentOpensTheStoreLink()
    {
        handles("market");
        new Market211138().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.mivorio.dev27966.app206338", opened.getDataString());
    }

    @Test
    public void runIntentFallsBackToTheWebLinkAndThenToAToast()
    {
        handles("http");
        new Market211138().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev27966.app206338",
            shadowOf(app).getNextStartedActivity().getDataString());

        // With the http viewer removed no scheme resolves, so nothing starts and only the toast
        // remains.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("store.http", "Viewer"));
        new Market211138().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAmazonDeviceOpensTheAppstore()
    {
        // The manufacturer string switches runIntent to the amzn scheme; only that scheme has a
        // viewer here.
        ShadowBuild.setManufacturer("Amazon");
        handles("amzn");
        new Market211138().runIntent(app);
        assertEquals("amzn://apps/android?p=com.mivorio.dev27966.app206338", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
