/*
 * Owns one MediaPlayer at a time and the Playlist it plays. onStartCommand maps start actions to
 * play, resume, pause, stop or a move through the playlist. play() releases the old player, picks
 * a data source and prepares asynchronously, and onPrepared seeks to any resume position and
 * starts. When a track ends the playlist picks the next one or playback stops, and any error stops
 * playback and broadcasts a message. State changes are copied into the playlist and broadcast, and
 * while playing a main-looper handler broadcasts the position every second.
 */
package com.mivorio.dev27966.app206338;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's folder, a remote track from its complete cached
 * copy while offline playback is allowed, other remote and live tracks by their URL. Screens bind it to read its state
 * and start it with its actions; it reports through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev27966.app206338.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev27966.app206338.broadcast.";
    private static final String EXTRA = "com.mivorio.dev27966.app206338.extra.";
    /**
     * Milliseconds between position broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** Where the next track that is played starts, in milliseconds. */
    public int resumePosition;
    /**
     * Read only by setPlaylist: when true, a handed-over playlist starts at once.
     */
    private boolean autoPlay;
    /**
     * Taken from every start intent and sent back with each state broadcast; an intent without it
     * keeps the last value.
     */
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release(); position, duration, seeking and resume
     * all depend on it, so the player is never queried before it is prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set per track in play(); isStreaming also requires a state other than Stopped.
     */
    private boolean streaming;
    /**
     * Null until the cache binding connects and after it disconnects; hasCachedCopy checks it
     * before any use.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder is cast to ServiceBinder and the service read from its serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheService = null;
        }
    };
    /**
     * Posts to the main looper, whatever thread the poster is on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself each second; resume() and release() remove pending runs, so one
            // chain at most is active.
            broadcastPosition(getCurrentPosition());
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; cacheService stays null until
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind returns a new ServiceBinder over this service, through which screens call its
        // public methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent or one with no action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
        {
            // Every action updates playerType first, so the state broadcasts it causes carry the
            // new value.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction()))
            {
                // Default index is the current one, or 0 with no playlist, in which case play()
                // returns at once.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // With no current track the list starts from the first track of its play order.
                if (index == -1 && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                    index = playlist.getCurrentIndex();
                // PLAY on the paused current track resumes from where it stopped; any other index
                // is released and prepared afresh.
                if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index))
                    resume();
                else
                    play(index);
            }
            else if (action.equals(getPauseAction()) || (action.equals(ACTION + "PAUSE_IF_PLAYING") && isPlaying()))
                pause();
            else if (action.equals(getStopAction()))
                stop();
            else if (action.equals(getPreviousAction()) && playlist != null)
            {
                // The playlist moves first and the track at its new index is then played; if the
                // index did not change, the same track restarts from the beginning.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
            else if (action.equals(getNextAction()) && playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
            else if (action.equals(ACTION + "PLAY_IF_PAUSED") && isPaused()
                && AudioItem.areSame(intent.getParcelableExtra(EXTRA + "AUDIO_ITEM"), getCurrentItem()))
                resume();
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before the cache binding made in onCreate is undone.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** With auto play on, a playlist that is handed over plays from its current track at once. */
    public void setPlaylist(final Playlist newPlaylist)
    {
        playlist = newPlaylist;
        // A playlist with no current track (index -1) is stored but not started.
        if (autoPlay && playlist != null && playlist.getCurrentIndex() != -1)
            play(playlist.getCurrentIndex());
    }

    public void setAutoPlay(final boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** True while the current track is played from the network. */
    public boolean isStreaming()
    {
        // streaming is not cleared by stop, so the state check keeps a stopped service from
        // reporting it.
        return state != PlaybackState.Stopped && streaming;
    }

    public AudioItem getCurrentItem()
    {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        // Empty text when stopped, so receivers can clear their display.
        return (state != PlaybackState.Stopped && item != null && item.title != null) ? item.title : "";
    }

    public int getCurrentPosition()
    {
        // -1 while Preparing or after stop, instead of querying an unprepared or released player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(final int position)
    {
        if (prepared)
        {
            player.seekTo(position);
            // The target is broadcast at once instead of waiting for the next periodic update.
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, OFF here and SEQUENTIAL below are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(final int index)
    {
        // An invalid index or no playlist leaves current playback untouched.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The previous player and its position updates are dropped first, so only one player
        // exists at a time.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // With a folder, the asset is folder/uri, e.g. folder "rock" and uri "a.mp3" give
                // "rock/a.mp3"; otherwise the uri alone. The descriptor is closed once the data
                // source is set.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else if (hasCachedCopy(item))
                player.setDataSource(cacheService.getPath(item.uri));
            else
            {
                // Only the network branch sets streaming; asset and cached-copy tracks play
                // locally.
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Order of broadcasts: TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new
            // title, all sent before preparation starts.
            sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A data-source failure stops playback and broadcasts the exception's message, or its
            // toString when it has none.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** A complete cached copy of the track whose file exists, while offline playback is allowed. */
    private boolean hasCachedCopy(final AudioItem item)
    {
        // Checked in this order so cacheService is only touched when non-null; an entry whose file
        // is gone falls back to streaming.
        return cacheService != null && CachePrefs.isCacheEnabled() && cacheService.isCached(item.uri)
            && new File(cacheService.getPath(item.uri)).exists();
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        prepared = true;
        // Seeks only for a positive position, and resumePosition is cleared so it applies to one
        // track only.
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        // With prepared now true, resume() starts the player and the position updates.
        resume();
    }

    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        // The playlist decides whether a completed track has a successor; with none, or no
        // playlist, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(final String message)
    {
        // stop() runs first, so STATE_CHANGED with Stopped and the empty title go out before
        // ERROR.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void resume()
    {
        // Does nothing before preparation; onPrepared calls it again once the player is ready.
        if (prepared)
        {
            player.start();
            setState(PlaybackState.Playing);
            // A pending update is removed before posting, so resuming twice still leaves a single
            // periodic chain.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        }
    }

    private void pause()
    {
        // Pausing while Preparing, Paused or Stopped is ignored.
        if (isPlaying())
        {
            player.pause();
            handler.removeCallbacks(positionUpdate);
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // The playlist index is kept, so a later PLAY without an index prepares the same track
        // again, starting at resumePosition if set.
        release();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void release()
    {
        // Works with no player too; it clears the timer and drops any player.
        handler.removeCallbacks(positionUpdate);
        if (player != null)
            player.release();
        player = null;
        // Cleared together with the player, so the position and duration getters return -1
        // afterwards.
        prepared = false;
    }

    private void setState(final PlaybackState newState)
    {
        state = newState;
        // The state is copied into the playlist, so code holding only the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        // Each state broadcast carries the state name, the playerType and the current item.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    private void broadcastPosition(final int position)
    {
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private Intent broadcast(final String name)
    {
        // Every broadcast gets CATEGORY_DEFAULT, as the cache services' broadcasts do.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
