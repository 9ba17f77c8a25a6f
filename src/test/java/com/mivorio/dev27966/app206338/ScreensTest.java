/*
 * Launches each of the seven playlist screens the way the launcher does and exercises them end to
 * end. The tests cover the player controls, the shuffle and repeat settings, and the track context
 * menu's info, share, set-as-sound and cache entries. They also check that the saved playlist is
 * used on the next launch. The screen talks to AudioService and AudioCacheService, and the helpers
 * reach those live services through ServiceHost. await is used to wait for conditions that
 * background work makes true. A LocalServer on port 18080 serves the remote track and stream info
 * page at the paths the playlists use, and every fake player reports a 5000 ms track. Helpers idle
 * the main looper 100 ms after acting, so UI updates land before the next check.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each playlist screen, through the screen as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : new String[] { "Audio19714", "Audio19715", "Audio19717", "Audio19718", "Audio19719", "Audio19720", "Audio19721" })
            screens.add(new Object[] { screen });
        return screens;
    }

    private final String screen;
    private Application app;
    private ServiceHost host;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;

    public ScreensTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 18080 is fixed so that the tracks' remote URIs reach the paths served here;
        // tearDown frees it for the next run.
        server = new LocalServer(18080);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        host = new ServiceHost(app);
        launch();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private void launch() throws Exception
    {
        // The launcher intent names the screen's class, so Robolectric creates the activity with
        // the same MAIN/LAUNCHER intent a launch would use.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, getClass().getPackage().getName() + "." + screen);
        controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is ready once its adapter holds the playlist's four tracks, which arrive from
        // background loading.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        idle();
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private AudioService audio()
    {
        return (AudioService) host.service(AudioService.class.getName());
    }

    private AudioCacheService cache()
    {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    private String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position)
    {
        // The RecyclerView binds only visible rows, so without the scroll
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the track's context menu and picks the entry of the group, as a long press and a tap do. */
    private void pick(int position, int group)
    {
        // Builds the menu the row would show on a long press and hands the first item of the group
        // to the activity's onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        throw new AssertionError("No entry " + group + " for track " + position);
    }

    private boolean hasEntry(int position, int group)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return true;
        return false;
    }

    /** Waits for the track-info dialog to show the text in the view, and closes it with its button. */
    private View trackInfoShows(int view, String text)
    {
        // The dialog fills in asynchronously, so the wait covers both its showing and the expected
        // text arriving in the given view.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
            && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view).contains(text));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show.
        activity.removeDialog(2);
        return info;
    }

    /** Where the track-info dialog shows a file's tag: below the title, except on Audio19718 and Audio19719, which give each tag its line. */
    private int tagView(int line)
    {
        return screen.equals("Audio19718") || screen.equals("Audio19719") ? line : R.id.title_text;
    }

    private String stored(String key)
    {
        // The preference file in which the test expects the screens to keep the shuffle and repeat
        // modes.
        return app.getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void opensWithItsTitleAndTracks()
    {
        // titleId looks up the screen's own _activity_title string, so each screen is compared
        // against its own title.
        assertEquals(app.getString(titleId()), activity.getTitle().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Bell " + screen.substring(5), text(row(0), R.id.track_title));
        assertEquals("The live stream of this playlist.", text(row(3), R.id.description_text));
    }

    private int titleId()
    {
        try
        {
            return R.string.class.getField(screen + "_activity_title").getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing resource field fails the test instead of escaping as a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theScreensReceiversTakeOnlyThisAppsBroadcasts()
    {
        int receivers = 0;
        // Counts only receivers nested in the screen's class; there must be four, each registered
        // with RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == activity.getClass())
            {
                receivers++;
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        assertEquals(4, receivers);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService()
    {
        // Tapping row 1 starts track 1. The screen must then show its title, the pause button, the
        // activated row and a 0:05 total taken from the 5000 ms duration.
        row(1).performClick();
        host.await(() -> audio().isPlaying());
        idle();
        assertEquals("Evening Chime " + screen.substring(5), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        assertEquals("0:05", text(activity.getWindow().getDecorView(), R.id.time_total));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag to 2000 ms would, with fromUser true; the
        // service position and the 0:02 label must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.await(() -> audio().getCurrentPosition() == 2000);
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        host.await(() -> audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.await(() -> audio().isPlaying());

        // Next moves to 2, and previous returns to 1 with playback continuing.
        activity.findViewById(R.id.next).performClick();
        host.await(() -> audio().getPlaylist().getCurrentIndex() == 2);
        activity.findViewById(R.id.prev).performClick();
        host.await(() -> audio().getPlaylist().getCurrentIndex() == 1 && audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreKeptInThePreferences()
    {
        // One tap on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK; the menu
        // items then set ALL_TRACKS and SEQUENTIAL directly.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    @Test
    public void trackInfoShowsTagsAndStreamFigures() throws Exception
    {
        String folder = screen + "/playlist_206338_27966_" + screen.substring(5);
        // The transform turns each descriptor into "asset@" plus its start offset, the same key
        // the fake artist tag is stored under, so only this asset gets the tag.
        long offset = app.getAssets().openFd(folder + "/morning.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        // The track info must show the artist tag together with the track's description.
        pick(0, 6);
        assertEquals("A bell rung at sunrise.", text(trackInfoShows(tagView(R.id.artist_text), "Mivorio Ensemble"), R.id.description_text));

        // A comma-separated line of figures ending in the song title. The dialog must show the
        // title, and its stream text must contain 128.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(3, 6);
        assertTrue(text(trackInfoShows(R.id.title_text, "Night Song"), R.id.shoutcast_text).contains("128"));

        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        // Remote tracks are looked up by URI with empty headers, so the fake metadata is keyed the
        // same way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new java.util.HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Album");
        pick(2, 6);
        trackInfoShows(tagView(R.id.album_text), "Night Album");
    }

    private void allowWriteSettings(int mode)
    {
        // Sets the app op behind Settings.System.canWrite for this app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsASoundAfterTheUserGrantsThePermissions()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings refused, the entry first shows the permission request. OK opens the
        // system screen for a result; once the op is allowed and storage granted, that result lets
        // the screen set the notification sound.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The next entry sets the alarm sound. With storage unmounted, the same entry ends in the
        // no-external-storage toast.
        pick(3, 3);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying()
    {
        // The menu entry shares the chosen track's title; the options-menu share sends the title
        // of the track that is playing.
        pick(2, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Night Walk"));
        row(0).performClick();
        host.await(() -> audio().isPlaying());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Morning Bell"));
    }

    @Test
    public void refreshExpandsThePlaylistAndTheSavedOneLoadsNextTime() throws Exception
    {
        // The first expansion's broadcasts may still come in: the refresh is done once its own expansion is saved.
        shadowOf(app).clearBroadcastIntents();
        // The wait ends only once an EXPANDED has been seen and the last broadcast is SAVED, so
        // the file exists when checked.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.await(() -> new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(sent -> sent.getAction().endsWith("PLAYLIST_EXPANDED"))
            && shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
        // After the relaunch, a saved file means the new screen broadcasts LOADED and never
        // EXPANDED.
        controller.pause().stop().destroy();
        shadowOf(app).clearBroadcastIntents();
        launch();
        boolean loaded = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
        {
            loaded |= sent.getAction().endsWith("PLAYLIST_LOADED");
            assertFalse(sent.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
        assertTrue(loaded);
    }

    @Test
    public void downloadsCancelsResetsAndDeletesACachedCopy()
    {
        // 64 KiB in 1 KiB chunks with 20 ms pauses take about 1.3 s, long enough to see
        // DOWNLOADING and cancel. After the cancel, the download entry is offered again and
        // nothing is cached.
        byte[] track = new byte[64 * 1024];
        server.serve("/" + screen + "/night.mp3", "audio/mpeg", track, 1024, 20);
        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        pick(2, 12);
        host.await(() -> cache().getStatus(remote) == CacheItem.ItemStatus.DOWNLOADING);
        pick(2, 13);
        host.await(() -> hasEntry(2, 12) && !cache().isCached(remote));

        // Served in one piece, the second download finishes with all 65536 bytes on disk.
        server.serve("/" + screen + "/night.mp3", "audio/mpeg", track);
        pick(2, 12);
        host.await(() -> cache().isCached(remote));
        File copy = new File(cache().getPath(remote));
        assertEquals(track.length, copy.length());
        assertTrue(hasEntry(2, 14));
        // A saved progress of 3000 is reset to 0 by one entry; another then deletes the copy and
        // its file.
        cache().setProgress(remote, 3000);
        pick(2, 18);
        assertEquals(0, cache().getItem(remote).progress);
        pick(2, 19);
        host.await(() -> !cache().isCached(remote));
        assertFalse(copy.exists());
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack()
    {
        // Play with no track chosen must start at index 0.
        activity.findViewById(R.id.play).performClick();
        host.await(() -> audio().isPlaying());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndStreamsOnceTheCopyIsDeleted()
    {
        List<DataSource> sources = new ArrayList<DataSource>();
        // The provider records every data source opened, so the test can tell whether a track
        // opened the cached file or the remote URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> sources.add(source) ? new ShadowMediaPlayer.MediaInfo(5000, 10) : null);
        server.serve("/" + screen + "/night.mp3", "audio/mpeg", new byte[1024]);
        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        pick(2, 12);
        host.await(() -> cache().isCached(remote));
        row(2).performClick();
        host.await(() -> audio().isPlaying());
        // Played from the cached file, the track is not streaming. After the copy is deleted, the
        // same row opens the remote URI and streams.
        assertEquals(DataSource.toDataSource(cache().getPath(remote)), sources.get(sources.size() - 1));
        assertFalse(audio().isStreaming());

        pick(2, 19);
        host.await(() -> !cache().isCached(remote));
        row(2).performClick();
        host.await(() -> audio().isPlaying() && sources.get(sources.size() - 1).equals(DataSource.toDataSource(remote)));
        assertTrue(audio().isStreaming());
    }

    @Test
    public void aFinishedDownloadPlaysItsTrackOnlyWhenAskedTo()
    {
        server.serve("/" + screen + "/night.mp3", "audio/mpeg", new byte[1024]);
        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        pick(2, 12);
        host.await(() -> cache().isCached(remote));
        // A second await, on a condition already true, gives follow-up work from the finished
        // download its turn before the stopped check.
        host.await(() -> true);
        assertTrue(audio().isStopped());
        pick(2, 19);
        host.await(() -> !cache().isCached(remote));
        // This entry downloads and then plays, so track 2 starts once its copy is cached.
        pick(2, 11);
        host.await(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 2);
    }

    @Test
    public void aDownloadGoesOnAfterTheScreenStopsAndACopyThatIsGoneIsNoLongerOffered() throws Exception
    {
        // 64 chunks with 5 ms pauses keep the download running while the screen stops; it still
        // finishes, and the relaunched screen offers the delete entry.
        server.serve("/" + screen + "/night.mp3", "audio/mpeg", new byte[64 * 1024], 1024, 5);
        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        pick(2, 12);
        host.await(() -> cache().getStatus(remote) == CacheItem.ItemStatus.DOWNLOADING);
        controller.pause().stop();
        host.await(() -> cache().isCached(remote));
        controller.destroy();
        launch();
        assertTrue(hasEntry(2, 19));

        // The file is removed outside the cache service. After a tap, the menu must drop the
        // delete entry and offer the download entry again.
        assertTrue(new File(cache().getPath(remote)).delete());
        row(0).performClick();
        host.await(() -> !hasEntry(2, 19) && hasEntry(2, 12));
    }

    @Test
    public void aScreenRecreatedWhileItLooksUpAnAssetsTagsShowsThemOnceTheLookupEnds()
    {
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Lookups are queued rather than run. The first screen's lookup is dropped, so only
        // lookups started by the recreated screen run below.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        pick(0, 6);
        lookups.clear();
        activity = controller.recreate().get();
        // Android restores the wait dialog and prepares it again, before the playlist has loaded; Robolectric restores no managed dialog.
        activity.showDialog(3);
        // Running the recreated screen's queued lookups must fill the track-info dialog.
        lookups.forEach(Runnable::run);
        trackInfoShows(R.id.title_text, "Morning Bell");
    }

    /** Whether a failed lookup shows the "track info not available" dialog on this screen. */
    private boolean showsNotAvailable()
    {
        return screen.equals("Audio19720") || screen.equals("Audio19721");
    }

    @Test
    public void aTrackWhoseTagsCannotBeReadGetsTheScreensFailurePath()
    {
        String remote = ((AudioItem) ((TrackListAdapter) list.getAdapter()).getItem(2)).uri;
        // Reading track 2's tags throws. Audio19718 then shows a toast and no dialog, Audio19720
        // and Audio19721 a not-available dialog, and the rest a dialog with the title alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new java.util.HashMap<String, String>()), new IllegalArgumentException());
        pick(2, 6);
        if (screen.equals("Audio19718"))
        {
            host.await(() -> app.getString(R.string.track_info_unavailable).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        else if (showsNotAvailable())
            host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(R.string.track_info_not_available).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
        else
            assertEquals("Night Walk " + screen.substring(5), text(trackInfoShows(R.id.title_text, "Night Walk"), R.id.title_text));
    }

    @Test
    public void aStreamPageThatCannotBeParsedIsAskedForOnceMoreOnAudio19718()
    {
        // Lookups run at once, so a pick returns with its lookup done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A page with no figures: Audio19718 asks for it a second time and then shows the stream's
        // title, while the others ask once.
        server.serve("/7.html", "text/html", "<html><body>Not a station</body></html>".getBytes(StandardCharsets.UTF_8));
        pick(3, 6);
        assertEquals(screen.equals("Audio19718") ? 2 : 1, server.requests("/7.html"));
        if (screen.equals("Audio19718"))
            assertEquals("Radio 19718 Live", text(trackInfoShows(R.id.title_text, "Radio"), R.id.title_text));
    }

    @Test
    public void aStreamWhoseInfoPageFailsIsNotFetchedAgain()
    {
        // Lookups run at once, so a pick returns with its lookup done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // After a 404 each screen takes its failure path; a second pick must not fetch the page
        // again and shows the title at once.
        server.fail("/7.html", 404);
        pick(3, 6);
        if (showsNotAvailable())
            assertEquals(app.getString(R.string.track_info_not_available), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        if (screen.equals("Audio19719"))
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        pick(3, 6);
        assertEquals(1, server.requests("/7.html"));
        assertEquals("Radio " + screen.substring(5) + " Live", text(trackInfoShows(R.id.title_text, "Radio"), R.id.title_text));
    }
}
