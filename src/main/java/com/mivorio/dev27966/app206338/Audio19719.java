/*
 * Runs a playlist screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, backed by a bound playback service and a bound download cache service. onStart binds
 * both services and registers receivers for playback, cache, playlist-manager and ringtone
 * broadcasts, and onStop undoes each of these. The playlist is either built from resource arrays
 * in onCreate or loaded or expanded by the playlist manager service, whose broadcasts install it;
 * each hand-off to the playback service pairs setPlaylist with a zero resume position. A
 * background pass reconciles cache flags and statuses with playback, while context-menu actions
 * drive downloads, sharing, a track-info dialog and setting sounds once the needed permissions are
 * granted.
 */
package com.mivorio.dev27966.app206338;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio19719 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    private static boolean analyticsEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the argument "material".
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Lowercases the activity type and adds a suffix, so it returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's per-track records into line with the
     * playlist and the playback service: a complete flag is dropped when caching is off or the
     * file is gone, queued tracks start downloading when auto-download is on, stale playing or
     * streaming marks become STOPPED, and the active track gets PLAYING, STREAMING or PAUSED. It
     * returns whether any record changed, and onPostExecute redraws the rows only then. A task
     * runs once, so updateCacheStatus makes a new one each time.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owner whose playlist and services the pass reads; updateCacheStatus assigns it before
         * execute, and doInBackground dereferences it without a check.
         */
        Audio19719 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            AudioItem audioItem;
            String uri;
            // With no playlist or no bound cache service there is nothing to compare, so the pass
            // reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change made while the pass runs
                // applies from the next pass.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean queueAfterPlaying = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service counts as playing this list when its playlist holds the same
                    // tracks, even as a different instance. Otherwise the active item is the
                    // placeholder from AudioItem.empty(), and every use of active below is also
                    // gated by playingPlaylist.
                    boolean playingPlaylist = this.activity.playlist.hasSameTracks(this.activity.audioService.getPlaylist());
                    AudioItem activeItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is tested before each track, so a cancel from updateCacheStatus
                    // or onStop ends the pass between tracks; changes already made stay in the
                    // cache service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean active = audioItem.isSameAs(activeItem);
                            // Only tracks the cache service has a record for get their flag or
                            // status corrected here; the active-track update further down runs for
                            // every non-null track.
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // Drop the downloaded flag when the cached file can no longer be used
                                if (item.complete && !(useCache && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = item.status;
                                // With auto-download on, a QUEUED track is started here unless it
                                // is not downloadable or is a live stream. Because this is an
                                // if-else, a QUEUED track never reaches the stop check, and with
                                // auto-download off a QUEUED track keeps its status.
                                if (queueAfterPlaying && status == CacheItem.ItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!playingPlaylist || !active)) {
                                    // A record still marked playing or streaming is reset when the
                                    // service plays another list or another track; for example,
                                    // after the service moves from track 3 to track 4 of this
                                    // list, track 3 goes back to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active track's status follows the service: STREAMING or PLAYING
                            // while it plays, chosen by isStreaming, and PAUSED while paused. In
                            // any other service state the record keeps its status. This runs even
                            // when the cache has no record for the uri.
                            if (playingPlaylist && active) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the complete flag is checked; playing
                    // and queued statuses stay as they are, as no playback state is known.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (this.activity.audioCacheService.contains(uri)
                                    && this.activity.audioCacheService.getItem(uri).complete
                                    && !(useCache && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The raw AsyncTask carries the flag as an Object; onPostExecute casts it back to
            // Boolean.
            return changed;
        }

        /**
         * Nothing to undo on cancel: each change was already applied to the cache service, and the
         * rows are left for the next pass to redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The whole list is redrawn, since the pass does not record which rows changed; a pass
            // with no change or no list view leaves the rows untouched.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A finished download that was asked to play plays its track, as a tap on its row does. Any
     * other news of the cache brings the rows and the context menu up to date.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // indexOf gives -1 when the uri from the broadcast is not in this playlist, and a null
            // playlist gives -1 as well; both cases fall through to a fresh cache sync pass.
            int position = playlist != null ? playlist.indexOf(AudioCacheService.getAutoplayUri(intent)) : -1;
            if (position != -1) {
                onTrackClicked(position);
            } else {
                updateCacheStatus();
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but only while the service's playlist holds
     * the same tracks as this screen's; broadcasts about any other list change nothing here. State
     * changes set the buttons, seek bar, blinking and title, then redraw the rows and run a cache
     * sync pass; position, now-playing text and error broadcasts update one view each.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the state extra is missing or is not one of the
                    // PlaybackState names, so the service has to send a name of that enum.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and zeroes the bar and
                            // time, since the service is about to play.
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // The title is cleared on stop unless it already shows the no_track
                            // text, which stays as the placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the bar's maximum and position and schedules
                            // progressUpdater, which keeps the time moving while playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            // Pause shows the play button and blinks the time until playback
                            // resumes or stops.
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their play markers follow the
                    // service, and the cache pass then updates each track's status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStatus();
                } else if ("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position in the broadcast goes to both the bar and the time text; a
                        // missing extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev27966.app206338.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title shows no_track, which keeps the rule of
                    // the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // An error message replaces the title; an error broadcast without a message
                    // leaves it.
                    if ("com.mivorio.dev27966.app206338.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTitleText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs the playlist the manager service produced. LOADED and EXPANDED both adopt the
     * manager's current playlist with the saved repeat and shuffle modes, hand it to the service,
     * rebuild the rows and refresh cache and mode indicators; LOADED also saves it back, and
     * EXPANDED ends the refresh progress. NOT_LOADED starts an expansion instead, and an ERROR for
     * a failed expansion ends the progress too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only when it has none or already plays this one
                boolean attachToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)));
                // Modes come from preferences, so the modes stored with a loaded list are replaced
                // by the ones setRepeatMode and setShuffleMode last saved.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // attachToService was decided against the list held before this broadcast: for
                // example, it is true with the service bound and holding no playlist, false with
                // the service unbound, and false with the service playing other tracks.
                Playlist loaded = Audio19719_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may already hand the list over; when attachToService holds, the
                    // hand-off below happens again with the same zero resume position.
                    syncPlaylist(Audio19719.this, playlist);
                    refreshPlaylistAdapter();
                    updateCacheStatus();
                    updateModeIndicators();
                    // savePlaylist publishes this list as the manager's current one before its
                    // SAVE request, so the file gets the list with the modes just applied.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The seek bar is refreshed for the new list, and blinking restarts when the
                    // service sits paused on it.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved list the playlist is built anew by expanding; the answer
                // returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio19719_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio19719.this, playlist);
                    refreshPlaylistAdapter();
                    updateCacheStatus();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress ends whether or not the manager had a playlist to give.
                hideRefreshAction();
            } else if (!"com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name not in PlaylistStatus; only ERROR_EXPANDING
                    // has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; onStart registers it and onStop
     * unregisters it along with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev27966.app206338.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Starts the lookup behind the track-info dialog, picked by the kind of track. A live stream
     * gets a ShoutcastInfoTask, unless its uri equals lastBadHtml, in which case the dialog shows
     * at once with an empty result. Any other track gets a TrackTagsTask, fed an asset file
     * descriptor for assets or the uri otherwise. The running task and its item are stored so the
     * progress dialog's cancel and onSaveInstanceState can find them. A null item posts the error
     * runnable.
     */
    private static void loadTrackInfo(Audio19719 activity, AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                if (activity.isNewHtml(audioItem.uri)) {
                    activity.pendingTrackInfoItem = audioItem;
                    TrackMetadataResultListener callback = new TrackMetadataResultListener(activity, audioItem);
                    ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
                    activity.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                } else {
                    activity.showTrackInfo(audioItem, PlaylistResult.empty());
                }
            } else {
                activity.pendingTrackInfoItem = audioItem;
                TrackInfoDialogListener trackInfoListener = new TrackInfoDialogListener(activity, audioItem);
                if (audioItem.isAsset()) {
                    TrackTagsTask assetInfoTask = new TrackTagsTask(trackInfoListener);
                    activity.trackInfoTask = assetInfoTask;
                    try {
                        String fromUri = audioItem.uri;
                        // Before the playlist has loaded, as when the dialog is restored, the
                        // folder is the one the playlist is built with.
                        String folder = activity.playlist != null ? activity.playlist.folder : "Audio19719/playlist_206338_27966_19719";
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{activity.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.trackInfoTask = null;
                        activity.pendingTrackInfoItem = null;
                        if (activity.handler != null) {
                            activity.handler.post(new ShowTrackInfoRunnable(activity, audioItem));
                        }
                    }
                } else {
                    TrackTagsTask remoteInfoTask = new TrackTagsTask(trackInfoListener);
                    activity.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                }
            }
        } else if (activity.handler != null) {
            activity.handler.post(new ShowTrackInfoErrorRunnable(activity));
        }
    }

    /**
     * Fills the fields onPrepareDialog shows in dialog 2. The result is compared by reference with
     * PlaylistResult.empty(); then, or on null, only the item's title and description are used.
     * Otherwise a non-empty song title follows the item title after a blank line, so "Station" and
     * "Song" give "Station", two line separators, "Song". The stream section lists online or
     * offline by status, then current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared in every case.
     */
    private static void applyTrackInfo(Audio19719 activity, final AudioItem audioItem, final PlaylistResult playlistResult) {
        if (playlistResult == null || playlistResult == PlaylistResult.empty()) {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (playlistResult.getSongTitle().length() > 0) {
                activity.trackInfoTitle = audioItem.title + separator + separator + playlistResult.getSongTitle();
            } else {
                activity.trackInfoTitle = audioItem.title;
            }
            activity.trackInfoShoutcast = (playlistResult.status != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + separator + activity.getString(R.string.metadata_current_listeners, playlistResult.currentListeners, playlistResult.uniqueListeners) + separator + activity.getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + separator + activity.getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + separator + activity.getString(R.string.metadata_bitrate, playlistResult.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Hands the given playlist to the bound service unless the service is playing a different
     * playlist; in that case it returns early and the service keeps its own list. When the service
     * holds another instance of the same playlist, the service's current track and playback state
     * are copied onto the new instance first, so the swap does not lose the place. Callers pass
     * the activity's own playlist after assigning it, so the identity check and the parameter refer
     * to the same list. Does nothing while the service is unbound or the playlist is null.
     */
    private static void syncPlaylist(Audio19719 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdentical(activity.playlist)) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist instance
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's list is at index 2 and its current item is
                    // that track, index 2 carries over. Otherwise the service's current item is
                    // looked up in the new list, by item and then by uri, and a null current item
                    // gives -1. An index the new list rejects leaves its own current index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied even when both refer to the same list
                // instance.
                playlist.playerState = activity.audioService.getState();
            }
            // Every hand-off to the service also resets its resume position; each setPlaylist call
            // in this class is paired the same way.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.resumePosition = 0;
        }
    }

    /**
     * Sets the tint of the control icons and texts. A value of -1 means no swatch color: the
     * active color becomes the contrast of the toolbar theme color, or stays as it was when the
     * theme attribute is missing. The inactive color is derived from the theme color and the
     * active one, or equals the active one without a theme. Play, pause, previous, next, title and
     * times take the active color; shuffle and repeat start inactive until their indicators are
     * updated.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.activeIconColor = toolbarSwatchColor;
        }
        this.inactiveIconColor = this.activeIconColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Binding to the playback service. On connect the service is taken from the binder, the seek
     * bar refreshed and blinking started when paused. A service with no playlist or an empty one
     * is given this one without autoplay; a service whose list has the same tracks keeps its
     * instance, which this screen and its adapter then adopt so both share one current index and
     * state. A service playing other tracks is left alone. A pending refresh then plays track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; any other binder throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameTracks(servicePlaylist)) {
                    // Adopting the service's instance, rather than replacing it, keeps the
                    // service's current track on the list it is playing.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The flag is cleared right after use so the start happens once;
                // refreshPlaylistAdapter consumes the same flag.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, and
            // onStop still unbinds because serviceStartRequested stays set.
            serviceBound = false;
        }
    };
    /**
     * Set in onStart as soon as the bind is requested, before the connection arrives, so onStop
     * unbinds even a bind that has not connected.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is told which index file this screen uses, then a sync pass runs
            // now that records can be read.
            audioCacheService.requestCache("Audio19719_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // cacheStore is cleared with the connection.
            cacheStore = null;
        }
    };
    /**
     * Null until the cache connection arrives and again after onStop; while it is null, download
     * and delete requests go out as intents to the cache service instead.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared in onDestroy; a non-null value does not prove the connection is
     * live, as onServiceDisconnected only clears serviceBound.
     */
    private AudioService audioService;
    private AudioCacheStore cacheStore;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved with
     * the instance state and compared with no_track by the receivers.
     */
    private String statusText;
    /**
     * This screen's playlist. After onServiceConnected adopts the service's list it is the same
     * instance the service holds, so changes to it reach the service directly.
     */
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Both tints start equal; applyThemeColors replaces them before the indicators use them.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceUtils, and sharing uses it for the
     * fallback app title.
     */
    int appTitleRes = -1;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady defers the refresh progress until the menu exists; refreshNeeded keeps the
     * refresh item in the menu; serviceBound marks a live playback connection, and
     * serviceStartRequested a bind requested or done, which onStop undoes.
     */
    private boolean progressWhenReady, playlistExpandable, refreshNeeded, serviceBound = false, serviceStartRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private View trackInfoView;
    /**
     * Track-info dialog state. These fields are written to the instance state and read back in
     * onCreate, so the dialog and a running lookup survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a lookup runs or while dialog 3 waits to
     * start one.
     */
    AudioItem pendingTrackInfoItem;
    PlaylistCallback trackInfoTask;
    /**
     * Uri that isNewHtml treats as already failed; volatile makes a write on any thread visible to
     * later reads.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time view between visible and invisible; blinkVisible alternates
     * after every tick, so two ticks make one blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it can touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * pendingPlaylistRefresh asks for track 0 to start once the service connects or the list is
     * rebuilt; retainingInstance is set when the instance is retained and cleared on pause.
     */
    private boolean pendingPlaylistRefresh, retainingInstance;
    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Copies the service position to the bar and time text, then reposts itself one second later
     * while the service is playing, so the loop ends by itself once playback stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * -1 means no pending request. A ringtone, notification or alarm request (codes 1 to 3) and
     * its track index wait here while a permission dialog or the settings screen is open.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Handles the music controls. Play hands this list to the service and asks it to play from the
     * current index; pause and stop send the matching actions. Previous and next go through the
     * service when it plays this list; otherwise they only move this list's current index and
     * redraw the rows, without starting playback. Shuffle toggles the saved mode and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The next mode follows the saved one: for example, a saved ONE_TRACK becomes
                // ALL_TRACKS.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions such as -1 are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu for one row. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Track info needs an item; ringtone
     * needs its setting and telephony; notification, alarm and share follow their flags; cache
     * entries come last. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            addCacheMenuItems(contextMenu, position, item);
        }
    }

    /**
     * The cache entries of a track, by the state of its cached copy: download (11, 12) while it has
     * none and none is queued, cancel (13) while it downloads, play, reset position and delete (14,
     * 18, 19) once it is cached. Pause and stop (16, 17) are added for the track this list is playing.
     */
    private void addCacheMenuItems(ContextMenu contextMenu, int position, AudioItem item) {
        if (item != null && item.isDownloadable()) {
            CacheItem.ItemStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(item.uri) : CacheItem.ItemStatus.NONE;
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_copy);
            } else if (status == CacheItem.ItemStatus.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (status != CacheItem.ItemStatus.QUEUED) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // A true isPlayingCurrentPlaylist means audioService and playlist are non-null for the
        // calls that follow.
        if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position) && !this.audioService.isStopped()) {
            if (this.audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, then appends the uri for
     * web tracks. Title "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)".
     * With no title it falls back to the uri or an empty string. A non-empty result is wrapped in
     * the listening_to string; an empty one stays empty, for the caller to fall back on the app
     * title.
     */
    private String buildShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // For example, "Song (Live, 1999)" and a shareable uri give "Song (Live, 1999) "
                // followed by the uri.
                if (item.isUrlShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starts a rebuild of the list by the manager service. A fresh playlist with this screen's
     * path, saved modes and owner class is stored as the manager's current one first, then the
     * EXPAND request names the resource arrays for files, titles, descriptions and types, the save
     * file and saving afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19719_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistPath = "Audio19719/playlist_206338_27966_19719";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio19719_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19719_track_files);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19719_track_titles);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19719_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19719_track_types);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19719_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Codes 1, 2 and 4 are the sound types setAsRingtone receives; permission codes 1 to 3 map
     * onto them, with 3 becoming 4. Any other code throws, so callers pass only these.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Collapses the refresh action's progress view and clears progressWhenReady, so a menu built
     * later does not show it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Runs the cache sync pass again for the current playlist, cancelling one that still runs.
     */
    private void updateCacheStatus() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // An AsyncTask can be executed once, so each pass needs a new task; the cancelled one may
        // still finish the track it is on.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * False for null and for the uri recorded in lastBadHtml; loadTrackInfo skips the stream
     * lookup for that uri.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Compares tracks, not instances, so a reloaded copy of the same list still counts. A true
     * result implies both audioService and playlist are non-null, which callers rely on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist());
    }

    /**
     * Reads the shared "REPEAT_MODE" key that setRepeatMode writes, defaulting to OFF. valueOf
     * throws on a stored name not in RepeatMode. The playlist and service fallbacks apply only
     * when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Same as loadRepeatMode for the "PLAYLIST_MODE" key, which holds the shuffle mode and
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * maxAgeMillis is the maximum age of the saved playlist file in milliseconds and is passed to
     * the manager as is.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; the file name matches the one savePlaylist and
        // expandPlaylist use.
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.LOAD", null, this, Audio19719_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19719_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts the track at index in this playlist. Nothing starts when there is no adapter, no item
     * at index or no bound service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set before the playlist is handed over, so the service starts from
            // that track.
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar, which sets the title only when
            // that view is null, put in the new now-playing text.
            this.titleView = null;
            // When bound, the controls refresh now; otherwise the play intent doubles as the bind
            // intent and onServiceConnected refreshes them.
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.serviceStartRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps in the current playlist, then scrolls to
     * the row savePosition stored. A pending refresh starts track 0 when the service is stopped,
     * or paused on a different list; the flag is cleared either way once list and service exist.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio19719));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.hasSameTracks(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Records the request, then asks for storage permission: through the rationale dialog when
     * Android says one should be shown, otherwise directly, with the answer in
     * onRequestPermissionsResult under the same code. If the permission is already held it sets
     * the sound at once, mapping code 3 to type 4, and clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to request the permission; every other
                        // outcome clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio19719.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows the rationale first. Its positive button opens the system screen for this app's
     * write-settings grant with request code 50, and onActivityResult then continues to the
     * storage step. Negative, any other button and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app206338"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The manager saves its current list, so this list is stored there before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.action.SAVE", null, this, Audio19719_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19719_playlist.json");
        Audio19719_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when none is, plus the player state
     * and current track; commit writes synchronously rather than in the background.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService when external storage is mounted, the index is valid,
     * the track is not a live stream and, for a ringtone (type 1), the device has telephony. Each
     * failing case shows its own toast instead.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and kept; onStop does not clear this one, unlike the title
        // and seek bar.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then persists it under
     * the key loadRepeatMode reads. A null or empty toast text, as the options menu passes, shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on shuffles the local list and sets the mode on the service's list as well;
     * that list is shuffled too only when it is a separate instance, so a shared list is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdentical(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view is missing, so the saved title survives
        // until a view exists.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; a back press
     * or outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showRefreshAction() {
        // With the menu item present, the progress view shows now.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
            return;
        }
        // The menu is not created yet; show the progress once it is
        this.progressWhenReady = true;
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread removes progress dialog 3, fills
     * the info fields, starts scrolling from the top and shows dialog 2, which onPrepareDialog
     * fills from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final PlaylistResult playlistResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(Audio19719.this, audioItem, playlistResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The track-info helpers TrackInfoDialogListener and ShowTrackInfoRunnable call these: drop the
    // finished lookup, start the filled-in info at its top, and have dialog 2 made anew for the new
    // fields.
    static void clearTrackInfoLookup(Audio19719 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio19719 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio19719 owner) {
        owner.removeDialog(2);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping leaves the view visible even if the last tick hid it; without a known time view the
     * blinker keeps running.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and time text, looking the bar up if onStop dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * The pause button shows only when playing is true and the service plays this list; when both
     * views exist, exactly one of the two is visible after the call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the plain icon in the active tint, so only the icon tells ONE_TRACK
     * from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the bar up again on every call. It is enabled only while the service plays this list;
     * then, once the service is prepared, the maximum becomes the duration, position and total
     * time are shown with 0:00 for -1, and progressUpdater is scheduled while playing. In every
     * other case the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        int position;
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A user drag always updates the time text, but seeks only if the service
                        // still plays this list at the moment of the drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current icon; the other modes set the plain
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the argument "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, the storage step follows; otherwise the
     * pending request is dropped. Other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item ids are row positions and group ids are actions, as onCreateTrackContextMenu sets them;
     * an item id of -1 or an unknown group goes to the superclass. Sound groups 1 to 3 need the
     * write-settings grant first, then storage; 4 shares; 6 opens the info lookup; 11 to 13
     * download or cancel; 14 and 15 play; 16 and 17 pause or stop the current track; 18 resets the
     * position; 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        Intent intent;
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // For example, a ringtone request for row 5 on API 23 without the grant
                        // goes requestWriteSettingsPermission(1, 5), the settings screen,
                        // onActivityResult with code 50, requestStoragePermission(1, 5), then
                        // setAsRingtone(5, 1).
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // An empty share text falls back to listening_to with the app title.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceUtils.getTitle(this, this.appTitleRes)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts loadTrackInfo for
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Group 11 asks for autoplay, passed as the third argument here or as
                            // the AUTOPLAY extra when the cache service is not bound;
                            // AudioCacheServiceReceiver plays a track whose uri comes back as the
                            // autoplay uri.
                            this.audioCacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current track of the list the service plays, so
                // the entry for any other row does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // On the current track of the played list, the service seeks to 0 and the
                    // cache progress is zeroed; on another track only the cache progress is
                    // zeroed, which needs the cache service. The rows redraw after either change.
                    if (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            // Without a bound cache service the delete goes out as an intent to
                            // the cache service.
                            intent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
     * the track-info and menu state, then gets the playlist. If the manager is idle, an expandable
     * list is loaded from its saved file and any other list is built from resource arrays at once;
     * if the manager is busy, the list arrives later by broadcast. Volume keys, ad, rotation and
     * theme tints come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio19719_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the list view's own size, so RecyclerView
        // need not lay the view itself out again on them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleRes == -1) {
            this.appTitleRes = ResourceUtils.getTitleResId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the dialog was showing or a lookup was running. The keys
        // must match those written in onSaveInstanceState, including "LastBad7Html".
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            } else {
                restoringTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is put back before any service broadcast can arrive.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // pendingPlaylistRefresh starts false on each creation.
        this.pendingPlaylistRefresh = false;
        // While the manager is loading or expanding, no new request is sent; the list arrives
        // through PlaylistManagerReceiver.
        if (!Audio19719_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio19719_track_types, R.array.Audio19719_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A max age of 0 is passed while track info is being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // For example, a normal start passes one day, and a recreation with the info
                // dialog open passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistPath = "Audio19719/playlist_206338_27966_19719";
                Playlist.Builder withTracks = builder.addTracks(this, R.array.Audio19719_track_files, R.array.Audio19719_track_titles, R.array.Audio19719_track_descriptions, R.array.Audio19719_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable and refresh flags are computed here; after
                // recreation they come from the bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio19719_track_types, R.array.Audio19719_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already running gets its progress shown, or deferred until the menu
            // exists.
            if (Audio19719_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation at creation is recorded in lastRotation.
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady applies the tints again with its colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 holds the info view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it; OK or cancel ends showingTrackInfo.
     * Dialog 3 is the indeterminate progress of a lookup; cancelling it stops the task, clears the
     * lookup and removes the dialog so the next show builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share stays as an always-visible action when enabled and is removed otherwise. The refresh
     * item is kept only when refreshNeeded, and stored so showRefreshAction can expand it;
     * progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink ticks on the main looper until it is stopped, so it ends with the screen.
        this.blinker.stop();
        // A lookup still running is cancelled and its item dropped, so nothing later fills the
        // dialog of a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh stores the scroll position and rebuilds the list. Share uses the service's
     * now-playing text and shareable uri when it is prepared, else the current playlist item, else
     * listening_to with the app title. Repeat items need a playlist. The shuffle items leave
     * handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ResourceUtils.getTitle(this, this.appTitleRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 on each show. The title falls back to track_has_no_title; artist, album,
     * year, stream and description each show heading, line and text only when their field is
     * non-empty. Dialog 3 starts the lookup for pendingTrackInfoItem each time it shows, also
     * after recreation; a null item makes loadTrackInfo post the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View heading;
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The scroll position is restored after layout by posting to the scroll
                        // view, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            loadTrackInfo(this, this.pendingTrackInfoItem);
        }
    }

    /**
     * Checks the submenu entries that match the saved modes, so the menu reflects changes made
     * with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (loadRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types. The pending values are cleared for every code, including
     * ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists refresh here: the ad is refreshed, an expanded list is expanded again
     * and a saved list is reloaded with a one-day maximum age. Other manager states change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19719_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The item under lookup is stored only when set, so onCreate
     * reads null otherwise. The info scroll position is taken from the dialog's scroll view while
     * it shows; otherwise the key is absent and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The playback bind happens once per start; onStop resets both flags.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app206338.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs, so the screen's cache index reaches it.
        // It is started first, so that a download goes on after the screen stops.
        if (!this.cacheServiceBound) {
            startService(new Intent("com.mivorio.dev27966.app206338.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
            this.cacheServiceBound = true;
        }
        IntentFilter intentFilter;
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so one start registers each receiver at most once.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev27966.app206338.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev27966.app206338.Audio19719.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, AudioCacheService.getBroadcastFilter());
        }
        // The bar and buttons are refreshed for a service that was already connected.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, stops the cache pass,
     * unbinds both services, unregisters the four receivers, forgets the title and seek bar views
     * and ends the refresh progress. Each step resets its field so the next onStart can repeat it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio19719_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        // A bind that has not connected yet is undone too. Unbinding resets both flags so the
        // next onStart binds again.
        if (this.serviceStartRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The title and bar views are looked up again after the screen starts anew.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 leaves the controls' background as it is; the icon color goes to
     * applyThemeColors, where -1 again means theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout supplies the ids onCreate finds, including the controls stub and the
     * list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
