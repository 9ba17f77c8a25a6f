/*
 * An Android screen that lists a playlist of audio tracks with play, pause, seek, shuffle and
 * repeat controls. It binds to AudioService for playback and to AudioCacheService for downloaded
 * copies, and it asks Audio19720_PlaylistManager, through service intents, to load, expand or save
 * the list. Results come back as broadcasts to the inner receivers. The playlist, the bound
 * services and the pending-permission fields are shared by the UI callbacks, so onStart must bind
 * and register before the receivers can act, and onStop undoes both. CacheSyncTask runs in the
 * background to bring cache entries into line with the player, and the track-info dialogs 2 and 3
 * are filled by lookup tasks started from onPrepareDialog.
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
 * The activity is its own click listener for the control buttons and is passed to TrackListAdapter
 * for both row taps and row context menus. So onClick, onTrackClicked and onCreateTrackContextMenu
 * are all entered from views built here.
 */
public class Audio19720 extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Static, so one helper is shared by every instance of the screen. isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means the title resource has not been looked up yet. onCreate fills it from
     * ResourceUtils.getTitleResId, and the share handlers use it for their fallback "listening to"
     * text when a track gives no text of its own.
     */
    int appTitleRes = -1;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch colour is not -1. It is then
     * painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Colour for the active controls: play, pause, prev, next, the title and both time labels,
     * plus a shuffle or repeat indicator whose mode is on. applyThemeColors replaces the starting
     * value once the toolbar theme or a swatch is known.
     */
    private int accentColor = -536870913;
    /**
     * Colour for inactive indicators. applyThemeColors first sets it equal to accentColor, then
     * derives it from the toolbar theme colour and the accent when the theme attribute resolves.
     */
    private int tintColor = -536870913;

    /**
     * The list this screen shows. It may be a different object from the service's list, so the
     * code compares the two with hasSameTracks before treating the service as playing this
     * screen's tracks.
     */
    private Playlist playlist;
    /**
     * Taken from the binder once the connection arrives. It is not cleared on disconnect or in
     * onStop, only in onDestroy, so other code tests it for null rather than trusting
     * audioServiceBound.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart uses it to
     * avoid a second bind, and onStop uses it to decide whether to unbind.
     */
    private boolean bindRequested = false;
    /**
     * Null until cacheServiceConnection connects and again after onStop. Every cache menu action
     * and CacheSyncTask checks it before use.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheStore;
    /**
     * onStart sets this to true straight after bindService, before the callback does, so onStop
     * unbinds even a bind that has not connected yet.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The newest reconcile task. updateCacheStatus cancels the previous one before starting
     * another, so at most one set of results reaches the list.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the sections of dialog 2. A null or empty string hides that
     * section's heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo" so a
     * recreated screen can start the lookup again, and it is cleared once a result, a cancel or an
     * error ends the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup task. Cancelling dialog 3 or destroying the screen cancels it. A
     * null here makes the dialog-3 cancel listener do nothing.
     */
    PlaylistCallback trackInfoLoader;
    /**
     * URI of the last live stream whose info lookup failed. onPrepareDialog skips the network
     * lookup for that same URI. It is volatile because it is written from a posted runnable after
     * a task callback.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is showing. It is saved across recreation and decides whether the scroll
     * position is captured.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved and
     * restored, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * The four allow flags gate both the context-menu entries and their handlers. allowShareMenu
     * instead decides whether the options-menu share action is kept.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Blink phase of the current-time label. Each blinker tick shows the label when this is true,
     * hides it when false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * The options-menu refresh action. It is null until the menu is built, or when the list is not
     * expandable and the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu. onCreate sets it true for an
     * expandable list, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list the playlist manager must expand. It drives
     * load, save and expand in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Reason code (1, 2 or 3) of a ringtone, notification or alarm job waiting for a permission.
     * -1 means none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track for that waiting job, -1 when none. It is read back after the
     * permission dialog or the settings screen returns.
     */
    private int pendingTrackPosition = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService. On connect it wires the controls and reconciles this screen's
     * list with the one the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef, so the cast gives direct access to the
            // running AudioService in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // The controls are wired before the playlist is reconciled. The seek bar is enabled
            // only if the service already holds the same tracks as this screen.
            bindPlayerControls();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. The service holds a non-empty list with the same tracks: the screen
            // adopts the service's object, so current index and state agree. It holds a different
            // non-empty list: nothing changes and the service keeps its own. It holds none or an
            // empty one: this screen's list is handed over without auto-play.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested refresh starts playback from the first track once the service is
                // known.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, made in onStart and undone in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio19720_cache.dat");
            // A reconcile runs now because CacheSyncTask returns "no change" while
            // audioCacheService is null, so any earlier run found nothing to do.
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Without a service there is nothing to read, so the local store reference is dropped
            // as well.
            cacheStore = null;
        }
    };
    /**
     * The runnable handed to BlinkController toggles the current-time label. With blinkVisible
     * starting false, the first tick hides the label, the second shows it, and so on while the
     * player is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet. In that case the tick does nothing and
            // the phase does not advance.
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
     * Reschedules itself every second only while the service is playing, so the loop stops on
     * pause or stop. bindPlayerControls restarts it. A position of -1 (nothing loaded) is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. For example, title "Song", artist "A" and year "2001" give
     * "Song (A, 2001)". A remote item gets " " plus its URI appended. Without a title the URI
     * alone is used. With neither, or with no item, the name and the text are "".
     */
    private String describeItem(AudioItem item) {
        String name;
        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = true;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                }
                boolean hasAlbum = true;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                }
                boolean hasYear = true;
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                }
                // Parentheses appear only when at least one of artist, album or year is set. For
                // example title "Song" with album "B" only gives "Song (B)", and with year "2001"
                // only gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                // Shareable items get their URI after the text, separated by one space. Title
                // "Song" with no other fields gives "Song " followed by the URI.
                if (item.isUrlShareable()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                name = item.uri;
            } else {
                name = "";
            }
        } else {
            name = "";
        }
        // The final text is passed to the listening_to string resource. An empty name returns ""
        // instead, which lets callers substitute their own fallback.
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held. "reason"
     * is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code. "position" is the track's place in the list. Both are parked in the
     * pending fields so the dialog and permission callbacks can resume the job.
     */
    private void ensureStoragePermission(int reason, int position) {
        this.pendingPermissionRequest = reason;
        this.pendingTrackPosition = position;
        // With the permission already held, the job runs at once. Otherwise the rationale dialog
        // or the system request runs, and the pending fields carry the job to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending reason, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio19720.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system prompt comes straight away, with the
                // reason as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reason);
            }
        } else {
            switch (reason) {
                case 1:
                    setSystemSound(position, 1);
                    break;
                case 2:
                    setSystemSound(position, 2);
                    break;
                case 3:
                    setSystemSound(position, 4);
                    break;
                default:
                    break;
            }
            // The job finished synchronously here, so nothing is left pending.
            this.pendingPermissionRequest = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * A max age of 0 accepts any saved copy. Callers pass one day on a normal start.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager works in the background. Its outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which is registered in
        // onStart.
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.LOAD", null, this, Audio19720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19720_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are always
     * set to "", so those sections stay hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, PlaylistResult metadata) {
        // The test is by reference, so only the very object PlaylistResult.empty() returns, or
        // null, takes the plain branch. Any other result is treated as stream metadata.
        if (metadata != null && metadata != PlaylistResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A stream's song title is placed under the item title after two line separators.
                // Item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
                this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak, maximum, and bitrate, each from its own string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The lookup's success path. The loader and pending item are dropped first, so a later cancel
     * of dialog 3 finds no task. The dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later lookup builds
                    // it anew and onPrepareDialog starts a fresh task.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers Audio19720_TrackInfoDialogListener and _ShowTrackInfoRunnable call
    // these: drop the finished lookup, start the filled-in info at its top, and have dialog 2 made
    // anew for the new fields.
    void clearTrackInfoLookup() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with the accent colour. Every other mode
     * sets the shuffle drawable and the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list, redraws the indicator,
     * saves the mode under "PLAYLIST_MODE" for getShuffleMode, then shows the toast if text was
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it is not the same list as the screen's.
            // That list was shuffled just above, and shuffling it twice would reorder it again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdentical(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK takes the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and both use
     * the accent colour. OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode is stored under "REPEAT_MODE" in the same preferences file that
     * getRepeatMode reads. The toast appears only for a non-empty toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. The cancel listener covers back and outside taps, so every way of leaving
     * clears or continues the pending job.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when it is asked for and the service holds this screen's tracks. So a
     * service playing some other list always leaves Play showing here, and the two buttons are
     * toggled as a pair.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Buttons are looked up on first use and kept, so this works even before onCreate has
        // cached them.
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
     * True only with a bound cache service, a non-empty URI and a file that exists at the path the
     * service maps that URI to.
     */
    private boolean isCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Runs the cache sync task again for the current playlist, cancelling one that still runs.
     */
    private void updateCacheStatus() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The task reads playlist, services and views through this reference, so it must be set
        // before execute.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * False for a null URI or for the stream whose last lookup failed. onPrepareDialog uses this
     * to decide whether to query the stream again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On M and later, changing system sounds needs the write-settings grant, which is given in the
     * system settings screen. Request code 50 brings the user back to onActivityResult, which then
     * moves on to the storage permission.
     */
    private void requestWriteSettingsPermission(int reason, int position) {
        this.pendingPermissionRequest = reason;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package's own entry.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev27966.app206338"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds the screen's very list object, its current index
                // is already right and is not adjusted.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A service playing a different set of tracks is left alone. The method
                    // returns without handing the new list over.
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // as an item and then by URI. For example, a service on the fourth track whose
                    // list reports -1 finds that item at index 3 of the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the UI sees Playing or
                // Paused for it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // resumePosition is reset with every hand-over, as in the other places that give the
            // service a list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Made once with an empty text. Later calls only change the text and show it
                // again.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch colour. The accent is then the contrast colour of the toolbar theme,
        // or the previous accent if the theme attribute does not resolve.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.accentColor = swatchColor;
        }
        // The tint starts equal to the accent and is replaced by the theme's inactive colour when
        // the toolbar theme resolves.
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the tint here whatever their mode. updateShuffleIndicator
        // and updateRepeatIndicator put the accent back for active modes when they next run.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * type is 1 ringtone, 2 notification or 4 alarm, which are the codes getSoundTypeName accepts.
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio. Only then is the job passed to SetRingtoneService.
     */
    private void setSystemSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem trackItem;
                if (this.playlist.isValidIndex(index)) {
                    trackItem = this.playlist.getItem(index);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_ITEM", trackItem);
                        // The playlist folder is sent with the item, so the service can locate the
                        // track's file.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
     * The adapter is the source of the item, so nothing plays before the list has been shown. A
     * null service also makes this a no-op apart from moving the screen's current index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        } else {
            trackItem = null;
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            // The play is sent as a start intent, so the service keeps playing after this screen
            // unbinds. The same intent is reused for the bind below.
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes bindPlayerControls read the now-playing text
            // from the service again.
            this.titleView = null;
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Only 1, 2 and 4 are valid. setSystemSound is called with just these values.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTitleText(String title) {
        // The text is stored before the view is found, so it is saved and compared later even when
        // the label is missing.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks the manager to build the list from the resource arrays. The result arrives as
     * PLAYLIST_EXPANDED or as ERROR with an ERROR_EXPANDING status, and both stop the refresh
     * animation started at the end.
     */
    private void expandPlaylist() {
        Intent bgIntent = new Intent("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19720_PlaylistManager.class);
        // The builder gets path, modes and owner but no tracks. The resource arrays go separately
        // as extras on the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistPath = "Audio19720/playlist_206338_27966_19720";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is handed to the manager through its static slot before the
        // intent goes out.
        Audio19720_PlaylistManager.setCurrentPlaylist(builder.build());
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19720_track_files);
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19720_track_titles);
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19720_track_descriptions);
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19720_track_types);
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19720_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        bgIntent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(bgIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter is made on the first call. Later calls only swap its playlist, which
                // keeps the same adapter instance.
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio19720));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first visible row that savePlaylistState stored in this activity's
                // own preferences. It is 0 when nothing has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean correctPlaylist = this.playlist.hasSameTracks(this.audioService.getPlaylist());
                // A refresh restarts from the first track only when the service is stopped, or is
                // paused on a list with other tracks. A paused service on this same list keeps its
                // place.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !correctPlaylist)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode,
            // and it never returns null. The fallbacks below therefore run only if the preferences
            // object is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app206338.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Reads the key setShuffleMode writes. It defaults to SEQUENTIAL, and a stored name
            // that matches no ShuffleMode makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * player state and current track in the activity's own preferences, separate from the shared
     * AudioActivity file.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Only a row fully on screen counts. A list scrolled between rows stores the first
            // whole row.
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Means the service holds a list with the same tracks as this screen, whether or not it is
        // playing. Many controls and broadcasts are ignored when this is false.
        return this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that, writing system settings needs
        // no runtime grant, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            // The blink may stop in its hidden phase, so the label is made visible again
            // explicitly.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh action shows its progress view. The flag is cleared because
            // the animation is already running.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // No menu yet. onCreateOptionsMenu starts the animation when it finds this flag.
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared even without a menu, so a menu built later does not start the animation.
        this.startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The label is set to "0:00" even when the seek bar is missing.
        setCurrentTimeText("0:00");
    }

    private void bindPlayerControls() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are read only from a prepared player. An unprepared
                // one just gets progress 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 from the service means the duration is not known yet, and it is shown as
                    // "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. progressUpdater keeps
                        // rescheduling itself only while playing.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player, so the progress updates above do not
                        // feed back into seekTo. The time label follows the drag even while the
                        // service holds another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service holding another list, or no service, leaves the bar disabled, so it
                // cannot seek someone else's playback.
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.action.SAVE", null, this, Audio19720_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19720_playlist.json");
        // The manager saves whatever playlist is in its static slot, so this screen's list is
        // placed there first.
        Audio19720_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onTrackClicked(int listPosition) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (listPosition >= 0) {
            playTrack(listPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(listPosition)) {
            AudioItem item = this.playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setSystemSound.
            if (this.allowRingtone && hasPhoneService()) {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
            addCacheMenuItems(menu, listPosition, item);
        }
    }

    /**
     * The cache entries of a track, by the state of its cached copy: download (11, 12) while it has
     * none and none is queued, cancel (13) while it downloads, play, reset position and delete (14,
     * 18, 19) once it is cached. Pause and stop (16, 17) are added for the track this list is playing.
     */
    private void addCacheMenuItems(ContextMenu menu, int listPosition, AudioItem item) {
        if (item != null && item.isDownloadable()) {
            CacheItem.ItemStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(item.uri) : CacheItem.ItemStatus.NONE;
            if (this.audioCacheService != null && this.audioCacheService.isCached(item.uri)) {
                menu.add(14, listPosition, 0, R.string.audio_context_menu_play);
                menu.add(18, listPosition, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, listPosition, 0, R.string.audio_context_menu_delete_cached_copy);
            } else if (status == CacheItem.ItemStatus.DOWNLOADING) {
                menu.add(13, listPosition, 0, R.string.audio_context_menu_cancel_download);
            } else if (status != CacheItem.ItemStatus.QUEUED) {
                menu.add(11, listPosition, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, listPosition, 0, R.string.audio_context_menu_download);
            }
        }
        // isPlayingCurrentPlaylist is tested first, so by the time audioService and playlist are
        // used neither is null.
        if (isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(listPosition) && !this.audioService.isStopped()) {
            if (this.audioService.isPlaying()) {
                menu.add(16, listPosition, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, listPosition, 0, R.string.audio_context_menu_stop);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19720_activity_title);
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
        // Reachability is decided by the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses. The result code is ignored, and the
        // grant is checked directly instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. The storage step may itself open another
                // prompt before the sound is finally set.
                if (this.pendingPermissionRequest != -1 && this.pendingTrackPosition != -1) {
                    ensureStoragePermission(this.pendingPermissionRequest, this.pendingTrackPosition);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The screen's list is handed over on every Play tap, so playback follows this
                    // screen's list and current index, or index 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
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
                // With the service on this list, the service moves to the next or previous track.
                // Otherwise only the screen's current index moves and the rows are redrawn, and
                // nothing starts playing.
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
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackContextMenu. An id of -1 means the
        // entry was not one of these and goes to super.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.allowRingtone) {
                        // Groups 1 to 3 need the write-settings grant first and then storage.
                        // Without the grant the settings screen opens, and the job resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (this.allowShare) {
                        Intent sendIntent;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                // Row sharing uses describeItem, then falls back to "listening to"
                                // with the app title when the item gives no text.
                                String shareText = describeItem(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceUtils.getTitle(this, this.appTitleRes));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked before showDialog, because onPrepareDialog for id
                            // 3 reads it to choose and start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Live streams and items that cannot be downloaded are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Through the bound service when available, else by a start intent
                                // to the cache service. Both ask for auto-play, and
                                // AudioCacheServiceReceiver then plays the track when the download
                                // finishes.
                                this.audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // The same request without auto-play, so the finished download is
                                // only cached.
                                this.audioCacheService.startDownload(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancelling needs the bound service. Without it the entry does
                            // nothing.
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track, the same condition under which addCacheMenuItems offers them.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean restarted;
                        // For the track now playing, the player seeks to 0 and the cached progress
                        // is reset. For any other row only the stored progress is reset. Without a
                        // cache service, a non-current row changes nothing and the rows are not
                        // redrawn.
                        if (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            restarted = true;
                        } else {
                            restarted = false;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // The bound service deletes directly. Otherwise a DELETE start
                                // intent asks the cache service to do it.
                                this.audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio19720_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleRes == -1) {
            this.appTitleRes = ResourceUtils.getTitleResId(this);
        }
        boolean restoredState;
        if (savedInstanceState != null) {
            // Each key read here is written by onSaveInstanceState under the same name.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoredState is true when a lookup was in progress or the info dialog was open when
            // the state was saved.
            if (this.pendingTrackInfoItem != null) {
                restoredState = true;
            } else {
                restoredState = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }
        this.pendingRefresh = false;
        // When the playlist manager is neither loading nor expanding, an expandable list is loaded
        // from its JSON file and accepts data up to one day old.
        // A fixed list is built straight from the resource arrays.
        if (!Audio19720_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fresh check each time the manager is idle, because the resources decide
            // expandability.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio19720_track_types, R.array.Audio19720_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // When the info dialog is open or being restored, a saved list of any age is
                // accepted.
                loadPlaylist(!this.showingTrackInfo && !restoredState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistPath = "Audio19720/playlist_206338_27966_19720";
                Playlist.Builder withTracks = builder.addTracks(this, R.array.Audio19720_track_files,
                        R.array.Audio19720_track_titles, R.array.Audio19720_track_descriptions, R.array.Audio19720_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                // The fixed list is built at once, so no manager round trip or refresh action is
                // needed.
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // If the manager is loading or expanding, expandability is recomputed only on a fresh
            // start. After recreation it comes from the saved state.
            if (savedInstanceState == null) {
                // The manager is busy, so its broadcast will deliver the list. Only the menu flag
                // needs setting here.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio19720_track_types, R.array.Audio19720_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio19720_PlaylistManager.isExpanding(this)) {
                // An expansion already under way shows the animation, or keeps it pending until
                // the menu exists.
                startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is placed in the layout's contentAdLayout container.
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means "no swatch yet". onToolbarSwatchReady calls this again with the real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by cancel clears the flag, so a later save
                        // does not restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request starts clean. With no task running, the cancel only closes it.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return loadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon, or removed altogether when the share
        // menu is not allowed.
        if (this.allowShareMenu) {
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
        // The refresh action stays only for expandable lists. Its item is remembered so start and
        // stop of the animation can reach it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink ticks on the main looper until it is stopped, so it ends with the screen.
        this.blinker.stop();
        if (this.trackInfoLoader != null) {
            // Cancelling stops the lookup from calling showTrackInfo on a destroyed screen.
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrackInfoItem = null;
        // The reference is dropped here only. Unbinding already happened in onStop.
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshPlaylistView can return to it after the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share:
                String musicText = "";
                // A prepared service gives its now-playing text, unless that text is the no_track
                // placeholder, plus the URI of a shareable item. Without one, the screen's current
                // item is described instead.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String titleString = this.audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track))) {
                        musicText = getString(R.string.listening_to, titleString);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (musicText.length() > 0) {
                            musicText = musicText + " ";
                        }
                        musicText = musicText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    musicText = describeItem(this.playlist.getCurrentItem());
                }
                if (musicText.length() == 0) {
                    musicText = getString(R.string.listening_to, ResourceUtils.getTitle(this, this.appTitleRes));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", musicText);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries leave result false, so super.onOptionsItemSelected also runs
                // for them.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Unhandled ids, and handled ones with a false result, go on to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so a later refreshPlaylistView returns to the same row.
        savePlaylistState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // No title shows the track_has_no_title text instead of an empty line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows the same rule: an empty value hides heading,
                // divider and text, and a value shows all three with the text set.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descrHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descrLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descrText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (descrText != null) {
                        descrText.setVisibility(View.GONE);
                        return;
                    }
                    // With no description the method returns here, so the saved scroll position is
                    // applied only when a description is shown.
                    return;
                }
                if (descrHeading != null) {
                    descrHeading.setVisibility(View.VISIBLE);
                }
                if (descrLine != null) {
                    descrLine.setVisibility(View.VISIBLE);
                }
                if (descrText != null) {
                    descrText.setText(this.trackInfoDescription);
                    descrText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is not queried again. The dialog shows
                    // what the item itself holds, and no listener figures appear.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        PlaylistCallback.Listener streamListener = new PlaylistCallback.Listener() {
                            @Override
                            public final void onResult(PlaylistResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String uri, int errorCode) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            new android.support.v7.app.AlertDialog.Builder(Audio19720.this)
                                                    .setTitle(R.string.track_info_dialog_title)
                                                    .setMessage(getString(R.string.track_info_not_available))
                                                    .create()
                                                    .show();
                                            // Recording the URI makes the next info request for
                                            // this stream skip the lookup.
                                            lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }
                        };
                        // The task runs with the stream URI, and its listener leads either to
                        // showTrackInfo or to the not-available alert.
                        ShoutcastInfoTask streamLoader = new ShoutcastInfoTask(streamListener);
                        trackInfoLoader = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    PlaylistCallback.Listener fileListener = new PlaylistCallback.Listener() {
                        @Override
                        public final void onResult(PlaylistResult metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public final void onError(String uri, int errorCode) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        new android.support.v7.app.AlertDialog.Builder(Audio19720.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(getString(R.string.track_info_not_available))
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    };
                    // Bundled tracks are read through an asset file descriptor. Other non-stream
                    // tracks are fetched by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(fileListener);
                        trackInfoLoader = assetLoader;
                        try {
                            String assetPath = item.uri;
                            // Before the playlist has loaded, as when the dialog is restored, the
                            // folder is the one the playlist is built with.
                            String parentFolder = playlist != null ? playlist.folder : "Audio19720/playlist_206338_27966_19720";
                            // The folder and the item's URI are joined with "/". Folder
                            // "Audio19720/playlist_206338_27966_19720" and URI "track1.mp3" give
                            // "Audio19720/playlist_206338_27966_19720/track1.mp3". An empty folder
                            // leaves the URI unchanged.
                            String fullPath = parentFolder != null && !"".equals(parentFolder) ? parentFolder + "/" + assetPath : assetPath;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The lookup never started, so its fields are cleared before the alert
                            // replaces the progress dialog.
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        new android.support.v7.app.AlertDialog.Builder(Audio19720.this)
                                                .setTitle(R.string.track_info_dialog_title)
                                                .setMessage(getString(R.string.track_info_not_available))
                                                .create()
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemotePlaylistCallback remoteLoader = new RemotePlaylistCallback(fileListener);
                        trackInfoLoader = remoteLoader;
                        remoteLoader.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // No parked item, as after a state restore that lost it, gives the not-available
                // alert at once.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        new android.support.v7.app.AlertDialog.Builder(Audio19720.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setMessage(getString(R.string.track_info_not_available))
                                .create()
                                .show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the sub-entry that matches the saved shuffle mode, so the menu reflects
                // the preferences rather than the list.
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeMenuId;
                // Unknown repeat values are shown as off.
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatModeMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes here are the reasons passed to requestPermissions: 1, 2 and 3. Reason 3
     * maps to sound type 4 (alarm), matching the switch in ensureStoragePermission. The track
     * position comes from pendingTrackPosition. Both pending fields are reset afterwards, whether
     * or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio19720_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            // Saved only while a lookup is pending, so onCreate reads back null otherwise.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll is captured only while the dialog shows. Otherwise no value is
                // written and onCreate reads the default 0.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind when onStart runs again before a connection arrives.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app206338.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs, so the screen's cache index reaches it.
        // It is started first, so that a download goes on after the screen stops.
        if (!this.cacheServiceBound) {
            startService(new Intent("com.mivorio.dev27966.app206338.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
            this.cacheServiceBound = true;
        }
        // Each receiver is registered only if it is null, and onStop nulls them after
        // unregistering, so each start registers once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app206338.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206338.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, AudioCacheService.getBroadcastFilter());
        }
        // audioService keeps its last value across onStop, so this can wire the controls before
        // the new connection arrives. onServiceConnected wires them again.
        bindPlayerControls();
    }

    /**
     * An expandable playlist that the manager is not saving or expanding is written out before the
     * activity goes out of view. The cached views are dropped so onStart and bindPlayerControls look
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio19720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            // A task left running would touch the list after the screen stopped, so it is
            // cancelled and forgotten.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheServiceBound) {
            // The cache service keeps running, because onStart also started it. Only this screen's
            // binding ends.
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        // A bind that has not connected yet is undone too.
        if (this.bindRequested) {
            // Unbinding needs only bindRequested, so a bind that has not connected yet is undone
            // too. audioService itself stays referenced.
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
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
        // Cached views are dropped so later lookups find fresh ones.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means the swatch has no toolbar colour, and the controls background is then left as
        // it was.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The accent may be -1, in which case applyThemeColors derives it from the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must supply the ids looked up elsewhere, such as recycler, music_controls and
        // contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app206338.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the screen's list, keeps
     * the saved repeat and shuffle modes, and is offered to the service. PLAYLIST_NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setInService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the screen's list is replaced, so it compares the service against
                // the old list. A null service, or a service holding other tracks, is not given
                // the new list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    setInService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list's own modes are overwritten with the saved preferences.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateCacheStatus();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once through the manager.
                    savePlaylist();
                    if (setInService) {
                        // setInService can be true only with a non-null audioService, so this call
                        // needs no separate check.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    bindPlayerControls();
                    // A service paused on this list makes the time label blink at once.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list usable, so the list is built anew from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameTracks(playlist)) {
                    setInService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateCacheStatus();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setInService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app206338.Audio19720.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR with status ERROR_EXPANDING changes anything, by stopping the
                // animation. valueOf throws for a status name that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
            // -1 when no playlist exists or the list lacks the URI that the broadcast names for
            // auto-play. Any other broadcast then only triggers a reconcile.
            int listPosition = playlist != null ? playlist.indexOf(AudioCacheService.getAutoplayUri(intent)) : -1;
            if (listPosition != -1) {
                onTrackClicked(listPosition);
            } else {
                updateCacheStatus();
            }
        }
    }

    /**
     * Applies the service's state broadcasts to the controls. Every broadcast is ignored unless
     * the service holds this screen's tracks, so a service playing another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title and the Pause button, stops blinking and
                        // resets progress to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress, shows Play and clears the title, unless the
                        // title already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing rewires the controls, which sets the duration and restarts
                            // the once-a-second progress loop.
                            bindPlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows Play and starts the time label blinking.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and reconciles the cache, so per-row
                    // play marks follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStatus();
                } else if ("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.mivorio.dev27966.app206338.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped service whose title is not no_track
                    // shows an empty title instead.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTitleText(title);
                } else if (!"com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev27966.app206338.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and an error without a message leaves
                    // the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player state in the background. A
     * downloaded flag is cleared when caching is off or the file is gone. The current track
     * gets STREAMING, PLAYING or PAUSED. Other tracks still marked PLAYING or STREAMING become
     * STOPPED. The result tells whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by updateCacheStatus before execute. The task reads the activity's playlist and
         * services through it from its background thread.
         */
        Audio19720 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCorrectPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    // When the service holds another list, the empty item is compared instead, and
                    // isCurrent is also gated by isCorrectPlaylist below.
                    AudioItem currentItem = isCorrectPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int plCount = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation at each row, so a newer task can stop this
                    // one early.
                    for (int i = 0; i < plCount && !isCancelled(); i++) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String uri = plItem.uri;
                            boolean isCurrent = plItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete copy loses its flag when caching is off or its file
                                // is gone. With caching on but the file deleted, isCachedFile is
                                // false and the flag is cleared.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.ItemStatus cacheStatus = cacheItem.status;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks are started without auto-play.
                                if (autoDownload && cacheStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(plItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.ItemStatus.PLAYING || cacheStatus == CacheItem.ItemStatus.STREAMING)
                                        && (!isCorrectPlaylist || !isCurrent)) {
                                    // Stale PLAYING or STREAMING marks, on rows that are not the
                                    // service's current track, become STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is written on every run while playing or
                            // paused, and each write counts as a change, so the rows are redrawn.
                            if (isCorrectPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the complete flags are checked. No status is changed.
                    int plCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < plCount && !isCancelled(); i++) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem != null) {
                            String uri = plItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Nothing to reconcile without a playlist and a bound cache service.
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The rows are redrawn only for a task that was not cancelled
            // and changed something.
            Boolean changedFlag = (Boolean) result;
            if (!isCancelled() && changedFlag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
