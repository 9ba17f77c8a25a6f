/*
 * Runs the same checks against each screen's playlist-manager IntentService, found by name as the
 * screen plus _PlaylistManager. Tests call the manager's onHandleIntent directly through
 * reflection, on the test thread, and read the outcome from the last broadcast it sent. Only
 * CANCEL is delivered through startCommand, and the test expects it to affect the intents handled
 * after it. The manager keeps its playlist behind a static getter and setter, named differently on
 * Audio19717, so a test can seed a template, clear it, and read what a load produced. Every action
 * names the same file, the screen plus _playlist.json, in the app's files directory.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each of the seven playlist managers, driven with its own actions as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
    /**
     * Extra keys share this prefix on every screen; action and broadcast names carry the screen
     * instead.
     */
    private static final String EXTRA = "com.mivorio.dev27966.app206338.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each number becomes Audio plus the number, the prefix of the manager class, its actions,
        // resource arrays and playlist file.
        for (String screen : new String[] { "19714", "19715", "19717", "19718", "19719", "19720", "19721" })
            screens.add(new Object[] { "Audio" + screen });
        return screens;
    }

    private final String screen;
    private Application app;
    private Class<? extends IntentService> manager;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagersTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(IntentService.class);
        controller = Robolectric.buildService(manager).create();
    }

    private Playlist current() throws Exception
    {
        // Audio19717 names its accessor getLoadedPlaylist, the others getCurrentPlaylist;
        // invoke(null) works because it is static.
        Method get = manager.getDeclaredMethod(screen.equals("Audio19717") ? "getLoadedPlaylist" : "getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception
    {
        Method set = manager.getDeclaredMethod(screen.equals("Audio19717") ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private Intent action(String name)
    {
        // Every action names the same file, so a save and a later load in one test share it.
        return new Intent("com.mivorio.dev27966.app206338." + screen + ".PlaylistManager.action." + name, null, app, manager)
            .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** Handles the intent on the manager's worker as the service does, and returns the broadcast it ends with. */
    private Intent handle(Intent intent) throws Exception
    {
        // Cleared first so the returned broadcast, and any index into the list, belong to this
        // intent alone.
        shadowOf(app).clearBroadcastIntents();
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if no broadcast was sent, so every handled intent must end with one.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name)
    {
        return "com.mivorio.dev27966.app206338." + screen + ".PlaylistManager.broadcast." + name;
    }

    private int array(String name) throws Exception
    {
        // Reads the screen's R.array id by field name, for example Audio19714_track_files.
        return R.array.class.getField(screen + "_track_" + name).getInt(null);
    }

    private Playlist template(Playlist.RepeatMode repeat)
    {
        Playlist.Builder builder = new Playlist.Builder(app);
        // substring(5) drops "Audio", giving Audio19714/playlist_206338_27966_19714 for
        // Audio19714.
        builder.playlistPath = screen + "/playlist_206338_27966_" + screen.substring(5);
        // An AUTOMATIC template with no tracks, which EXPAND fills from the resource arrays.
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void expandSavesAndTheSavedPlaylistLoadsAgain() throws Exception
    {
        setCurrent(template(Playlist.RepeatMode.ALL_TRACKS));
        // SAVE_AFTER_EXPANDING makes one intent send two broadcasts, EXPANDED first and SAVED
        // last, as the next two asserts check.
        Intent expand = action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        assertEquals(broadcast("PLAYLIST_SAVED"), handle(expand).getAction());
        assertEquals(broadcast("PLAYLIST_EXPANDED"), shadowOf(app).getBroadcastIntents().get(0).getAction());
        Playlist expanded = current();
        assertEquals(4, expanded.size());
        // Expanding keeps the template's repeat mode, and the saved file keeps it through a load.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Clearing the static playlist shows that the next LOAD rebuilds it from the file.
        setCurrent(null);
        Intent loaded = handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_LOADED"), loaded.getAction());
        assertTrue(expanded.hasSameTracks(current()));
        assertEquals(expanded.folder, current().folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, current().repeatMode);

        // The current index is saved too: set to 2, saved and loaded again, it is still 2.
        current().setCurrentIndex(2);
        assertEquals(broadcast("PLAYLIST_SAVED"), handle(action("SAVE")).getAction());
        handle(action("LOAD"));
        assertEquals(2, current().getCurrentIndex());
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception
    {
        Intent missing = handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        setCurrent(template(Playlist.RepeatMode.OFF));
        handle(action("SAVE"));
        File file = app.getFileStreamPath(screen + "_playlist.json");
        // Backdates the file two days. A LOAD without MAX_AGE_MILLISECS calls it STALE, while an
        // explicit three-day limit loads it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * 86400000L)).getAction());

        // An empty FILENAME replaces the earlier extra under the same key and makes SAVE end with
        // ERROR_SAVING.
        Intent unnamed = handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadsThatFollow() throws Exception
    {
        setCurrent(template(Playlist.RepeatMode.OFF));
        handle(action("SAVE"));
        // CANCEL goes through startCommand; the LOAD handled next ends in an ERROR broadcast
        // marked CANCELLED_LOADING.
        controller.withIntent(new Intent("com.mivorio.dev27966.app206338." + screen + ".PlaylistManager.action.CANCEL", null, app, manager))
            .startCommand(0, 1);
        Intent cancelled = handle(action("LOAD"));
        assertEquals(broadcast("ERROR"), cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistEndsAsALoadError() throws Exception
    {
        // Text that is no playlist, so the load fails while reading rather than for a missing
        // file.
        Files.write(app.getFileStreamPath(screen + "_playlist.json").toPath(), "not a playlist".getBytes());
        Intent unreadable = handle(action("LOAD"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        // The status is also kept in the manager's shared preferences under STATUS.
        assertEquals("ERROR_LOADING", app.getSharedPreferences("com.mivorio.dev27966.app206338." + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void cancelBeforeAnExpandEndsItCancelledOnce() throws Exception
    {
        setCurrent(template(Playlist.RepeatMode.OFF));
        controller.withIntent(new Intent("com.mivorio.dev27966.app206338." + screen + ".PlaylistManager.action.CANCEL", null, app, manager))
            .startCommand(0, 1);
        Intent cancelled = handle(action("EXPAND"));
        // Exactly one broadcast: a cancelled EXPAND sends the ERROR and neither EXPANDED nor
        // SAVED.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(broadcast("ERROR"), cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }
}
