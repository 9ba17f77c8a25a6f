/*
 * Runs one screen that lists a fixed set of audio tracks and plays them through a bound playback
 * service, with a cache service for downloads and a playlist manager service that loads, expands
 * and saves the list. onCreate either builds the playlist straight from resource arrays or asks
 * the manager to load or expand it, and PlaylistManagerReceiver takes the result. onStart binds
 * the playback and cache services and registers four receivers, and onStop undoes each of these
 * steps. Playback news reaches AudioServiceReceiver, which updates the seek bar, the play and
 * pause buttons and the title. The per-track context menu leads to ringtone setting through a
 * chain of permission checks, sharing, track-info dialogs filled by background lookups, and cache
 * actions. Shuffle and repeat modes are persisted in shared preferences, and "same playlist"
 * always means the two lists have the same tracks (hasSameTracks).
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

/**
 * Listens to its own player buttons, to track taps and to the per-track context menus that
 * TrackListAdapter raises, which is why setupAdapter passes this activity to the adapter three
 * times.
 */
public class Audio19718 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
            TrackListAdapter.TrackContextMenuListener {


    /* Private constants */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * These alias RingtoneManager's own type values, so the number sent to SetRingtoneService as
     * RINGTONE_TYPE is the platform's value. getRingtoneTypeName accepts only these three and
     * throws IllegalArgumentException for anything else.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * The menu constants are used as group ids, not item ids: onCreateTrackContextMenu puts the
     * track index in the item id, and onContextItemSelected switches on getGroupId and reads the
     * index back from getItemId.
     */
    private static final int RINGTONE_MENU_ITEM_ID = 1;
    private static final int NOTIFICATION_MENU_ITEM_ID = 2;
    private static final int ALARM_MENU_ITEM_ID = 3;
    private static final int SHARE_MENU_ITEM_ID = 4;
    private static final int TRACK_INFO_MENU_ITEM_ID = 6;
    private static final int DOWNLOAD_MENU_ITEM_ID = 11;
    private static final int DOWNLOAD_NO_PLAY_MENU_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 13;
    private static final int PLAY_TRACK_CONTEXT_MENU_ITEM_ID = 14;
    private static final int NOW_PLAYING_CONTEXT_MENU_ITEM_ID = 15;
    private static final int PAUSE_TRACK_CONTEXT_MENU_ITEM_ID = 16;
    private static final int STOP_TRACK_CONTEXT_MENU_ITEM_ID = 17;
    private static final int RESET_TRACK_CONTEXT_MENU_ITEM_ID = 18;
    private static final int DELETE_TRACK_CONTEXT_MENU_ITEM_ID = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog. Both onCreateDialog and onPrepareDialog
     * switch on them. They are package-private rather than private.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int WAIT_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The request code for the system write-settings screen. onActivityResult matches it, and it
     * is kept apart from the storage-permission codes 1, 2 and 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;


/* Private static data */

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper. It is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();


/* Private data */

    private PlayerType playerType = PlayerType.STREAM;    // Audio player type
    /**
     * Created lazily by showToast and reused, so each message only calls setText and show on the
     * same Toast object.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColor, which runs at the end of onCreate and again
     * from onToolbarSwatchReady. secondaryColor copies primaryColor unless the toolbar theme
     * supplies an inactive color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between playerConnection's connect callback and a disconnect or
     * onStop. serviceStarting becomes true as soon as a bind is requested and stays true until
     * onStop, which keeps ensurePlayerService from binding twice in one start cycle.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Registered in ensurePlayerService and unregistered and nulled in onStop. Null means "not
     * registered", and the same holds for the other three receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries in both
     * onCreateTrackContextMenu and onContextItemSelected. All start true, and this class never
     * assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * In onCreateOptionsMenu this decides whether the share action is pinned to the toolbar with
     * its icon or removed from the menu.
     */
    private boolean shareIconEnabled = true;
    /**
     * The last real toolbar color from onToolbarSwatchReady; a value of -1 there leaves it
     * unchanged.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * When true, whichever of playerConnection or setupAdapter first finds both a playlist and a
     * connected service plays track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when the activity hands over a non-configuration instance during recreation, and
     * set false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Says whether the track arrays need expanding by the playlist manager. It chooses between the
     * load, expand and save paths in onCreate, onRestart and onStop, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then, and showRefreshAction and hideRefreshAction
     * clear the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The track-info fields are what onPrepareDialog writes into the info dialog. A null or empty
     * value hides that row, and onSaveInstanceState stores all of them so a showing dialog comes
     * back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info dialog's vertical scroll offset. onSaveInstanceState reads it from the live view,
     * and onPrepareDialog applies it once layout has run.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be on screen. The dialog's OK button and its cancel
     * clear it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. Non-null means a lookup is pending, and it is saved
     * as a parcelable so that onCreate (with max age 0) and onPrepareDialog can start the lookup
     * again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task. It is stored before execute so that cancelling the wait dialog, or
     * onDestroy, can cancel it. Every finishing callback sets it back to null.
     */
    PlaylistCallback trackInfoTask;
    /**
     * Holds the stream URI or page HTML that last failed, which isHtmlChanged compares against.
     * Being volatile, a write made on any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Resolved once in onCreate. It supplies the app title for the fallback "listening to" share
     * text.
     */
    int appNameId = -1;

    /**
     * The refresh item from the options menu, whose expanded action view serves as the refresh
     * spinner. It is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Mirrors the last text passed to setTrackTitleText. It is restored into the title on
     * recreation and compared with the no_track string to decide when the title is cleared.
     */
    private String statusText;

    /**
     * A value of -1 in both means nothing is pending. Together they carry one ringtone request
     * (code 1, 2 or 3 plus a track index) across the write-settings screen and the
     * storage-permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The visibility the next blink tick applies. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the thread that creates it. Lookup callbacks post dialog and
     * toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int screenRotation = -1;

    /**
     * The newest cache sync. updateCacheStatus replaces it after cancelling the old one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Registered with the cache service's own intent filter in ensurePlayerService.
     */
    private AudioCacheServiceReceiver cacheReceiver;


/* Protected data */

    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. savePreferences reads the first fully visible row from it, and
     * setupAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Taken from the binder in cacheConnection and set to null in onStop. The menu, download,
     * delete and sync code all fall back to intents or to no-ops while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set true in onStart as soon as the bind is requested, before any connection arrives, so
     * onStop unbinds even a bind that never connected and a second onStart does not bind twice.
     */
    private boolean cacheBound;
    /**
     * The list this screen shows. It can be replaced by the service's own playlist object when the
     * service connects, or by the manager's playlist when a load or expand finishes. It is
     * compared with the service's playlist by hasSameTracks, never by identity.
     */
    private Playlist playlist;
    /**
     * Found lazily from the layout by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * View references found lazily. onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioCacheStore cacheStore;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Most calls check it first,
     * because commands to the player go out as startService intents built from its action names.
     */
    private AudioService audioService;


    /**
     * The cache service's connection. It adopts the service from the binder, points the service at
     * this screen's cache index, and starts a sync so the rows show cached, downloading and queued
     * states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects AudioCacheService to hand out a ServiceBinder, and the service
            // comes from its serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the service to use this screen's cache index file. The updateCacheStatus that
            // follows starts a CacheSyncTask now that cacheService is set; the task does nothing
            // while cacheService is null.
            cacheService.requestCache("Audio19718_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The flag is cleared when the connection is lost. onStop still clears cacheService
            // when it unbinds.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Toggles the visibility of the current position text.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Since blinkVisible starts false, the
        // first tick hides the time, the second shows it, and so on. A tick does nothing until
        // currentTimeView has been looked up by setCurrentTimeText.
        public void run() {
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
     * Updates the SeekBar and playback position TextView.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while the service is playing. It reads the position, moves the seek
        // bar and time text, and reposts itself on the seek bar only while isPlaying is true, so a
        // pause or stop ends the chain. It does nothing while the service or the seek bar is null.
        @Override
        public void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);    // 1 second delay
                    }
                }
            }
        }
    };


/**
 * ServiceConnection for playing audio.
 */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once connected, updateSeekBar and the pause check run with audioService set. Then the
        // activity's and the service's playlists are brought together, a pending autoplay is
        // carried out, and the shuffle and repeat indicators are redrawn from the persisted modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // cast the IBinder and get the service it refers to
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;    // set flag to indicate we're bound
            updateSeekBar();
            // A paused player shows a steady time, so the blink is stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Make sure we get playlist info from the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist wins only when it has the same tracks: the activity
                // then uses that very object, so the current index and player state the service
                // keeps show in the list. A service holding a different non-empty playlist keeps
                // it, and the activity keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing resumePosition and autoplay accompanies every hand-off of a
                        // playlist between the activity and the service in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, which always runs before the bind
                        // requested in onStart can connect.
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay happens here only when the playlist already exists. Otherwise
                // setupAdapter performs it once the list arrives.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Called automatically when a track is selected.
     */
    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative indexes are ignored. AudioCacheServiceReceiver also calls this method to play a
        // download that finished with autoplay on.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called automatically when a context menu is about to be displayed for a track.
     *
     * @param menu       the menu being created
     * @param trackIndex the track being selected
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index gets no header and no items. For a valid one, each add uses the action
        // constant as the group id and the track index as the item id, and onContextItemSelected
        // reads both back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(TRACK_INFO_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a generic header and the ringtone, sound and share
                // entries, but no info entry and no cache entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only the ringtone entry needs telephony hardware. Notification and alarm sounds are
            // offered on any device.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(RINGTONE_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
            // This is also called with a null item: then only the pause and stop entries can be
            // added.
            addCacheMenuItems(menu, trackIndex, trackItem);
        }
    }

/**
 * Adds the cache entries of a track, by the state of its cached copy: download (11, 12) while it
 * has none and none is queued, cancel (13) while it downloads, play, reset position and delete
 * (14, 18, 19) once it is cached. Pause and stop (16, 17) are added for the track this playlist
 * is playing.
 *
 * @param menu       the menu being created
 * @param trackIndex the track being selected
 * @param trackItem  the track's item, or null
 */
    private void addCacheMenuItems(ContextMenu menu, int trackIndex, AudioItem trackItem) {
        if (trackItem != null && trackItem.isDownloadable()) {
            // While the cache service is unbound the status is NONE, so a downloadable track
            // offers the two download entries.
            CacheItem.ItemStatus status = cacheService != null ?
                    cacheService.getStatus(trackItem.uri) : CacheItem.ItemStatus.NONE;
            // isCached is checked before the status, so a cached track shows play, reset and
            // delete even if its status also reads DOWNLOADING. A QUEUED, uncached track gets none
            // of the cache entries.
            if (cacheService != null && cacheService.isCached(trackItem.uri)) {
                menu.add(PLAY_TRACK_CONTEXT_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_play);
                menu.add(RESET_TRACK_CONTEXT_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_reset_position);
                menu.add(DELETE_TRACK_CONTEXT_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_delete_cached_copy);
            } else if (status == CacheItem.ItemStatus.DOWNLOADING) {
                menu.add(CANCEL_DOWNLOAD_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_cancel_download);
            } else if (status != CacheItem.ItemStatus.QUEUED) {
                menu.add(DOWNLOAD_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_NO_PLAY_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_download);
            }
        }
        // isPlayingCurrentPlaylist is true only with a non-null audioService, which makes the
        // isStopped and isPlaying calls safe from null. A paused current track gets stop but not
        // pause.
        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) &&
                !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(PAUSE_TRACK_CONTEXT_MENU_ITEM_ID, trackIndex, 0,
                        R.string.audio_context_menu_pause);
            }
            menu.add(STOP_TRACK_CONTEXT_MENU_ITEM_ID, trackIndex, 0,
                    R.string.audio_context_menu_stop);
        }
    }


/**
 * Binds the playback service if necessary and registers the broadcast receivers.
 */
    private void ensurePlayerService() {
        // Binding happens at most once per start cycle, because serviceStarting stays true until
        // onStop unbinds and clears it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Start the audio service if necessary
            Intent intent = new Intent("com.mivorio.dev27966.app206338.audio.action.START", null, this,
                    AudioService.class);
            // The play button in onClick sends this same PLAYER_TYPE value, 0.
            intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running. The connection result
            // arrives later in playerConnection, which sets serviceBound.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. Registering the same receiver again would deliver each broadcast twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206338.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The cache service class supplies the filter, so the actions it broadcasts are
            // defined in that class.
            registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
        }
        // If audioService is still null the seek bar is just disabled; playerConnection calls this
        // again once the service connects.
        updateSeekBar();
    }

/**
 * Gets the activity type to use for analytics tracking.
 *
 * @return the activity type to supply to analytics
 */
    @Override
    protected String getActivityTypeForAnalytics() {
        // The type string reported to the base class's analytics.
        return "Audio";
    }

/**
 * Gets the activity title to use for analytics tracking.
 *
 * @return the activity title to supply to analytics
 */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19718_activity_title);
    }


/**
 * Gets the name of the analytics event for this activity type.
 *
 * @return the event name
 */
    private static String getEventName() {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase()+"_event";
    }

/**
 * Called automatically when the activity is created.
 *
 * @param savedInstanceState the object containing saved activity data
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class's onCreate has already set the content view, so the layout's views can be
        // looked up from here on.
        setToolbarTitle(R.string.Audio19718_activity_title);

        // The stub is present only in layouts that declare music_controls. When it is absent the
        // control strip is not inflated, and the lookups below return null and are skipped.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id rather than taking one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            // After a successful inflate the stub is replaced in the hierarchy by the inflated
            // layout. The stub is hidden only if nothing was inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        ImageButton imageButton;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are not kept in fields. onClick tells every button apart
        // by its view id.
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved.
        if (appNameId == -1) {
            appNameId = ResourceUtils.getTitleResId(this);
        }
        // Set when a track-info lookup was pending at save time, so the playlist load below
        // accepts only a fresh file (max age 0).
        boolean needRestoreTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                needRestoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status text goes straight into the title view, so the title does not
                // blank during recreation.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // There are three paths. If the manager is already loading, no second request is sent and
        // only the spinner state is settled. If the list is expandable, the manager is asked to
        // load the saved file, and a PLAYLIST_NOT_LOADED answer leads on to an expansion.
        // Otherwise the playlist is built here from the resource arrays and shown at once.
        if (!Audio19718_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio19718_track_types,
                            R.array.Audio19718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // One day, or a max age of 0 while the track info dialog is showing or being
                // restored.
                if (showingTrackInfo || needRestoreTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // With the normal value of DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, the
                // saved playlist may be up to one day old. The answer arrives as a broadcast in
                // PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays. The path is the same one expandPlaylist and the asset-folder fallback
                // for track info use.
                Playlist.Builder expander =
                        new Playlist.Builder(this);
                expander.playlistPath = "Audio19718/playlist_206338_27966_19718";
                Playlist.Builder trackExpander = expander.
                        addTracks(this, R.array.Audio19718_track_files,
                                R.array.Audio19718_track_titles,
                                R.array.Audio19718_track_descriptions,
                                R.array.Audio19718_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The persisted shuffle and repeat modes are copied into the new list, so the
                // stored choice wins over the builder's defaults.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // The adapter is set up only after the playlist exists; setupAdapter also restores
                // the scroll row and may autoplay.
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio19718_track_types,
                                R.array.Audio19718_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio19718_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Stays -1 when the window manager returns no display.
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // With -1 the colors come from the toolbar theme, until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColor(-1);
    }

/**
 * Called automatically whenever the activity must be redisplayed.
 */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and SAVED reloads the saved file with a one-day max age.
        if (playlistExpandable) {
            // Inside this branch EXPANDED starts a fresh expansion, SAVED reloads with a one-day
            // max age, and any other status changes nothing.
            AdHelper.refresh();

            PlaylistStatus status = Audio19718_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

/**
 * Create all the stuff we need as soon as the activity is visible.
 */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start, so a change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        ensurePlayerService();
        // The cache service is bound while the screen runs, so the screen's cache index reaches it.
        // It is started first, so that a download goes on after the screen stops.
        if (!cacheBound) {
            startService(new Intent("com.mivorio.dev27966.app206338.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // The flag is set here, before any connection arrives; onServiceConnected sets it
            // again later.
            cacheBound = true;
        }
    }

/**
 * Called automatically when the activity resumes.
 */
    @Override
    protected void onResume() {
        // Nothing is done beyond the base class; starting and binding happen in onStart.
        super.onResume();
    }

/**
 * Destroy everything we created in {@link #onStart}.
 */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is handed to the manager for saving unless a save is already under
        // way.
        if (playlistExpandable && !Audio19718_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling the sync stops its loop at the next item check, and its result is then
        // ignored in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // cacheService is cleared together with the binding, so later menu actions fall back to
        // intents until the next connection.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbind once a bind was asked for, connected or not. Resetting serviceStarting lets the
        // next onStart bind again.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // This block mirrors ensurePlayerService: every receiver registered there is unregistered
        // here and its field nulled, so the next onStart registers it again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached view references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so a spinner requested earlier is not started
        // by a later options menu.
        hideRefreshAction();
    }
/**
 * Called automatically when the activity is paused.
 */
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause, before the screen might
        // be stopped or killed.
        savePreferences();
        retainingInstance = false;
    }

/**
 * Cancels any pending track info request when the activity is destroyed.
 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink ticks on the main looper until it is stopped, so it ends with the screen.
        blinker.stop();
        // A pending lookup is cancelled so its callbacks do not show dialogs for a finished
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Only the reference is dropped; the unbinding itself happens in onStop.
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to install the screen's layout.
        setContentView(R.layout.audio_main);
    }

/**
 * Creates any dialogs managed directly by this activity.
 *
 * @param id a code identifying the dialog to create
 * @return the created dialog
 */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once through this method, until removeDialog discards them.
        // onPrepareDialog runs before every showing and does the real work.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // A new view is inflated with every new dialog, and trackInfoView always points at
                // the newest one, which onPrepareDialog fills.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The OK button and a cancel both clear showingTrackInfo, so a
                                    // later save does not record the dialog as open.
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case WAIT_TRACK_INFO_DIALOG_ID:
                // The wait dialog only spins; the lookup it waits for is started in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog creates it anew and onPrepareDialog starts a new lookup. With
                        // no task running, a cancel changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }


/**
 * Called when a dialog is about to be displayed.  Updates the UI appropriately.
 *
 * @param id        a code identifying the dialog being shown
 * @param dialog    the dialog being shown
 */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // The views are filled only while showingTrackInfo is true. Otherwise they keep
            // whatever they held before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional field has a heading, a line and a text view. All three are shown
                // when the value is non-empty, and all three are set to GONE otherwise, so empty
                // fields take no space.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known. trackInfoScrollY is 0 for a new lookup or
                        // the saved offset after recreation.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == WAIT_TRACK_INFO_DIALOG_ID) {
            // A final local copy is kept for the callbacks, because the callbacks themselves set
            // the field to null.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                // Live streams ask the stream server for its metadata through ShoutcastInfoTask.
                // Other tracks read tags from a packaged asset or a remote file.
                if (trackItem.type.isLiveStream()) {
                    String liveUrl = trackItem.uri;
                    // A stream whose page could not be read or parsed before (lastBadHtml) skips
                    // the metadata request and shows the track without stream details.
                    if (isHtmlChanged(liveUrl)) {
                        gettingTrackItem = trackItem;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(
                                new PlaylistCallback.Listener() {
                                    public void infoTaskStatus(PlaylistCallback infoTask,
                                                               PlaylistCallback.Status taskStatus,
                                                               String statusMessage) {
                                        // Any status other than RUNNING ends the request. The
                                        // dialog is removed through handler, which was created
                                        // with the activity on the main thread.
                                        if (taskStatus != PlaylistCallback.Status.RUNNING) {
                                            trackInfoTask = null;
                                            gettingTrackItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // A result goes to showTrackInfo, which removes the wait
                                    // dialog and shows the info dialog with the stream figures.
                                    public void onResult(PlaylistResult data) {
                                        showTrackInfo(trackItem, data);
                                    }

                                    // Nothing reports an unsupported metadata format; a stream
                                    // that still has no figures when asked once more comes to
                                    // infoTaskIcyNotSupported and gets the info dialog, with
                                    // empty metadata.
                                    public void infoTaskIncompatible(byte[] metaint,
                                                                     String protocol) {
                                        showTrackInfo(trackItem, PlaylistResult.empty());
                                    }

                                    public void infoTaskIcyNotSupported(PlaylistCallback infoTask,
                                                                        String statusMessage) {
                                        showTrackInfo(trackItem, PlaylistResult.empty());
                                    }

                                    // A page is retried once with the HTML the task returned,
                                    // using a new ShoutcastInfoTask with this same listener. When
                                    // that HTML equals lastBadHtml, the wait dialog is closed
                                    // instead and the info dialog shows without stream details.
                                    public void infoTaskBadHtml(PlaylistCallback infoTask, String html) {
                                        boolean handled = false;
                                        if (isHtmlChanged(html)) {
                                            // Try again with the HTML
                                            handled = true;
                                            gettingTrackItem = trackItem;
                                            ShoutcastInfoTask task = new ShoutcastInfoTask(this);
                                            trackInfoTask = task;
                                            task.execute(trackItem.uri, html);
                                        }
                                        if (!handled) {
                                            trackInfoTask = null;
                                            gettingTrackItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                                    }
                                                });
                                            }
                                            // showTrackInfo also posts its own removal of the wait
                                            // dialog, so both removals run on the main thread.
                                            showTrackInfo(trackItem, PlaylistResult.empty());
                                        }
                                    }

                                    // A cancel only clears the lookup state. The wait dialog's
                                    // cancel listener has already removed the dialog.
                                    public void infoTaskCanceled(PlaylistCallback infoTask) {
                                        trackInfoTask = null;
                                        gettingTrackItem = null;
                                    }

                                    public void onError(String uri, int errorCode) {
                                        trackInfoTask = null;
                                        gettingTrackItem = null;
                                        // A stream whose page could not be read or parsed is not
                                        // fetched again.
                                        lastBadHtml = uri;
                                    }
                                });
                        // The field is set before execute so that cancelling the wait dialog can
                        // reach this task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(liveUrl);
                    } else {
                        // A stream whose URI equals lastBadHtml, or is null, skips the request and
                        // shows the dialog right away with only the title and description.
                        showTrackInfo(trackItem, PlaylistResult.empty());
                    }
                } else {
                    // Get the track info
                    gettingTrackItem = trackItem;
                    // For files, the album, artist and year come from the lookup result, while the
                    // title and description come from the playlist item. Each finishing path
                    // clears the lookup state before posting its dialog change.
                    final PlaylistCallback.Listener listener =
                            new PlaylistCallback.Listener() {
                                public void infoTaskStatus(PlaylistCallback infoTask,
                                                           PlaylistCallback.Status taskStatus,
                                                           String statusMessage) {
                                    // Any finishing status other than RUNNING removes the wait
                                    // dialog and reports the info as unavailable in a toast.
                                    if (taskStatus != PlaylistCallback.Status.RUNNING) {
                                        trackInfoTask = null;
                                        gettingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                                    Toast.makeText(Audio19718.this,
                                                            R.string.track_info_unavailable,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }

                                public void onResult(PlaylistResult data) {
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = data.album;
                                    trackInfoArtist = data.artist;
                                    trackInfoYear = data.year;
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    // An empty stream block hides the stream row, since these are
                                    // not live streams.
                                    trackInfoShoutcast = "";
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    // showingTrackInfo is set before the post, so that
                                    // onPrepareDialog fills the views when showDialog runs.
                                    showingTrackInfo = true;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                                showDialog(TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }

                                public void infoTaskIncompatible(byte[] metaint,
                                                                 String protocol) {
                                    // An unreadable format still shows the dialog, with only the
                                    // item's title and description.
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShoutcast = "";
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    showingTrackInfo = true;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                                showDialog(TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }

                                // These two stream-only callbacks do nothing for file tracks.
                                public void infoTaskIcyNotSupported(PlaylistCallback infoTask,
                                                                    String statusMessage) {
                                }

                                public void infoTaskBadHtml(PlaylistCallback infoTask, String html) {
                                    // Not applicable to non-live tracks
                                }

                                public void infoTaskCanceled(PlaylistCallback infoTask) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                }

                                public void onError(String uri, int errorCode) {
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                }
                            };
                    // Items packaged as assets are opened locally; any other item is fetched by
                    // URI.
                    if (trackItem.isAsset()) {
                        // Get info from asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackItem.uri;
                            // Assets in a playlist folder are opened as folder/url: for example,
                            // folder "audio" and url "a.mp3" give "audio/a.mp3". With a null or
                            // empty folder, the url alone is the asset path.
                            // Before the playlist has loaded, as when the dialog is restored, the
                            // folder is the one the playlist is built with.
                            String folder = playlist != null ? playlist.folder : "Audio19718/playlist_206338_27966_19718";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + '/' + assetPath;
                            }
                            // openFd throws IOException when the path cannot be opened as an asset
                            // file descriptor, for example when it does not exist.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // On failure the lookup state is cleared, the wait dialog closes, and
                            // a toast says the info is unavailable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio19718.this,
                                                R.string.track_info_unavailable,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Get info from URL
                        RemotePlaylistCallback remoteTask = new RemotePlaylistCallback(listener);
                        // The field is set before execute for the same reason as above: a cancel
                        // of the wait dialog can then stop this task.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                }
            } else {
                // No track to get info for
                if (handler != null) {
                    // This is reached when the wait dialog is prepared with no track, for example
                    // after a recreation that saved no pending item, and it reports the info as
                    // expired.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(
                                    Audio19718.this,
                                    R.string.track_info_expired,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
/**
 * Called when the toolbar colors are known.  Applies the toolbar color to the music
 * controls and the text color to the player widgets.
 *
 * @param toolbarColor  the toolbar color, or -1 if none
 * @param textColor     the color of text on the toolbar, or -1 if none
 */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar color was found, and the controls keep their current background.
        // music_controls is the inflated layout's own root id, since the stub was told to keep it.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls =(LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text color is passed through as is; applyToolbarColor falls back to the theme when
        // it is -1.
        applyToolbarColor(textColor);
    }

/**
 * Called automatically whenever the activity state must be saved.
 *
 * @param outState the object to receive saved data
 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a lookup runs; onCreate uses its presence to
        // restart the lookup.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise
        // nothing is stored, and onCreate's default restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These three let the recreated screen rebuild the menu and spinner state before the
        // manager answers again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

/**
 * Initialize the Action Bar.
 *
 * @param menu the option menu being created
 * @return the result of the base class menu creation
 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share icon enabled the share action always sits in the toolbar; otherwise the
        // item is removed from the menu.
        if (shareIconEnabled) {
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
        // The refresh item is kept only for expandable lists, and its reference is stored so that
        // showRefreshAction can expand it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

/**
 * The user has selected an item from the options menu.  Look for menu items
 * that we recognize and handle them.
 *
 * @param item  the item chosen by the user
 * @return true if the item is handled
 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean clickProcessed = false;

        switch (item.getItemId()) {

            case R.id.share:
            {
                String shareText = "";
                // While the service has a prepared track, the text is "listening to" plus the
                // now-playing title (unless it is the no_track text), followed by a space and the
                // item's URI when the URI may be shared. Without a prepared track the playlist's
                // current item is used, and with neither the app title fills in.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means the playlist has no current track, and nothing
                    // is built from it.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingTitle(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to, ResourceUtils.getTitle(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                clickProcessed = true;
                break;
            }

            case R.id.stop:
                // The stop command goes to the service as a startService intent carrying the
                // service's own stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                clickProcessed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    clickProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    clickProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    clickProcessed = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first; expandPlaylist then rebuilds the list in the
                // manager and shows the spinner.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                clickProcessed = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                clickProcessed = true;
                break;

            default:
                break;
        }

        if (!clickProcessed) {
            // Not one of ours.  Perform default menu processing
            clickProcessed = super.onOptionsItemSelected(item);
        }

        return clickProcessed;
    }

/**
 * Called whenever the user uses the Back button.
 */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

/**
 * Specifies whether this is a detail activity.
 *
 * @return always false
 */
    @Override
    protected boolean isDetailActivity() {
        // This screen is a top-level list, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

/**
 * Called automatically before the options menu is shown.  Updates Shuffle and Repeat menu settings.
 *
 * @param menu  the menu being updated
 * @return the result of the base class menu preparation
 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item that matches each persisted mode is checked before the menu opens, so the
        // submenus always show the stored choice.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default in case no case matches.
                int subItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItem = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(subItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

/**
 * Called when an item is selected in the context menu.
 *
 * @param item  the menu item chosen by the user
 * @return true if the event was handled; otherwise, the default event handler is used
 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the track index that onCreateTrackContextMenu put there; the group
        // id names the action.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_ITEM_ID:
                    if (ringtoneEnabled) {
                        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and
                        // the track index travels with them. Write-settings access is checked
                        // first, then storage access.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case NOTIFICATION_MENU_ITEM_ID:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case ALARM_MENU_ITEM_ID:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    handled = true;
                    break;

                case SHARE_MENU_ITEM_ID:
                {
                    // Sharing uses buildNowPlayingTitle, which returns an empty string for an item
                    // with neither title nor URI; the app title then fills in.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                String listeningTo = buildNowPlayingTitle(trackItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ResourceUtils.getTitle(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                case TRACK_INFO_MENU_ITEM_ID:
                {
                    if (playlist != null) {
                        // The item is stored and the wait dialog shown; onPrepareDialog then
                        // starts the lookup that matches the track type.
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackItem = trackItem;
                            showDialog(WAIT_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                }

                case DOWNLOAD_MENU_ITEM_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        // Live streams are never downloaded, even when the item reports that it is
                        // downloadable.
                        if (trackItem != null && trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, and false for the download-only entry below.
                                cacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                // While the cache service is unbound, the same request goes out as
                                // a DOWNLOAD intent. The application context keeps the request
                                // independent of this screen.
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case DOWNLOAD_NO_PLAY_MENU_ITEM_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isDownloadable() &&
                                !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CANCEL_DOWNLOAD_MENU_ITEM_ID:
                    // A download can be cancelled only through the bound service; there is no
                    // intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case PLAY_TRACK_CONTEXT_MENU_ITEM_ID:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case NOW_PLAYING_CONTEXT_MENU_ITEM_ID:
                    // "Now playing" does the same as "play": it makes the index current and starts
                    // playback.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case PAUSE_TRACK_CONTEXT_MENU_ITEM_ID:
                    // Pause and stop are sent only when the service holds a matching playlist and
                    // the index is its current track. The intent acts on the service, not on that index.
                    if (audioService != null && playlist != null &&
                            playlist.hasSameTracks(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            // The service is told not to resume or autoplay before the command is
                            // sent, as at every other playlist hand-off.
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case STOP_TRACK_CONTEXT_MENU_ITEM_ID:
                    if (audioService != null && playlist != null &&
                            playlist.hasSameTracks(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                case RESET_TRACK_CONTEXT_MENU_ITEM_ID:
                {
                    if (audioService != null && playlist != null) {
                        boolean changes = false;
                        // For the track the service is on, playback seeks to 0 and the cached
                        // progress is cleared. For any other track only the cached progress is
                        // cleared, which needs the cache service. In either case the rows are
                        // redrawn.
                        if (playlist.hasSameTracks(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            changes = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            changes = true;
                        }
                        if (changes) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case DELETE_TRACK_CONTEXT_MENU_ITEM_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                // While the cache service is unbound, the delete goes out as a
                                // DELETE intent instead.
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev27966.app206338.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                        trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            // Not one of ours; use the default handling
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

/**
 * Called after an activity returns a result.
 *
 * @param requestCode   the activity request code
 * @param resultCode    the result code
 * @param data          the intent sent by the activity
 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, a granted permission resumes the pending
        // request at the storage step. For example, a ringtone request for track 4 (code 1, index
        // 4) continues as requestStoragePermission(1, 4). A refusal drops the request.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class always sees the result too, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

/**
 * Specifies whether this activity handles custom window colors itself.
 *
 * @return true if the activity implements the customWindowColor theme attribute
 */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // This screen leaves custom window colors to the base class.
        return false;
    }

/**
 * Specifies whether the parent activity is reachable via the navigation drawer.
 *
 * @return true if the parent activity is reachable via the navigation drawer; otherwise, false
 */
    @Override
    protected boolean isParentReachable() {
        // Reachability is looked up through the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

/**
 * Specifies the names (including package) of the parent activities.
 *
 * @return an array of parent class names
 */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

/**
 * Receives broadcasts from the audio service.
 *
 * Communication from the service to the activity happens via intents. The activity can send
 * commands to the service by calling startService on the service.
 */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives messages from the audio service: state changes, position changes,
         * now playing text changes, track changes and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every message is ignored unless the service is playing a list with this screen's
            // tracks.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                // The player state has changed
                if ("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // Enum.valueOf throws for a null or unknown name.
                    String state = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // While preparing, the title shows the service's now-playing text, the
                            // pause button shows, the time blinks from 0:00 and the bar goes back
                            // to the start.
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Stream is now playing
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        case Stopped:
                            // Stream stopped
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Once stopped, the title is cleared unless it already shows the
                            // no_track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows and resyncs the cache, which records the
                    // PLAYING, STREAMING or PAUSED status of the current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStatus();
                }

                // The playback position has changed
                else if ("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev27966.app206338.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                // The now playing text has changed
                else if ("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev27966.app206338.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A stopped player blanks the title
                    // unless statusText is null or already the no_track text. For example, with
                    // statusText "Song A" and a Stopped state the title becomes "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                }

                // The current track has changed
                else if ("com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED".equals(action)) {
                }

                // The player reported an error
                else if ("com.mivorio.dev27966.app206338.broadcast.ERROR".equals(action)) {
                    String msg =
                            intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        // Player errors replace the track title.
                        setTrackTitleText(msg);
                    }
                }
            }
        }
    }

/**
 * Receives broadcasts from the audio cache service. A finished download that was asked to play
 * plays its track, as a tap on its row does; any other news brings the rows and the context menu
 * up to date.
 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAutoplayUri names the download that finished with autoplay on. indexOf gives -1
            // when there is no such URI or it is not in this playlist, and then only the cache
            // display is refreshed.
            int trackIndex = playlist != null ? playlist.indexOf(AudioCacheService.getAutoplayUri(intent)) : -1;
            if (trackIndex != -1) {
                onTrackClicked(trackIndex);
            } else {
                updateCacheStatus();
            }
        }
    }


    /**
     * Receives the two SetRingtoneService results registered in ensurePlayerService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives messages from the ringtone service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The ringtone was set
            if ("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            // The ringtone service reported an error
            else if ("com.mivorio.dev27966.app206338.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Takes the playlist manager's results. A load or expand installs the new list and syncs it
     * with the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives messages from the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service has loaded the playlist
            if ("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced because it compares the service playlist
                // with the old playlist. A service with no playlist at all counts as the same.
                boolean serviceListIsSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameTracks(playlist));
                // The persisted modes are read before the list is replaced and applied to it, so
                // the user's stored choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist. When that
                // is null, nothing changes.
                Playlist loadedPlaylist = Audio19718_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If this is a different playlist, update the audio service
                    syncServicePlaylist(playlist);
                    // setupAdapter shows the new list and scrolls back to the saved row;
                    // updateCacheStatus then resyncs the cache states for the new rows.
                    setupAdapter();
                    updateCacheStatus();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, with the modes just
                    // applied.
                    savePlaylist();
                    if (serviceListIsSame) {
                        // audioService cannot be null here, because serviceListIsSame is true only
                        // when it exists.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // updateSeekBar runs after the service has the new list, so the bar is enabled
                    // only if the service now plays this screen's tracks.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            }

            // The service could not load the playlist, so it needs to be expanded
            else if ("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load a usable saved list, so it is built afresh from the
                // resource arrays.
                expandPlaylist();
            }

            // The service has expanded and loaded the playlist
            else if ("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as the load branch, except for the save, which the
                // expand request already asked the manager for with SAVE_AFTER_EXPANDING.
                boolean serviceListIsSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio19718_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If this is a different playlist, update the audio service
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateCacheStatus();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceListIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here once expansion has answered.
                hideRefreshAction();
            }

            // The service has saved the playlist
            else if ("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // The playlist manager reported an error
            else if ("com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra(
                                "com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
 * Shows the track info dialog for the given track and its stream metadata.
 *
 * @param trackItem             the track item associated with the info
 * @param trackDetailed         the detailed track metadata
 */
    void showTrackInfo(final AudioItem trackItem, final PlaylistResult trackDetailed) {
        // The lookup state is cleared at once, because this is called from lookup callbacks. The
        // dialog work is posted to the main thread through handler.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(WAIT_TRACK_INFO_DIALOG_ID);
                    // A null result, or the object that PlaylistResult.empty() returns (compared
                    // by reference), gives only the item title and no stream block.
                    if (trackDetailed == null || trackDetailed == PlaylistResult.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is placed after two line separators. For example, item
                        // "Station" and song "Tune" give "Station", a blank line, then "Tune".
                        if (trackDetailed.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title +
                                    lineSeparator +
                                    lineSeparator +
                                    trackDetailed.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The stream block has five lines: online when status is non-zero and
                        // offline when it is 0, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (trackDetailed.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackDetailed.currentListeners,
                                        trackDetailed.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackDetailed.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackDetailed.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackDetailed.bitrate);
                    }
                    // Streams have no album, artist or year, so those rows are hidden. The
                    // description and a zero scroll come from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isHtmlChanged(trackItem.uri);
                }
            });
        }
    }

/**
 * The track-info helpers Audio19718_TrackInfoDialogListener and TrackInfoRunnable call these
 * three: drop the finished lookup, start the filled-in info at its top, and have the info dialog
 * made anew for the new fields.
 */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void removeTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

/**
 * Gets the current shuffle mode from persistent preferences, falling back to the playlist
 * or the service.
 *
 * @return the stored shuffle mode or SEQUENTIAL if the mode is never stored
 */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the same preferences file that setShuffleMode writes. getString returns the
        // SEQUENTIAL name when nothing is stored, so mode is non-null whenever the preferences
        // exist, and the fallbacks below run only without them. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

/**
 * Sets the shuffle mode for a new or existing playlist and displays a toast confirming the
 * action to the user if appropriate.
 *
 * @param mode      the new playlist mode
 * @param message   if non-null and non-empty, the message to display in a toast to acknowledge
 *                  the user's action; pass null or an empty string to disable the toast
 */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders the list. Switching back to SEQUENTIAL changes just the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled separately only when it is not a list with
                    // the same tracks as this one. When both hold the same object, it is shuffled
                    // once, not twice.
                    if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

/**
 * Update the Shuffle indicator based on the specified mode.
 *
 * @param mode  one of {@link com.mivorio.dev27966.app206338.Playlist.ShuffleMode#SEQUENTIAL}
 *              or {@link com.mivorio.dev27966.app206338.Playlist.ShuffleMode#SHUFFLE}:
 * SEQUENTIAL - indicates the playlist will play in order
 * SHUFFLE - indicates the playlist will play in random order
 */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {

                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches it to the primary color.
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

/**
 * Gets the player's current repeat mode from persistent preferences, falling back to the
 * playlist or the service.
 *
 * @return the repeat mode stored in persistent settings, or OFF
 * if it has never been set
 */
    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode, with OFF as the default name. The fallbacks run only when
        // getSharedPreferences returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

/**
 * Sets the repeat mode for a new or existing playlist and displays a toast confirming the
 * action to the user if appropriate.
 *
 * @param repeatMode    the new repeat mode; legal values are OFF, ONE_TRACK and ALL_TRACKS
 * @param message       if non-null and non-empty, the message to display in a toast to acknowledge
 *                      the user's action; pass null or an empty string to disable the toast
 */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told through its setter, while the local playlist's field is set
            // directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

/**
 * Update the Repeat indicator based on the current repeat mode.
 *
 * @param repeatMode    the current repeat mode; legal values are OFF, ONE_TRACK and ALL_TRACKS
 */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {

                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon
                // and differ only in color.
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;


                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

/**
 * Saves the list position and playlist information in case we need it later.
 */
    private void savePreferences() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and setupAdapter scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list, so 0 is stored
            // instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences is this activity's own private file, separate from the shared file
            // that holds the shuffle and repeat modes.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor =
                        sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Alongside the row, the player state name and the current index are
                        // stored, with -1 when there is no current track.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

/**
 * Saves the playlist we've loaded so other activities can see it.
 */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.SAVE", null, this,
                Audio19718_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME",
                "Audio19718_playlist.json");
        // The playlist reaches the manager through its static current playlist, which is set
        // before the SAVE intent starts. The file name is the one that load and expand use.
        Audio19718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

/**
 * Gets the name of the specified ringtone type.
 *
 * @param type one of the RINGTONE_TYPE constants
 * @return the name for the specified type
 */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {

            case RINGTONE_TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneTypeName;
    }

/**
 * Checks whether the telephony hardware is available.
 *
 * @return  true if this is a phone
 */
    private boolean isTelephonyAvailable() {
        // This returns true when no TelephonyManager is returned. Only an explicit PHONE_TYPE_NONE
        // counts as a device without telephony.
        boolean available = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }

        return available;
    }

/**
 * Checks whether the app can write operating system settings.
 *
 * @return  true if we have write settings permission; otherwise, false
 */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime write-settings permission, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

/**
 * Asks the user for permission to set operating system settings.
 *
 * @param requestCode   the code identifying the requesting permission action
 * @param trackIndex    index of the track the request is for
 */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog so that onActivityResult can resume it. Both the
        // negative button and a cancel drop it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // only. The result comes back in onActivityResult under
                                // WRITE_SETTINGS_REQUEST_CODE.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev27966.app206338"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

/**
 * Displays a message in a short toast, reusing the same toast.
 *
 * @param message the message to display
 */
    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

/**
 * Displays a confirmation dialog with the given message.
 *
 * @param message           the message to display
 * @param listener          the listener for the dialog buttons
 * @param cancelListener    the listener called if the dialog is canceled
 */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

/**
 * Determines whether the given HTML differs from the last HTML that could not be parsed.
 *
 * @param stationHtml   the HTML to test
 * @return true if the HTML is non-null and differs from the last bad HTML
 */
    private boolean isHtmlChanged(String stationHtml) {
        // For example, with lastBadHtml equal to "A": "A" gives false, "B" gives true, and null
        // always gives false.
        return stationHtml != null && !stationHtml.equals(lastBadHtml);
    }

/**
 * Asks the playlist manager service to load the saved playlist.
 *
 * @param maxAgeMillis  the maximum age of the saved playlist, in milliseconds
 */
    private void loadPlaylist(long maxAgeMillis) {
        // The reply is one of the PlaylistManager broadcasts taken by PlaylistManagerReceiver. The
        // file name is the one savePlaylist writes.
        Intent loadIntent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.LOAD", null, this,
                Audio19718_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME",
                "Audio19718_playlist.json");
        // Max age in milliseconds: DateUtils.DAY_IN_MILLIS from onCreate and onRestart, or 0 while
        // track info is shown or restored.
        loadIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

/**
 * Starts expanding the playlist in the playlist manager service, which reports back
 * via broadcast intent.
 */
    private void expandPlaylist() {

        // Start expanding the playlist
        Intent expandIntent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19718_PlaylistManager.class);

        // Set up the playlist source information
        Playlist.Builder expander =
                new Playlist.Builder(this);
        // The builder gets no tracks here; the manager reads them from the resource arrays whose
        // ids go in the intent below. The playlist is placed in the manager's static slot before
        // the service starts, so the manager finds it there.
        expander.playlistPath = "Audio19718/playlist_206338_27966_19718";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio19718_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        // Set up the intent
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio19718_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio19718_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio19718_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio19718_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME",
                "Audio19718_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not save again.
        expandIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    /**
     * Adds an adapter to the list if necessary or updates it with the new playlist.
     *
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only swap its playlist, so the
            // RecyclerView keeps the same adapter.
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter =
                        new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio19718);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The row saved by savePreferences, or 0, is scrolled into view.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.hasSameTracks(audioService.getPlaylist());
                    // && binds tighter than ||, so this plays track 0 when the service is stopped,
                    // or when it is paused on a list with other tracks. A service that is playing,
                    // or paused on these same tracks, is left alone. The flag is cleared only when
                    // both the playlist and the service exist.
                    if (audioService.isStopped() || audioService.isPaused() && !playing) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

/**
 * Sets the selected track as a ringtone, notification sound or alarm sound.
 *
 * @param trackIndex    zero-based index of the audio track to install
 * @param ringtoneType  the type of ringtone to set: RINGTONE_TYPE_RINGTONE,
 *                      RINGTONE_TYPE_NOTIFICATION or RINGTONE_TYPE_ALARM
 */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String extStorageStatus = Environment.getExternalStorageState();
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(extStorageStatus)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean error = false;
                        if (!isTelephonyAvailable()) {
                            if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                error = true;
                            }
                        }
                        if (!error) {
                            Intent ringIntent = new Intent(this, SetRingtoneService.class);
                            // The item and its playlist folder are both passed, so the service can
                            // locate the audio file.
                            ringIntent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_ITEM", item);
                            ringIntent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringIntent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

/**
 * Updates the seek bar and the two time displays with current info.
 *
 */
    private void updateSeekBar() {
        // The bar is looked up on every call and enabled only while the service plays this
        // screen's tracks.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so the progress values are
                    // positions in the same units getCurrentPosition returns.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A value of -1 from getCurrentPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This starts the once-a-second updates, which stop by themselves when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service plays this screen's
                        // list. The time text follows the thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here, because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Disable the control because the current playlist is not playing
                seekBar.setEnabled(false);
            }
        }
    }

/**
 * Updates the visibility of the Play and Pause buttons.  Pause is shown only while the
 * current playlist is playing; otherwise, Play is shown.
 *
 * @param playing    true if the service is playing; otherwise, false
 */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this screen's list; in every other case
        // play shows.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * "Current" means the service's list has the same tracks as this screen's, whether or not it
     * is playing right now.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.hasSameTracks(audioService.getPlaylist());
        }
        return isCurrent;
    }

/**
 * Hands a newly loaded playlist to the audio service, keeping the service's current track
 * when the service is playing a matching playlist.
 *
 * @param newPlaylist   the newly loaded playlist
 */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                // Callers assign the playlist field to the new playlist just before this call, so
                // this compares the service playlist with newPlaylist itself. When isIdentical
                // reports them as one object, the index step is skipped and only the playback state
                // is copied.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // When the service list's current index does not point at the item the service
                    // reports, the index is searched in the new list, first by item and then by
                    // its URI. For example, a service item moved from row 2 to row 5 yields 5.
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    if (audioIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(audioIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioIndex = newPlaylist.indexOf(currentItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    // An index of -1 or any other invalid index leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist yet. As everywhere in this
            // class, resumePosition is reset to 0 whenever the service playlist is replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

/**
 * Checks whether the cached file for the given URL exists.
 *
 * @param url   the track URL
 * @return true if the cached file exists
 */
    private boolean isCachedFileAvailable(String url) {
        // The file must exist at the path the cache service reports for the URL. A null or empty
        // URL, or an unbound service, gives false.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

/**
 * Runs the cache sync task again for the current playlist, cancelling one that still runs.
 */
    private void updateCacheStatus() {
        // Each call starts a new sync and cancels the previous one, so only the newest result
        // redraws the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

/**
 * Starts playback of the selected track.
 * We always play the current playlist.
 *
 * @param trackIndex    index of the track in the playlist to play
 */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is made current on the screen's list first, so the list the service
            // receives already points at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            // The item is taken through the adapter, and nothing is played when the adapter has no
            // item at that index.
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the title view makes the next title update look it up again.
                trackTitleView = null;
                // When the service is not bound, for example after a disconnect, the play intent
                // is used to bind again, and playerConnection updates the bar once it connects.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

/**
 * Updates the current playback position TextView.
 *
 * @param position the formatted position to display
 */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

/**
 * Updates the playback duration TextView.
 *
 * @param duration the formatted duration to display
 */
    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

/**
 * Updates the track title TextView.
 *
 * @param title the current track title to display
 */
    private void setTrackTitleText(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

/**
 * Applies the current theme colors to the player controls.
 * If textColor is -1, uses the primary color of the toolbar theme if there is one.
 *
 * @param textColor     the color of text on the toolbar, or -1
 */
    private void applyToolbarColor(int textColor) {
        // With -1, the toolbar theme's contrast color becomes primary. When the theme attribute is
        // 0, the previous primary color is kept.
        if (textColor == -1) {
            // Check for a custom theme and use its primary color if specified
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, themeId);
                primaryColor = ThemeUtils.getContrastColor(themeColor);
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;

        // Check for a custom theme and use its secondary color if specified
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, themeId);
            // Shuffle and repeat use this secondary color. updateShuffleIndicator and
            // updateRepeatIndicator later recolor the active mode with the primary color.
            secondaryColor = ThemeUtils.getInactiveColor(themeColor, primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and returns
     * whether any entry changed. It reads the outer activity's fields directly, and onPostExecute
     * redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by updateCacheStatus before execute.
         */
        Audio19718 audio;

        @Override
        protected Object doInBackground(Object...params) {
            boolean changed = false;
            int count;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the current item becomes
                        // AudioItem.empty(), and every row is compared with that item.
                        currentItem = AudioItem.empty();
                    }
                    count = playlist.size();
                    // The loop checks isCancelled on every item, so a replaced sync stops early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean sameTrack = playlistItem.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A complete entry stays complete only when caching is on and
                                // its file exists; otherwise the flag is cleared.
                                if (cacheItem.complete &&
                                        !(cacheEnabled && isCachedFileAvailable(url))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // With auto-download on, queued downloadable files that are not
                                // live streams are started without autoplay.
                                if (autoDownload && status == CacheItem.ItemStatus.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            cacheService.startDownload(playlistItem.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.ItemStatus.PLAYING ||
                                        status == CacheItem.ItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer the service's current one is reset to STOPPED.
                                    if (!playingCurrentPlaylist || !sameTrack) {
                                        cacheService.setStatus(url, CacheItem.ItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (playingCurrentPlaylist) {
                                if (sameTrack) {
                                    // The current track's status is set on every sync while it
                                    // plays or is paused, so changed is true and the rows are
                                    // redrawn each time.
                                    if (audioService.isPlaying()) {
                                        cacheService.setStatus(url,
                                                audioService.isStreaming() ?
                                                        CacheItem.ItemStatus.STREAMING :
                                                        CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(url, CacheItem.ItemStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the completeness check runs.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (cacheService.contains(url) &&
                                    cacheService.getItem(url).complete &&
                                    !(cacheEnabled && isCachedFileAvailable(url))) {
                                cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean. Rows are redrawn only when something changed and
            // the task was not cancelled.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


/**
 * Begins displaying the refresh progress indicator.  If the Refresh action is not
 * available yet, it is started later from onCreateOptionsMenu.
 */
    private void showRefreshAction() {
        // The refresh item's expanded action view serves as the spinner. Without the item, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

/**
 * Stops displaying the refresh progress indicator.
 */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Collapsing the action view stops the spinner. The pending flag is cleared in either
            // case.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds the "Listening to" text using data from the specified AudioItem.
     *
     * @param currentItem the item from which to extract audio item info
     * @return the listening to text
     */
    private String buildNowPlayingTitle(AudioItem currentItem) {
        // Builds "title (artist, album, year)" using only the parts that are present, then adds
        // the URI when it may be shared. For example, title "T", artist "A" and year "Y" give "T
        // (A, Y)". A track without a title falls back to its URI. The result is wrapped in the
        // listening_to text, or is "" when nothing is available.
        String trackTitle = "";
        if (currentItem != null) {
            trackTitle = currentItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String extraInfo = "";
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    extraInfo = " (";
                    if (haveArtist) {
                        trackTitle += extraInfo;
                        extraInfo = "";
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += extraInfo;
                        extraInfo = "";
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += extraInfo;
                        extraInfo = "";
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (currentItem.isUrlShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            } else {
                trackTitle = currentItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

/**
 * Ensures that we have permission to save to permanent storage.  If we have permission,
 * creates the service to do the work.  If we don't have it, asks the user for it.
 *
 * @param requestCode   the code identifying the requesting permission action
 * @param trackIndex    index of the track the request is for
 */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // The request is stored first so that onRequestPermissionsResult knows which track and
        // type to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains it before the system
            // prompt. Otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio19718.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // With the permission already granted, the request runs immediately, mapping codes 1,
            // 2 and 3 to ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

/**
 * Receive the requested permission.  If we have permission, creates the service
 * to do the work.
 *
 * @param requestCode   the request code provided to
 *                      android.support.v4.app.ActivityCompat#requestPermissions()
 * @param permissions   the requested permissions.  May be empty if the request is cancelled
 * @param grantResults  the grant results for the corresponding permissions either
 *                      PERMISSION_GRANTED or PERMISSION_DENIED
 */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, as from a cancelled prompt, counts as denied.
                int permission = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0) {
                    permission = grantResults[0];
                }
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingTrackIndex, which was stored when the request
                    // began.
                    switch (requestCode) {
                        case 1:
                            setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                            break;

                        case 2:
                            setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

/**
 * Called when a view has been clicked.
 *
 * @param view The view that was clicked.
 */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for track 0; otherwise it uses the
                    // list's current index, which is -1 when there is none.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the screen's current index moves, and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and a toast confirms
                // the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

}
