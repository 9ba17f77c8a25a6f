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

public class Audio19717 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper object shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it through ResourceUtils.getTitleResId; the share actions
     * use it for the fallback text when a track yields no listening text.
     */
    int appNameId = -1;
    /**
     * The permission request in flight and the row it is for, kept across the confirm dialog, the
     * system settings screen and the permission prompt, because those callbacks return only a
     * request code. -1 means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed in onStart from PodcastPreferences on each start of the screen.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message updates and reshows the same toast
     * instead of making another one.
     */
    private Toast toast = null;
    /**
     * Color for the transport buttons, times, title and any shuffle or repeat indicator that is
     * switched on; applyToolbarColors replaces this starting value.
     */
    private int activeColor = -536870913;
    /**
     * Color for a shuffle or repeat indicator that is switched off; applyToolbarColors derives it
     * from activeColor when the toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until the connection drops or onStop unbinds; playTrackAt binds
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, so a bind still waiting for
     * its connection is neither repeated by onStart nor forgotten by onStop.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches read when the context menu is built and again when an entry is picked, so
     * an entry is both hidden and ignored while its switch is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink; each tick of blinkHelper shows or hides currentTimeView by
     * this value and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper; task
     * callbacks post dialog changes through it so those run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one track: the title followed by whichever of artist, album and
     * year are non-empty, in brackets and comma separated, then a space and the uri when
     * isUrlShareable allows it. With title "Song", artist "A", no album and year "1999" the name
     * is "Song (A, 1999)". A track with no title falls back to its uri alone, and a null item or
     * one with neither title nor uri yields "", which callers replace with the app title.
     */
    private String buildListeningText(AudioItem item) {
        String name;

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // The uri is appended only for items that report themselves shareable; a titled
                // item that is not keeps its text without any address.
                if (item.isUrlShareable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            }
        } else {
            name = "";
        }

        // Wraps the name in the listening_to format string; an empty name returns "" rather than
        // that text with a blank in it, so callers can test length to choose their fallback.
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Request codes 1 to 3 go to the system storage permission prompt and come back in
     * onRequestPermissionsResult; each picks which RingtoneManager type is set once permission is
     * granted.
     */
    private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, sent through startActivityForResult and
     * matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Second permission step for a ringtone, notification or alarm request: it records the
     * request, then either acts at once when storage writing is already granted, asks the system
     * directly, or first shows a rationale dialog when the platform says one is due. In the asking
     * cases the answer arrives in onRequestPermissionsResult, which reads pendingPosition because
     * the system result carries only the request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Asks with pendingRequestCode, the value stored when this
                                        // dialog opened, so the answer is matched against the same
                                        // code in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio19717.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel and any other button drop the pending request, so a
                                    // later permission or settings result finds -1 and does
                                    // nothing with a stale row.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or a touch outside clears the
                            // request the same way as pressing Cancel.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission has already been granted
            switch (requestCode) {
                case REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The list this screen shows and edits. It is null until onCreate builds it or a manager
     * broadcast delivers it, is replaced whole on every load or expand, and is swapped for the
     * service's own list object when both hold the same tracks.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheStore cacheStore;

    /**
     * maxAge is in milliseconds. The callers pass DateUtils.DAY_IN_MILLIS (one day) or 0 to force a
     * reload.
     */
    private void loadPlaylist(long maxAge) {
        // Asks Audio19717_PlaylistManager to read the saved JSON file; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes
        // PlaylistManagerReceiver expand the list from resources instead.
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.LOAD", null, this,
                Audio19717_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19717_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Returns "audio_event": the lowercased type "audio" with "_event" appended.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialog id for the track info box; its text comes from the trackInfo fields below,
     * which onSaveInstanceState keeps so the dialog can be refilled after the activity is
     * recreated.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the info dialog, saved while the dialog shows and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed dialog id for the wait spinner; preparing this dialog is what starts the track info
     * lookup.
     */
    static final int DIALOG_PLEASE_WAIT = 3;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a lookup cut
     * short by recreation starts again when the wait dialog is prepared anew.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    PlaylistCallback pendingTask;
    /**
     * Uri of the last live stream whose info lookup failed; such a stream skips the network fetch
     * and shows only what the track itself carries. It is volatile so a write made on any thread
     * is visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; the list
     * then comes from the playlist manager, is refreshed by onRestart and saved by onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the list and the service are there;
     * onServiceConnected or refreshList consumes it, whichever first finds both.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Maps a RingtoneManager type to its display label. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Final step of the ringtone, notification or alarm action: with external storage mounted and
     * a valid row it sends the item, the list folder and the type to SetRingtoneService, which
     * reports back by broadcast. A row that was cleared to -1 fails isValidIndex and ends in the
     * could-not-get-item toast.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        boolean canWrite = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (canWrite) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the requested type.
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio; when no TelephonyManager is
     * returned the device is treated as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasService = true;
        }
        return hasService;
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;

    /**
     * Context menu group ids for track info and the cache actions; they differ from RINGTONE
     * through SHARE (1 to 4), so onContextItemSelected can tell every action apart by group id
     * alone.
     */
    private static final int OPTION_CURRENT_TRACK = 6;
    private static final int OPTION_CACHE_FILE = 11;
    private static final int OPTION_DOWNLOAD_FILE = 12;
    private static final int OPTION_DELETE_DOWNLOAD = 13;
    private static final int OPTION_PLAY_FROM_LISTENED = 14;
    private static final int OPTION_PLAY_FROM_BEGINNING = 15;
    private static final int OPTION_PAUSE = 16;
    private static final int OPTION_STOP = 17;
    private static final int OPTION_RESET_POSITION = 18;
    private static final int OPTION_DELETE_CACHED_FILE = 19;

    /**
     * Binds to the player: it takes the service object from the binder, refreshes the seek bar and
     * starts the blink when the player is paused, then lines up the two lists. If the service
     * holds the same tracks the screen adopts the service's list object, so both share one current
     * index and state; if the service holds nothing it gets this screen's list; if it holds a
     * different list both are left as they are.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; another binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's list replaces the screen's one, so the current index and
                    // player state come from what is actually playing, and the adapter is pointed
                    // at the same object.
                    if (playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same reset of resumePosition and auto play is done at each place in
                        // this class that hands the service a list.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If service list is empty, copy current list to service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts playback from the first track once the service is
                // bound. The flag is cleared so it fires only once.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds to the cache service, asks it to use the "Audio19717_cache.dat" index, and then runs
     * CacheStateTask to line the rows up with that index. A dropped connection clears the
     * connected flag and the store reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheConnected = true;
            cacheService.requestCache("Audio19717_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheStore = null;
        }
    };

    /**
     * Background reconciliation of the cache service's per-uri records with the list and the
     * player, run by updateCacheStatus after it sets activity. It returns Boolean true when any
     * record changed, and onPostExecute redraws the rows only then. The loop checks isCancelled on
     * each row, so a cancelled run stops at the next row.
     */
    final class CacheStateTask extends AsyncTask {
        Audio19717 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedItems;

            // Without a list or a bound cache service there is nothing to compare, so the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another list is playing, each row is compared with AudioItem.empty()
                    // instead of that list's current track, and the check at the end of the loop
                    // skips status marking because playlistPlaying is false.
                    boolean playlistPlaying = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changedItems = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Drop the cached flag when the cached file is missing or caching is off
                                if (cacheItem.complete && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changedItems = true;
                                }
                                CacheItem.ItemStatus state = cacheItem.status;
                                // With auto download on, a queued downloadable non-live track
                                // starts downloading with the same arguments as the plain Download
                                // menu entry, whose intent fallback sends AUTOPLAY false.
                                if (autoDownload && state == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.ItemStatus.PLAYING
                                        || state == CacheItem.ItemStatus.STREAMING)
                                        && (!playlistPlaying || !playItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changedItems = true;
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // live player each pass, and the change flag is set each time, so rows
                            // are redrawn on every run while the list plays or is paused.
                            if (playlistPlaying && playItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                                        changedItems = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                                        changedItems = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                                    changedItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the complete flags are checked; play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    changedItems = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changedItems = true;
                            }
                        }
                    }
                }
            } else {
                changedItems = false;
            }

            return changedItems;
        }

        /**
         * AsyncTask calls this instead of onPostExecute for a cancelled task, so a cancelled run
         * never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedItems = (Boolean) result;
            // The extra isCancelled test covers a cancel that lands after the work finished but
            // before this call.
            if (!isCancelled() && changedItems && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick the controller runs shows or hides currentTimeView according to blinkOn and then
     * flips it, which makes the elapsed time blink while the player is paused.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The view is left visible, so stopping mid-blink never leaves the time hidden.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Both indicators are drawn from the modes stored in preferences, which the getters read
     * before any list or service value.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Toolbar refresh item, found in onCreateOptionsMenu only when needRefresh is true and
     * otherwise null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps its refresh item; it is set for expandable lists, whose content comes
     * from the playlist manager.
     */
    private boolean needRefresh;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Expands the refresh item's action view; if the menu is not built yet the request is kept in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred request, so a later
     * menu build does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * First permission step on devices that need it: after the user agrees it opens the system
     * write-settings screen for this package, and onActivityResult then resumes with
     * requestStoragePermission using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must match the app's package name so the
                                // settings screen opens on this app's own switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app206338"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Runtime write-settings approval exists from API 23 (M); below that, writing is treated as
     * allowed and the settings screen is never opened.
     */
    private boolean canWriteSettings() {
        boolean versionIsHighEnoughForPermissionRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (versionIsHighEnoughForPermissionRequest) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is true, and onCreate reloads the list at
     * once when it is restored as true.
     */
    boolean showingTrackInfo;
    private TextView currentTimeView;
    /**
     * Cached title view; playTrackAt and onStop set it to null, and updateSeekBar rewrites the
     * title from the service whenever it is null.
     */
    private TextView trackTitleView;

    /**
     * Looks the view up on first use and keeps it; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one row: it moves the list's current index, and only when the adapter has an item
     * there and the service is connected does it hand the list to the service and start it with
     * the play action and TRACK_INDEX. Tapping row 3 sends TRACK_INDEX 3. Without a connected
     * service the index still moves but nothing plays.
     */
    private void playTrackAt(int startingPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(startingPosition);
        }
        // trackList is set in onCreate and is used here without a null check, so this must not run
        // before onCreate.
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(startingPosition);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", startingPosition);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar write the new now-playing
            // text, as it does whenever the view is null.
            trackTitleView = null;
            // Binding with the same intent makes onServiceConnected run later; when already bound,
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the repeat mode from the named preferences file, where "REPEAT_MODE" defaults to OFF.
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name. The
     * list, the service and OFF are consulted only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Rebuilds the list from resources through the playlist manager. An empty list carrying the
     * folder path, source, current modes and owner class is placed in the manager's static slot
     * before the service is started, so it is there when the EXPAND action is handled with the
     * four resource array ids. The manager saves the result to the JSON file and reports
     * PLAYLIST_EXPANDED or ERROR, while the toolbar shows progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19717_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.playlistPath = "Audio19717/playlist_206338_27966_19717";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio19717_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19717_track_files);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19717_track_titles);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19717_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19717_track_types);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19717_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Saves the current list by placing it in the manager's static slot and starting the SAVE
     * action with the JSON file name; PLAYLIST_SAVED is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.action.SAVE", null, this,
                Audio19717_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", "Audio19717_playlist.json");
        Audio19717_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list: the first call creates the adapter with this activity for the first
     * three arguments and the row layout, and later calls point the existing adapter at the new
     * list. It then scrolls to the row saved by saveListState in the activity's own preferences
     * file, which is separate from the named file holding the modes.
     */
    private void refreshList() {
        if (trackList != null) {

            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio19717));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(TRACK_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending auto-play starts only when the service is idle or paused on a different
            // list. A paused service on the same list is left paused.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean playlistsEqual = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row is fully
     * visible, for example on an empty list, so 0 is stored instead. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TRACK_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; list position and player state go
     * to the activity's own file from getPreferences.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app206338.AudioActivity";
    private static final String TRACK_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * True when the service holds a list with the same tracks as this screen's list, whatever its
     * playback state; this test decides whether the seek bar, the pause button and the service
     * broadcasts apply to this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.hasSameTracks(audioService.getPlaylist());
    }

    /**
     * Moves the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
     * player is playing, so the chain ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up again by updateSeekBar each time and set to null in onStop.
     */
    private SeekBar seekBar;

    /**
     * Mirrors player broadcasts on this screen's controls, but only while isPlaylistPlaying holds,
     * so news from a different list is ignored. STATE_CHANGED sets the buttons, seek bar and blink
     * for the new state and then redraws rows and cache state; other actions update the position,
     * the title or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not an AudioService.PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // Preparing shows the pause button and a zero position while the new track
                        // loads, with the title taken from the service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // A stopped player clears the title unless it already shows the
                            // no_track text; a null statusText is left alone too.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the row icons follow the
                    // player, then the cache records are lined up with the new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStatus();
                } else if ("com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev27966.app206338.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev27966.app206338.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Finds the seek bar if it is not cached yet, then puts it and the elapsed time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Set by the player connection and cleared only in onDestroy, so it can outlive the binding
     * between onStop and the next onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true in onStart as soon as the bind is requested, before the connection arrives, and
     * false after unbinding or a dropped connection.
     */
    private boolean cacheConnected;
    private CacheStateTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * A cached copy counts only when the cache service is bound, the uri is non-empty and the path
     * it reports exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Runs the cache state task again for the current list, cancelling one that still runs.
     */
    private void updateCacheStatus() {
        if (cacheTask != null) {
            // The old task is cancelled so its result is thrown away through onCancelled, and a
            // fresh task reads the current list and player state.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Brings the seek bar and times in line with the player. It is enabled only while this list is
     * the service's; a prepared player sets the maximum to the track duration, shows position and
     * total (with -1 shown as "0:00") and starts progressUpdater while playing. A fresh listener
     * is set on each call and seeks only for user drags while this list plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view, as after playTrackAt, makes the now-playing text be
                    // written again here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int newPosition, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button shows only when asked and this list is the one the service holds; otherwise
     * play shows. A playing service holding another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean nowShowPause = showPause && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri never differs.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the info dialog fields. With a real lookup result the song title goes under the track
     * title after two line breaks, and five status lines are built: online when result.status is
     * non-zero, then listeners, peak, maximum and bitrate. A null result or the one identical to
     * PlaylistResult.empty() leaves just the track title. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, PlaylistResult result) {
        if (result != null && result != PlaylistResult.empty()) {
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String onAir, offAir;
            onAir = getString(R.string.metadata_status_online);
            offAir = getString(R.string.metadata_status_offline);
            String statusString = (result.status != 0) ? onAir : offAir;

            trackInfoShoutcast =
                    statusString + newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A finished download that was asked to play plays its track, as a tap on its row does. Any
     * other news of the cache brings the rows and the context menu up to date.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no list every broadcast only refreshes cache state; otherwise a uri found in
            // the list plays that row.
            int position = playlist != null ? playlist.indexOf(AudioCacheService.getAutoplayUri(intent)) : -1;
            if (position != -1) {
                onTrackClicked(position);
            } else {
                updateCacheStatus();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives to
     * onSaveInstanceState and the next lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry stores the row position as its item id
     * and the action as its group id, which is how onContextItemSelected finds both. Entries
     * appear only for a valid row, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTION_CURRENT_TRACK, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
            addCacheMenuItems(menu, position, item);
        }
    }

    /**
     * The cache entries of a track, by the state of its cached copy: download (11, 12) while it
     * has none and none is queued, cancel (13) while it downloads, play, reset position and delete
     * (14, 18, 19) once it is cached. Pause and stop (16, 17) are added for the track this list is
     * playing.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
        if (item != null && item.isDownloadable()) {
            CacheItem.ItemStatus status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.ItemStatus.NONE;
            if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(OPTION_PLAY_FROM_LISTENED, position, 0, R.string.audio_context_menu_play);
                menu.add(OPTION_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(OPTION_DELETE_CACHED_FILE, position, 0, R.string.audio_context_menu_delete_cached_copy);
            } else if (status == CacheItem.ItemStatus.DOWNLOADING) {
                menu.add(OPTION_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (status != CacheItem.ItemStatus.QUEUED) {
                menu.add(OPTION_CACHE_FILE, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(OPTION_DOWNLOAD_FILE, position, 0, R.string.audio_context_menu_download);
            }
        }
        // isPlaylistPlaying already checks that audioService is set, so the calls after it cannot
        // meet a null service.
        if (isPlaylistPlaying() && playlist.isCurrentIndex(position) && !audioService.isStopped()) {
            if (audioService.isPlaying()) {
                menu.add(OPTION_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(OPTION_STOP, position, 0, R.string.audio_context_menu_stop);
        }
    }

    /**
     * Group ids for the sound and share entries; RINGTONE through ALARM_SOUND share their numbers
     * with the storage request codes 1 to 3, but the two sets are used in different places.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;

    /**
     * Dispatches a context menu pick by group id, with the row taken from the item id. An item id
     * of -1, or an unknown group, goes to the superclass. Sound entries run the permission chain:
     * on API 23 or later without write-settings approval the settings screen comes first, then the
     * storage prompt, and finally setAsRingtoneOrSound with the stored row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();

        if (position != -1) {
            int option = item.getGroupId();

            switch (option) {
                case RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
                        }
                    }
                    break;
                case SHARE:
                    if (shareEnabled) {
                        // The shared text is the track's listening text or, when that is empty,
                        // the listening_to text with the app title; no chooser opens without a
                        // list and a track.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = buildListeningText(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ResourceUtils.getTitle(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info only stores the track and opens the wait dialog; the lookup itself
                // starts in onPrepareDialog for DIALOG_PLEASE_WAIT.
                case OPTION_CURRENT_TRACK: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                }
                break;
                // Download and play: a bound cache service is called directly; otherwise the
                // download is sent as an intent with AUTOPLAY true, and when it finishes
                // AudioCacheServiceReceiver plays the row.
                case OPTION_CACHE_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case OPTION_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound service; with none, the pick is still
                // reported as handled.
                case OPTION_DELETE_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case OPTION_PLAY_FROM_LISTENED:
                    playTrackAt(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case OPTION_PLAY_FROM_BEGINNING:
                    playTrackAt(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the current row of this list while the service holds
                // the same tracks.
                case OPTION_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass()));
                    }
                    break;
                case OPTION_STOP:
                    if (audioService != null && playlist != null
                            && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass()));
                    }
                    break;
                // On the current row of the playing list this seeks the player to 0 and clears the
                // stored progress; on any other row only the stored progress is cleared, and only
                // while the cache service is bound. Rows are redrawn only when something changed.
                case OPTION_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean listenedChanged;
                        if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listenedChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            listenedChanged = true;
                        } else {
                            listenedChanged = false;
                        }
                        if (listenedChanged) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case OPTION_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev27966.app206338.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass answer directly rather than falling
                    // through to handled.
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its checks meant nothing was done.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons, restores the saved
     * dialog, title and refresh state, then gets the list either right away from resources or
     * through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio19717_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than taking
            // one from the stub. onToolbarSwatchReady looks the controls up by that id.
            stub.setInflatedId(View.NO_ID);
            // If the stub yields no view it is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code uses trackList without null
        // checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceUtils.getTitleResId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or the info dialog was open.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // While the manager is already loading or expanding for this screen no new request is
        // sent; its broadcast will deliver the list.
        if (!Audio19717_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19717_track_types, R.array.Audio19717_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, or reload right away when restoring track info
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built straight from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.playlistPath = "Audio19717/playlist_206338_27966_19717";
                Playlist.Builder resourceExpander = expander.addTracks(this,
                        R.array.Audio19717_track_files, R.array.Audio19717_track_titles,
                        R.array.Audio19717_track_descriptions, R.array.Audio19717_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes whether the list is expandable; a recreated screen keeps
            // the values it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19717_track_types, R.array.Audio19717_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio19717_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Starts with the theme-derived colors; onToolbarSwatchReady replaces them when the
        // toolbar colors arrive.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the string "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them each time
     * they are shown. Closing the info dialog with OK or cancel clears showingTrackInfo, so
     * onPrepareDialog stops filling it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case DIALOG_PLEASE_WAIT: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Canceling stops the task, so it delivers no result, and clears pendingItem.
                // The dialog is then removed so the next request starts fresh.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows the share action always on the toolbar when enabled and removes it otherwise. The
     * refresh item is kept only for lists that need refreshing, and a progress request made before
     * the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A cancelled task delivers no result, even if cancel(true) cannot interrupt it. pendingItem is
     * cleared so it is not saved as a pending lookup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink ticks on the main looper until it is stopped, so it ends with the screen.
        blinkHelper.stop();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Dropping the reference keeps calls after destruction away from the service object.
        audioService = null;
    }

    /**
     * Handles toolbar picks. The share text prefers the prepared player's now-playing text plus
     * its item's uri when shareable, then this list's current track, then the app title. Refresh
     * saves the scroll position before expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track label is not shared as if it were a track name; it is skipped
                    // so the fallback can apply.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ResourceUtils.getTitle(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries need a list; without one they are left unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and current track even when the screen is then killed
        // without a later callback.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills a dialog before it shows. For track info, each of artist, album, year, status and
     * description shows its heading, divider and text together when its field is non-empty and
     * hides all three otherwise. For the wait dialog it starts the lookup that fits the track, and
     * every result goes through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // An empty or null title shows the track_has_no_title text instead of
                            // a blank line.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position after the text is set
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting lets the text lay out first; scrolling before that would
                                // be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Live streams use the stream info task unless the uri failed last time; bundled
            // assets read their own file; anything else is fetched by uri. Each task is stored in
            // pendingTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        PlaylistCallback.Listener listener = new PlaylistCallback.Listener() {
                            @Override
                            public void onResult(PlaylistResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String uri, int errorCode) {
                                // A stream whose page could not be read or parsed is not fetched
                                // again.
                                lastBadHtml = uri;
                                onResult(PlaylistResult.empty());
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream that failed before shows at once with the empty result, so only
                        // its title and description appear.
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    pendingItem = item;
                    PlaylistCallback.Listener listener = new PlaylistCallback.Listener() {
                        @Override
                        public void onResult(PlaylistResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            // Before the playlist has loaded, as when the dialog is restored, the
                            // folder is the one the playlist is built with.
                            String folder = playlist != null ? playlist.folder : "Audio19717/playlist_206338_27966_19717";
                            // The asset path joins folder and uri with "/": folder
                            // "Audio19717/playlist_206338_27966_19717" and uri "a.mp3" give
                            // "Audio19717/playlist_206338_27966_19717/a.mp3", and a null or empty
                            // folder leaves the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the lookup is then dropped and the wait dialog removed.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Removal is posted because the dialog is still being prepared; it
                                // runs once the current message finishes.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        RemotePlaylistCallback task = new RemotePlaylistCallback(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PLEASE_WAIT);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes; with shuffle
     * stored as SHUFFLE the "on" entry is checked, and an unmatched repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission prompt. The row comes from pendingPosition because the system
     * result carries only the request code. An empty grant array, as when the request is
     * interrupted, or a denial does nothing, and every path clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_WRITE_STORAGE_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For an expandable list, a return to the screen refreshes ads and follows the manager's
     * stored status: EXPANDED runs the expansion again and SAVED reloads the saved file if it is
     * at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19717_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is handing over a non-configuration instance; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll is read from the live view only while
     * the info dialog shows; otherwise no scroll is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key "LastBad7Html" is read back with the same spelling in onCreate; both must change
        // together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is active or pending, starts and binds the cache service,
     * registers each receiver that is not yet registered, and refreshes the seek bar. Each
     * receiver field is null-checked so a repeated start does not register twice; onStop
     * unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app206338.audio.action.START",
                    null, this,
                    AudioService.class);
            // The bind intent carries the START action and PLAYER_TYPE 0, the same value the play
            // button sends.
            intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen runs, so the screen's cache index reaches it.
        // It is started first, so that a download goes on after the screen stops.
        if (!cacheConnected) {
            startService(new Intent("com.mivorio.dev27966.app206338.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheConnected = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app206338.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, AudioCacheService.getBroadcastFilter());
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds both services, unregisters all four receivers
     * and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio19717_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task is cancelled before the cache service reference is dropped below, and its loop
        // checks isCancelled on each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheService = null;
        }

        // A bind that has not connected yet is undone too. Unbinding resets both flags, so the
        // next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls' background untouched. The text color is still applied
        // to the icons and text.
        if (color != -1) {
            // The swatch color is kept in toolbarColor and painted on the music controls bar.
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private int toolbarColor;

    /**
     * A textColor of -1 means use the theme's foreground color. Any other value is used directly
     * as the active color. The inactive color is derived from the active one when the
     * theme resolves, and otherwise equals it.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            // A themeId of 0 means the toolbar_theme attribute did not resolve, so activeColor
            // keeps its previous value.
            if (themeId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }

        // Transport buttons, title and both times take the active color; the shuffle and repeat
        // indicators start inactive here and take the active color only when
        // updateShuffleIndicator or updateRepeatIndicator finds their mode on.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, redraws the indicator, stores
     * the mode and shows the message. Only SHUFFLE reorders; SEQUENTIAL just changes the mode
     * field. The service's list is shuffled too unless isEquivalent reports that it matches this
     * screen's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isEquivalent(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * Sends the repeat mode to the service and this list, redraws the indicator, stores the mode
     * with commit and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the standard icon with the inactive color; SHUFFLE only
     * recolors the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the standard icon but in the
     * active color, and OFF shows it inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service's list is
     * not equivalent to playlist and has different tracks from newPlaylist, nothing changes, so
     * another list keeps playing. With the same tracks, the current index is taken from the
     * service's list when it still points at the service's current item, otherwise from
     * newPlaylist by item and then by uri. With index 4 on item X in both, newPlaylist gets index
     * 4.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, so its rows and the
                // saved state match what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index, or
     * 0 without a list. Previous and next drive the service while this list plays and otherwise
     * only move this list's current row without starting playback. The repeat button cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();

            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev27966.app206338.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            } else if (resId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Returning from the system write-settings screen continues to the storage step when writing
     * is now allowed and a row is pending; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title string doubles as the analytics title.
        return getString(R.string.Audio19717_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // audio_main is this screen's layout; onCreate expects it to hold the recycler, the music
        // controls stub and the content ad area.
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
     * Takes the manager's results. LOADED and EXPANDED both adopt the list from the manager's
     * static slot with the stored modes, hand it to the service and redraw rows, cache state and
     * indicators; LOADED also saves it and refreshes the seek bar and blink. NOT_LOADED falls back
     * to expanding from resources, and an ERROR status of ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one: true when the service has no list or the same tracks, and
                // false without a connected service.
                boolean serviceListIsSame =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateCacheStatus();
                    updateModeIndicators();
                    savePlaylist();
                    // Only a service that held the old list, or none, receives the new list again,
                    // since applyPlaylist leaves a service with different tracks alone.
                    if (serviceListIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceListIsSame =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateCacheStatus();
                    updateModeIndicators();
                    if (serviceListIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager's slot held no list.
                hideRefreshAction();
            } else if (!"com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app206338.Audio19717.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; a missing
                    // extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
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
     * Clears the pending task and item first, so the finished lookup is no longer saved or
     * cancelled. The dialog work is posted to the handler, which was created with the activity and
     * so runs it on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    setTrackInfo(item, result);
                    // New info always opens at the top of the description, not at a scroll kept
                    // from a previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers TrackInfoFallbackRunnable, TrackInfoLoadedListener and
    // TrackInfoResultListener call these: drop the finished lookup, start the filled-in info at its
    // top, have dialog 2 made anew for the new fields, and show fetched metadata.
    static void clearTrackInfoLookup(Audio19717 owner) {
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio19717 owner) {
        owner.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog(Audio19717 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Static bridge to the instance method, so helpers holding only an Audio19717 reference can
     * show a lookup result.
     */
    static void showTrackInfo(Audio19717 owner, AudioItem item, PlaylistResult metadata) {
        owner.showTrackInfo(item, metadata);
    }
}
