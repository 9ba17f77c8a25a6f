/*
 * Drives AudioService under Robolectric by handing its onStartCommand the intents it would
 * receive, then checking its state, the playlist's index and the broadcasts it sent. setUp binds a
 * live AudioCacheService for the service to connect to and reaches the service through its binder.
 * It then gives the service a four-track playlist built from the Audio19715 resource arrays. Every
 * fake player reports a 5000 ms track, so advancing the main looper past that length completes a
 * track. send runs each command and then lets 100 ms of looper time pass, so preparation and state
 * broadcasts have happened before the test asserts.
 */
package com.mivorio.dev27966.app206338;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the service's extra keys; TRACK_INDEX, STATE, SEEK_POSITION and ERROR_MESSAGE are
     * appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev27966.app206338.extra.";
    /**
     * Length every fake player reports; finishTrack waits this plus 100 ms.
     */
    private static final int TRACK_MILLIS = 5000;

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes the duration and a preparation delay of 10 ms, so prepare completes
        // within the 100 ms each send idles.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        Intent cache = new Intent(app, AudioCacheService.class);
        // Registers the cache service's binder for its intent, so a bindService for
        // AudioCacheService resolves to a live instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Takes the service through its ServiceBinder's serviceRef, the same path a bound client
        // uses.
        service = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
        // Clears services started during creation, so getNextStartedService later sees only those
        // the interstitial starts.
        shadowOf(app).clearStartedServices();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistPath = "Audio19715/playlist_206338_27966_19715";
        playlist = builder.addTracks(app, R.array.Audio19715_track_files, R.array.Audio19715_track_titles,
            R.array.Audio19715_track_descriptions, R.array.Audio19715_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX; pause, stop, next, previous and a play with no
        // chosen track go this way.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> states()
    {
        List<String> states = new ArrayList<String>();
        // Collects the STATE extra of each STATE_CHANGED broadcast in send order, so a whole
        // sequence such as Preparing then Playing can be compared.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().endsWith("STATE_CHANGED"))
                states.add(sent.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    @Test
    public void playsPausesResumesStepsSeeksAndStops()
    {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Chime 19715", service.getNowPlayingText());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals(List.of("Preparing", "Playing"), states());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        service.seekTo(2000);
        // seekTo is a direct call rather than a command, so the looper is idled by hand for the
        // seek and its position broadcast to finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getCurrentPosition());
        Intent position = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(2000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));

        // Previous from track 1 moves to 0 and keeps playing; next then returns to 1.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    private void finishTrack()
    {
        // Lets the track length plus 100 ms pass, so the fake player completes and the service
        // handles the completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
    }

    @Test
    public void completionFollowsTheRepeatAndShuffleModes()
    {
        // ONE_TRACK restarts track 0 when it ends; ALL_TRACKS below wraps from the last track, 3,
        // to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF and shuffle on, the order is shuffled after making 3 current, and track
        // 3 is then played.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        send(service.getPlayAction(), 3);
        Set<Integer> played = new HashSet<Integer>();
        // The loop ends when playback stops or an index comes back, so a track heard twice leaves
        // the service playing and fails the stop check.
        while (service.isPlaying() && played.add(playlist.getCurrentIndex()))
            finishTrack();
        assertEquals(Set.of(0, 1, 2, 3), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void playWithNoCurrentTrackStartsTheShuffledOrderAtItsFirstTrack()
    {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Reaching all four tracks before playback stops or an index repeats shows the run began
        // at the shuffled order's first track.
        send(service.getPlayAction(), -1);
        Set<Integer> played = new HashSet<Integer>();
        while (service.isPlaying() && played.add(playlist.getCurrentIndex()))
            finishTrack();
        assertEquals(Set.of(0, 1, 2, 3), played);
    }

    @Test
    public void aTrackThatCannotOpenGivesAnError()
    {
        String remote = playlist.getUri(2);
        // The provider returns no MediaInfo only for track 2's URI, so only that data source fails
        // to open.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
            source.equals(DataSource.toDataSource(remote)) ? null : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.mivorio.dev27966.app206338.broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("dataSource"));
    }

    @Test
    public void anInterstitialPausesTheTrackAndPlaysItAgainWhenDismissed()
    {
        send(service.getPlayAction(), 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        boolean[] ran = new boolean[1];
        assertTrue(new Interstitial().show(activity, () -> ran[0] = true));
        // The interstitial asks for a pause by starting the service; the test hands that intent to
        // onStartCommand itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());

        // After DISPLAY_MILLIS the interstitial starts the service with PLAY_IF_PAUSED, which
        // resumes track 0 and then runs the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Interstitial.DISPLAY_MILLIS));
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev27966.app206338.audio.action.PLAY_IF_PAUSED", resume.getAction());
        service.onStartCommand(resume, 0, 3);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(ran[0]);
    }
}
