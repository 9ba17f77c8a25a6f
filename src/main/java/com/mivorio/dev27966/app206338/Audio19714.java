/*
 * Shows one playlist as rows and controls playback through a bound AudioService. onCreate builds
 * the list from resource arrays, or asks Audio19714_PlaylistManager to load or expand it. That
 * result comes back as a broadcast that swaps the playlist field, refreshes the adapter and hands
 * the list to the service. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes both, so calls into the services here check for null first. Service
 * broadcasts and a background cache task keep the seek bar, mode indicators and rows in step, and
 * context-menu groups route the sound, share and cache actions.
 */
package com.mivorio.dev27966.app206338;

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

/**
 * Activity that lists the tracks of one playlist and controls playback through the bound
 * AudioService. The list is either built from resource arrays or loaded and expanded through
 * Audio19714_PlaylistManager. The context menu sets tracks as sounds, shares them and manages
 * their cached copies.
 */
public class Audio19714 extends MivorioActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener
{
    
    /**
     * Returned as the analytics activity type, and also the base from which the event name below
     * is built.
     */
    private static final String AUDIO_ACTIVITY_TYPE = "Audio";
    /**
     * Builds the event name from the type. "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return AUDIO_ACTIVITY_TYPE.toLowerCase() + "_event";
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    /**
     * Passed as the FILENAME extra of every load and save request to the playlist manager and of
     * every expand request, so all three read and write the same saved list.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio19714_playlist.json";
    
    /**
     * 50 is a startActivityForResult code. Codes 1 to 3 are permission request codes that also
     * select the sound type, and they equal the context-menu groups for ringtone, notification and
     * alarm.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The same three codes come back as permission request codes, and requestSaveWithPermission
     * and onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM in that order.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    
    /**
     * Name of the preferences file that holds only the shuffle and repeat mode names. It is
     * separate from the activity-private getPreferences file, which keeps the scroll row and the
     * playback index.
     */
    private static final String SHARED_PREFS_KEY = "com.mivorio.dev27966.app206338.AudioActivity";
    /**
     * Holds the ShuffleMode constant name. setShuffleMode writes it and getShuffleMode reads it
     * back through valueOf, so only exact constant names can be stored.
     */
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds the RepeatMode constant name. setRepeatMode writes it and getRepeatMode turns it back
     * into a constant with valueOf.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. The string values are the
     * real keys, so renaming one loses whatever was saved under the old key when the activity is
     * recreated.
     */
    private static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The value stored under this key is the uri of the last stream whose lookup failed. It is
     * used as it stands.
     */
    private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carries startProgressWhenReady across recreation, so a refresh progress asked for before the
     * menu existed is still shown by onCreateOptionsMenu afterwards.
     */
    private static final String INSTANCE_STATE_REFRESH_ACTION = "StartProgressWhenActionReady";
    /**
     * Carries needRefreshAction, which decides whether onCreateOptionsMenu keeps or removes the
     * refresh item.
     */
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Carries playlistExpandable. When a load is already running during recreation, onCreate keeps
     * the restored value and does not recompute it.
     */
    private static final String INSTANCE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Carries statusText, the last title text, so onCreate can show it again before the service
     * reconnects.
     */
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

    private static boolean sEnabled = true;
    /**
     * One helper is shared by every instance. isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
    /**
     * The last swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state, and the stop and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after a disconnect. serviceBound is the flag that follows the live connection.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * a receiver only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onStart right after bindService, before the connection arrives, so onStop unbinds
     * even a bind that never connected. It is cleared in onStop and on disconnect.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives and again after onStop. The context-menu cache
     * actions then fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one task is live. updateCacheStatus cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The view inflated for DIALOG_TRACK_INFO. It is kept so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved only while the dialog shows,
     * and onTrackInfoLoaded resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections, filled by fillTrackInfo and saved across recreation. A
     * null or empty text hides its section, except the title, which shows a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info lookup is pending. onSaveInstanceState saves it only in that case,
     * and onCreate uses its presence to pass a max age of 0 to the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the loading dialog or destroying the
     * activity can cancel it.
     */
    PlaylistCallback trackInfoTaskRef;
    /**
     * Uri of the last stream whose lookup reported an error. The field is volatile, so a write is
     * visible to reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make an expandable list. It chooses loading over direct
     * building in onCreate, enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service exist. onServiceConnected
     * and refreshPlaylistView are the two places that act on it and clear it.
     */
    private boolean pendingStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on every pause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item. It is null before the menu is created and for lists that
     * cannot be expanded, and the show and hide methods act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was still null. onCreateOptionsMenu
     * applies it once the item exists.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. onTrackInfoLoaded sets it, and both the
     * OK button and a cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list the rows show. onServiceConnected may replace it with the service's own object, and
     * the manager receiver with the manager's current playlist, so the same object can be shared
     * with those holders.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Looked up again in updateSeekBar, looked up only when missing in resetSeekBar, and cleared
     * in onStop. Code that reads it directly skips its work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves the title resource. That title is the last fallback for
     * shared text.
     */
    int appNameId = -1;
    /**
     * -1 in pendingRequestCode and pendingTrackPos means no sound request is waiting for a
     * permission.
     */
    private int pendingRequestCode = -1;
    /**
     * Parked track position for a sound request, read back after the permission steps. It is
     * always set and cleared together with pendingRequestCode.
     */
    private int pendingTrackPos = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the controls and for an enabled mode indicator, kept until
     * applyToolbarTheme derives one from the toolbar theme or the swatch text colour.
     */
    private int normalColor = -536870913;
    /**
     * Tint for a mode indicator that is off. applyToolbarTheme recomputes it every time
     * normalColor changes.
     */
    private int inactiveColor = -536870913;
    /**
     * Follows the live audio connection. It is set in onServiceConnected and cleared on disconnect
     * and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and left set after connecting.
     * onStop unbinds only when it is set, and then clears both flags.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches for the sound, share and share-menu entries. All start enabled, and nothing
     * in this class turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. Each tick applies the current value to the time label and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity.
     * Dialog work is posted through it so that it runs after the current callback returns.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 when no default display is returned.
     */
    private int lastRotation = -1;
    
    /**
     * Keys in the activity's private preferences, written by savePreferences and read by
     * refreshPlaylistView.
     */
    private static final String PLAYLIST_INDEX = "listIndex";
    /**
     * Saved as the name of the playlist's PlaybackState constant.
     */
    private static final String PLAYLIST_STATE = "playerState";
    /**
     * Saved as the playlist's current index, which is -1 when the list has no current track.
     */
    private static final String PLAYLIST_TRACK = "currentTrack";

    /**
     * Passed to requestCache when the cache service connects, so that service loads this screen's
     * cache index.
     */
    private static final String AUDIO_DATA_FILE_NAME = "Audio19714_cache.dat";
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false ;}
    
    @Override
    protected boolean isParentReachable() { return sParentChecker.isReachable( this, "material" ); }
    
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    /**
     * The class names come from the activity_000_classes string array resource, so the list is set
     * by resources, not by code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio19714_activity_title );
    }
    
    /**
     * Bound in onStart and playTrackAt and unbound in onStop. serviceBinding and serviceBound
     * together keep a second bind from starting while one is pending or active.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder carries a reference to the service. It is read once here and kept until
            // onDestroy clears it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set only after audioService is assigned, so a true serviceBound always comes with a
            // usable reference.
            serviceBound = true;
            
            // The seek bar is refreshed before the playlists are reconciled below, so this first
            // refresh still compares the service's list with the activity's own list.
            updateSeekBar();
            
            // A service that is already paused shows the blinking time display as soon as the
            // activity reconnects.
            if( audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }
            
            if( (playlist != null) && (audioService != null) )
            {
                // Read once, and this same reference is used for the adoption below.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty list with the same tracks, the activity
                // adopts the service's object so both share one current index. If the service has
                // no list or an empty one, the activity's list is pushed to it. A non-empty
                // service list with different tracks is left alone.
                if( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
                {
                    // If the service already holds the same tracks, adopt its playlist.
                    if( playlist.hasSameTracks( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // Every hand-over of a list to the service in this class also sets
                        // resumePosition to 0 and turns autoplay off.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay( false );
    
                        // The adapter switches to the same service object, so the rows read the
                        // index that the service moves.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay( false );
                }
                
                // A start requested before the connection existed plays the first track now, and
                // only once.
                if( pendingStart )
                {
                    // playTrackAt sets the index, hands the list over and starts playback.
                    // pendingStart is cleared afterwards, so a second connection does not play
                    // again.
                    playTrackAt( 0 );
                    pendingStart = false;
                }
            }
            
            // Both indicators are redrawn from the stored modes on every connection, whether or
            // not the list was reconciled.
            updateModeIndicators();
        }
        
        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the bound flag is reset. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // As with the audio binder, the service instance is read from the binder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            
            // This sets the flag that onStart already set early. The disconnect callback and
            // onStop clear it.
            cacheBound = true;
            // The cache index file is loaded as soon as the cache service connects.
            cacheService.requestCache( AUDIO_DATA_FILE_NAME );
            // The first status pass starts only now, because CacheStatusTask does nothing while
            // cacheService is null.
            updateCacheStatus();
        }
        
        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // cacheService is left as it was here. onStop is what clears it.
            cacheBound = false;
            cacheStore = null;
        }
    };
    
    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        // Each tick applies blinkVisible and then flips it, so two ticks bring the label back to
        // where it was. Nothing happens while the label has not been looked up.
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                if( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );
    
    /**
     * Reschedules itself every 1000 ms while the service reports playing, so the loop ends by
     * itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    // The position is in the same unit as the bar's maximum, which updateSeekBar
                    // takes from getDuration.
                    int pos = audioService.getCurrentPosition();
                    // -1 is treated as no position, and the time text then shows 0:00.
                    if( pos != -1 )
                    {
                        seekBar.setProgress( pos );
                        setCurrentTimeText( TimeFormatter.format(
                                pos ) );
                    }
                    else
                    {
                        // The value -1 itself is passed to the bar in this branch, while the label
                        // shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTimeText( "0:00" );
                    }

                    if( audioService.isPlaying() )
                    {
                        // Posting on the seek bar runs the next tick on the UI thread one second
                        // later. This post is how the loop keeps going, so it stops with the first
                        // tick that finds playback not running.
                        seekBar.postDelayed(
                                progressUpdater,
                                DateUtils.SECOND_IN_MILLIS );
                    }
                }
            }
        }
    };
    
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
	    // The base onCreate runs first, and every findViewById below depends on the layout that is
	    // in place after it.
	    super.onCreate( savedInstanceState );
	
	    setToolbarTitle( R.string.Audio19714_activity_title );

        ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
        // The stub is inflated here. NO_ID keeps the id declared in the inflated layout instead of
        // replacing it with the stub's id.
        if( (musicControlsStub != null) )
        {
            // The controls layout is chosen here, not by the stub, so the stub in audio_main can
            // stay generic.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(
                    ViewStub.NO_ID );
            // inflate replaces the stub in the hierarchy, so later lookups find the inflated
            // controls and no longer the stub.
            View musicControls = musicControlsStub.inflate();
            if( musicControls == null )
            {
                musicControlsStub.setVisibility( View.GONE );
            }
        }

        // Buttons are looked up once and cached. updatePlayPauseButtons repeats the same lookup
        // when the field is still null.
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        // A view missing from the layout is simply left without a listener.
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleButton != null )
        {
            shuffleButton.setOnClickListener( this );
        }
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if( repeatButton != null )
        {
            repeatButton.setOnClickListener( this );
        }

	    // The layout must contain R.id.recycler, because the next lines use it without a null
	    // check.
	    recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // A fixed size tells RecyclerView that adapter changes do not change its own dimensions,
        // so adding or refreshing rows does not resize the list.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        
        // -1 marks the title resource as not yet resolved.
        if( appNameId == -1 )
        {
            // Resolved once. ResourceUtils.getTitle later turns it into the app title used as
            // fallback share text.
            appNameId = ResourceUtils.getTitleResId( this );
        }

        // Becomes true when the restored state shows that an info lookup was interrupted.
        boolean gettingInfo = false;
        
        if( savedInstanceState != null )
        {
            // Restores the track-info state. A saved trackInfoItem means a lookup was running, and
            // that forces the playlist load below to use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean( INSTANCE_STATE_SHOWING_TRACK_INFO );
            // The last failed stream uri survives recreation, so that stream is still not fetched
            // again.
            lastBadHtml = savedInstanceState.getString( INSTANCE_STATE_LAST_BAD_HTML );
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable( INSTANCE_STATE_GETTING_TRACK_INFO );
            if( trackInfoItem != null )
            {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( INSTANCE_STATE_TRACK_INFO_DESCRIPTION );
            // Defaults to 0 when no offset was saved, which is the case whenever the dialog was
            // not showing.
            trackInfoScrollY = savedInstanceState.getInt( INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0 );
            
            // The last title text is shown at once and stored again by setTrackTitle, so the title
            // is right before the service reconnects.
            statusText = savedInstanceState.getString( INSTANCE_STATE_STATUS_TEXT );
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }
            
            // These three flags are restored here, but the branch below overwrites
            // needRefreshAction and playlistExpandable unless a manager load is already running.
            startProgressWhenReady = savedInstanceState.getBoolean( INSTANCE_STATE_REFRESH_ACTION );
            needRefreshAction = savedInstanceState.getBoolean( INSTANCE_STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( INSTANCE_STATE_PLAYLIST_EXPANDABLE );

        }

        pendingStart = false;
        
        // The max age is one day. It becomes 0 while track info is being fetched or shown.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        // If the playlist manager is already loading or expanding, no new request is made and the
        // activity waits for its broadcast. Otherwise an expandable playlist is loaded
        // asynchronously, and a plain one is built directly from the resource arrays.
        if( !Audio19714_PlaylistManager.isLoading( this ) )
        {
            // Recomputed on every create when no load is running, so it always follows the current
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio19714_track_types,
                    R.array.Audio19714_track_files );
            if( playlistExpandable )
            {
                // needRefreshAction keeps the refresh item in the options menu, so the user can
                // re-expand this list.
                needRefreshAction = true;
                // For example, a restored lookup or open dialog passes 0, and otherwise
                // DAY_IN_MILLIS is passed, which is 86,400,000 ms.
                loadPlaylist( ((gettingInfo || showingTrackInfo) ? 0 : maxAge) );
            }
            else
            {
                // A plain list is built synchronously from four parallel resource arrays.
                // onPrepareDialog uses the same path as its fallback asset folder.
                Playlist.Builder builder = new Playlist.Builder( this );
                // This path string also appears in expandPlaylist and onPrepareDialog, and all
                // three places have to match.
                builder.playlistPath = "Audio19714/playlist_206338_27966_19714";
                Playlist.Builder filled = builder.addTracks(
                        this,
                        R.array.Audio19714_track_files, R.array.Audio19714_track_titles,
                        R.array.Audio19714_track_descriptions, R.array.Audio19714_track_types );
                // The built list starts in the stored shuffle and repeat modes and records this
                // class's name as its owner.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();

                // The field must be set before refreshPlaylistView, which passes it to the
                // adapter.
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start during a running load, expandability is recomputed. After
            // recreation the restored flags are used as they are.
            if( savedInstanceState == null )
            {
                // During a fresh start the running load does not say whether the list is
                // expandable, so it is worked out from the arrays. needRefreshAction follows it.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio19714_track_types,
                        R.array.Audio19714_track_files );
                // A list that cannot be expanded loses the refresh item.
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for an expansion in progress, not for a plain load.
            if( Audio19714_PlaylistManager.isExpanding( this ) )
            {
                // With no menu yet, this only records the request in startProgressWhenReady.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        // The content ad goes into the contentAdLayout container of this layout.
        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.setupContentAd(
                this,
                adContainer );

        // The rotation is taken from the default display of the window manager.
        WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if( display != null )
        {
            // Stored in lastRotation, which stays -1 when no display is returned.
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarTheme to derive the text colour from the toolbar theme.
        applyToolbarTheme( -1 );
    }
    
    @Override
    protected void onDestroy()
    {
        // The base teardown runs first. The services were already unbound and the receivers
        // unregistered in onStop, so only local references remain to be dropped here.
        super.onDestroy();
        // The blink ticks on the main looper until it is stopped, so it ends with the screen.
        blinker.stop();
        
        // A running track-info lookup is cancelled and released along with the activity.
        if( trackInfoTaskRef != null )
        {
            // Cancelling with true may interrupt the worker thread of the lookup.
            trackInfoTaskRef.cancel( true );
            trackInfoTaskRef = null;
        }

        // The pending item is dropped together with the task, so no listener callback can find it
        // afterwards.
        trackInfoItem = null;
        
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        // The base onPause runs first, and the scroll row and playback index are then written with
        // commit.
        super.onPause();
        
        // Scroll position and playback index are written on every pause so refreshPlaylistView can
        // restore them.
        savePreferences();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity hands over state for recreation.
        retainingConfig = false;
    }
    
    // Update play/pause buttons and the progress display
    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference. The controls are enabled only while the service plays this activity's
        // playlist.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        // Without a seek bar in the layout, nothing else in this method runs, including the button
        // update.
        if( seekBar != null )
        {
            // The audioService check comes first, and isPlayingCurrentPlaylist repeats it before
            // the playlists are compared.
            if( (audioService != null) && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );

                // Before the service is prepared there is no duration, so the bar only goes back
                // to 0.
                if( audioService.isPrepared() )
                {
                    // The bar's range becomes the track duration, so progress values and seek
                    // targets use the service's position unit.
                    seekBar.setMax( audioService.getDuration() );
                    // titleView is null after playTrackAt or onStop, which forces the title to be
                    // re-read from the service here.
                    if( titleView == null )
                    {
                        // The title is reloaded only when titleView was cleared, so text already
                        // shown is not rewritten on every refresh.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    
                    int curPos = audioService.getCurrentPosition();
                    if( curPos != -1 )
                    {
                        seekBar.setProgress( curPos );
                        setCurrentTimeText( TimeFormatter.format(curPos) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    
                    // A duration of -1 is shown as 0:00.
                    int totalDuration = audioService.getDuration();
                    if( totalDuration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format(totalDuration) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    // Starts the once-per-second progress loop.
                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(
                                progressUpdater,
                                DateUtils.SECOND_IN_MILLIS );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener replaces the previous one on each call, so only one listener is
                // ever attached.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only react to changes made by the user.
                        if( fromUser && (audioService != null) )
                        {
                            // Seek only when the service is playing this playlist.
                            if( isPlayingCurrentPlaylist() )
                            {
                                // The bar's progress is passed straight to seekTo, since the bar's
                                // range is the service's duration.
                                audioService.seekTo(
                                        progress );
                            }
                            // The time label follows the drag even when the service plays another
                            // list and no seek happens.
                            setCurrentTimeText( TimeFormatter.format(progress) );
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }
                    
                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                // Play and pause visibility follow the service state on every refresh of an
                // enabled bar.
                updatePlayPauseButtons( audioService.isPlaying() );
                
            }
            else
            {
                // When this list is not the one playing, the bar is disabled and keeps whatever
                // value it last had.
                seekBar.setEnabled( false );
            }
        }
        
    }

    /**
     * Puts the seek bar and the time label back to zero.
     */
    private void resetSeekBar()
    {
        // Unlike updateSeekBar, this keeps a bar that is already cached and looks it up only when
        // the field is null.
        if( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTimeText( "0:00" );
    }

    private void startBlinking()
    {
        // Called when a connection, a Paused broadcast or a loaded list finds the service paused
        // on this list.
        if( blinker != null )
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time label visible, so a stop during the hidden phase of the
        // blink does not leave it hidden.
        if( (blinker != null) && (currentTimeView != null) )
        {
            // The blinker is stopped only once currentTimeView has been looked up. Before that no
            // blink ticks change anything.
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are drawn from the modes stored in preferences, not from the playlist
        // fields.
        updateShuffleIndicator( getShuffleMode() );
        updateRepeatIndicator( getRepeatMode() );
    }

    /**
     * Extra and action names shared with SetRingtoneService. setItemAsSound fills the three
     * extras, and onStart registers for the two broadcasts.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev27966.app206338.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET  = "com.mivorio.dev27966.app206338.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app206338.SetRingtoneService.ERROR";

    @Override
    protected void onResume()
    {
        super.onResume();
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the write-settings screen: a granted permission resumes the parked sound
        // request, and a refusal drops it. -1 in either parked field means nothing is waiting.
        if( requestCode == REQUEST_WRITE_SETTINGS )
        {
            // resultCode is ignored here. canWriteSettings asks the system again, so only a real
            // grant counts.
            if( canWriteSettings() )
            {
                if( (pendingRequestCode != -1) && (pendingTrackPos != -1) )
                {
                    // requestSaveWithPermission parks the two values again, so they stay set until
                    // the storage step finishes.
                    requestSaveWithPermission( pendingRequestCode, pendingTrackPos );
                }
            }
            else
            {
                // Without the grant, the request is dropped and nothing is set.
                pendingRequestCode = -1;
                pendingTrackPos = -1;
            }
        }
        // The superclass receives every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    private void savePreferences()
    {
        // Nothing is saved before the layout manager exists. The first fully visible row is
        // stored, and NO_POSITION (no row fully visible, e.g. an empty list) is stored as 0.
        if( layoutManager != null )
        {
            // A row only partly visible at the top does not count, so the stored row is the first
            // one fully shown.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisible == RecyclerView.NO_POSITION )
            {
                firstVisible = 0;
            }

            // getPreferences is private to this activity and separate from the SHARED_PREFS_KEY
            // store used for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    // Read back by refreshPlaylistView, which scrolls to this row after every
                    // adapter refresh.
                    editor.putInt( PLAYLIST_INDEX, firstVisible );
    
                    if( playlist != null )
                    {
                        // playerState must be non-null, because its name is stored.
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString( PLAYLIST_STATE, state.name() );
                        // May be -1 when the list has no current track, and it is stored as it is.
                        int track = playlist.getCurrentIndex();
    
                        editor.putInt( PLAYLIST_TRACK, track );
                    }
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }
    
    private boolean canWriteSettings()
    {
        // Starts as true, so on older systems the sound request goes straight to the storage step.
        boolean rc = true;
        
        // Before API 23 there is no runtime grant for writing system settings, so writing is
        // assumed to be allowed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            // Reports whether the user has allowed this app to change system settings.
            rc = Settings.System.canWrite( this );
        }
        
        return rc;
    }
    
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean rc = false;

        // The item id is the track position and the group id selects the action. An id of -1 and
        // unknown groups are left to the superclass.
        final int trackPos = item.getItemId();
        // For example, picking the alarm entry on the row at position 5 arrives as item id 5 in
        // group 3, which asks for track 5 as the alarm sound.
        if( trackPos != -1 )
        {
            // The group numbers are the same literals that onCreateTrackContextMenu and
            // addCacheMenuItems pass to menu.add.
            final int group = item.getGroupId();
            switch( group )
            {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Permission
                // to write system settings is checked first. Without it the request is parked and
                // the user is sent to the system settings.
                case 1:
                {
                    // A disabled sound type does nothing, but the selection is still reported as
                    // handled.
                    if( ringtoneEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            requestSaveWithPermission(
                                    REQUEST_WRITE_STORAGE_RINGTONE,
                                    trackPos );
                        }
                        else
                        {
                            requestWriteSettingsPermission( REQUEST_WRITE_STORAGE_RINGTONE, trackPos );
                        }
                    }
                    // Returning true consumes the selection whether or not the action ran, so
                    // these groups never reach the superclass.
                    rc = true;
                    break;
                }
                case 2:
                {
                    if( notificationSoundEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            requestSaveWithPermission(
                                    REQUEST_WRITE_STORAGE_NOTIFICATION,
                                    trackPos );
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    REQUEST_WRITE_STORAGE_NOTIFICATION,
                                    trackPos );
                        }
                    }
                    rc = true;
                    break;
                }
                case 3:
                {
                    if( alarmSoundEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            requestSaveWithPermission(
                                    REQUEST_WRITE_STORAGE_ALARM,
                                    trackPos );
                        }
                        else
                        {
                            requestWriteSettingsPermission( REQUEST_WRITE_STORAGE_ALARM, trackPos );
                        }
                    }
                    rc = true;
                    break;
                }
                // Shares the track's now-playing text. Without a playlist or item only a toast is
                // shown.
                case 4:
                {
                    if( shareEnabled )
                    {
                        // sendIntent stays null on each failure path, so startActivity runs only
                        // with an intent that was built.
                        Intent sendIntent = null;
                        if( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem(
                                    trackPos );
                            if( audioItem != null )
                            {
                                // The text is already wrapped in listening_to, or is empty when
                                // the item has neither a title nor a uri.
                                String shareText = buildNowPlayingText( audioItem );
                                // For an empty text, the app title is shared instead, wrapped in
                                // listening_to like the normal text.
                                if( shareText.length() == 0 )
                                {
                                    String title = ResourceUtils.getTitle(
                                            this,
                                            appNameId );
                                    shareText = getString(
                                            R.string.listening_to,
                                            title );
                                }
                                sendIntent = new Intent( Intent.ACTION_SEND );
                                sendIntent.setType( "text/plain" );
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText );
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }
                        if( sendIntent != null )
                        {
                            startActivity( sendIntent );
                        }
                    }
                    rc = true;
                    break;
                }
                // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                {
                    if( playlist != null )
                    {
                        AudioItem infoAudioItem = playlist.getItem(
                                trackPos );
                        if( infoAudioItem != null )
                        {
                            infoAudioItem.type.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads this field to
                            // choose the lookup.
                            trackInfoItem = infoAudioItem;
                            // The loading dialog is managed by the activity, so onPrepareDialog
                            // runs on every show and starts a new lookup each time.
                            showDialog( DIALOG_LOADING_TRACK_INFO );
                        }
                    }
                    rc = true;
                    break;
                }
                // Group 11 downloads the track into the cache with autoplay, and group 12 does so
                // without. Live streams and items that are not cacheable are skipped. Without a
                // bound cache service the request is sent to AudioCacheService as an intent.
                case 11:
                {
                    if( (playlist != null) && (trackPos != -1) )
                    {
                        AudioItem audioItem = playlist.getItem(
                                trackPos );
                        if( audioItem != null )
                        {
                            // Download entries do nothing for streams and for items that cannot be
                            // downloaded, even if they were chosen.
                            if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                            {
                                if( cacheService != null )
                                {
                                    // The second argument is false in every startDownload call
                                    // here. The third matches the AUTOPLAY extra of the fallback
                                    // intent, true for this group.
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            true );
                                }
                                else
                                {
                                    // The fallback intent starts AudioCacheService directly,
                                    // carrying the uri and the autoplay choice as extras.
                                    Intent intent = new Intent(
                                            "com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class );
                                    intent.putExtra(
                                            "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                            audioItem.uri );
                                    intent.putExtra(
                                            "com.mivorio.dev27966.app206338.extra.AUTOPLAY",
                                            true );
                                    startService( intent );
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                case 12:
                {
                    if( (playlist != null) && (trackPos != -1) )
                    {
                        AudioItem audioItem = playlist.getItem(
                                trackPos );
                        if( audioItem != null )
                        {
                            if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                            {
                                if( cacheService != null )
                                {
                                    // Same call as group 11, with autoplay false.
                                    cacheService.startDownload(audioItem.uri,
                                            false,
                                            false );
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev27966.app206338.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class );
                                    intent.putExtra(
                                            "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                            audioItem.uri );
                                    intent.putExtra(
                                            "com.mivorio.dev27966.app206338.extra.AUTOPLAY",
                                            false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                // A download is cancelled only through a bound cache service. While it is unbound
                // the request is dropped.
                case 13:
                {
                    if( (playlist != null) && (trackPos != -1) )
                    {
                        // Cancelling has no intent fallback, so it needs a bound cache service.
                        if( cacheService != null )
                        {
                            AudioItem audioItem = playlist.getItem(
                                    trackPos );
                            if( audioItem != null )
                            {
                                cacheService.cancelDownload(
                                        audioItem.uri );
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14:
                {
                    if( trackPos != -1 )
                    {
                        // playTrackAt moves this list's index first and then starts the service
                        // only when the adapter has an item at that position.
                        playTrackAt( trackPos );
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                }
                case 15:
                {
                    if( trackPos != -1 )
                    {
                        playTrackAt( trackPos );
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                }
                // Groups 16 and 17 pause or stop playback, and only when the service plays this
                // playlist and the row is its current track.
                case 16:
                {
                    // Group 16 is offered only while the service plays this list's current track,
                    // but the checks are repeated at selection time.
                    if( (audioService != null) && (playlist != null) )
                    {
                        // See if we are playing the current playlist
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if( playlist.hasSameTracks(svcPlaylist) )
                        {
                            // Yes.  Is the selected item the current one?
                            if( playlist.isCurrentIndex(trackPos) )
                            {
                                // Yes - so pause it
                                audioService.resumePosition = 0;
                                // Autoplay is turned off before the pause intent is sent.
                                audioService.setAutoPlay( false );
                                // Pause goes to the service as an intent addressed to its own
                                // class, built from the action name the service supplies.
                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                                startService( intent );
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                case 17:
                {
                    if( (audioService != null) && (playlist != null) )
                    {
                        // See if we are playing the current playlist
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if( playlist.hasSameTracks(svcPlaylist) )
                        {
                            // Yes.  Is the selected item the current one?
                            if( playlist.isCurrentIndex(trackPos) )
                            {
                                // Yes - so stop playing
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay( false );
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass() );
                                startService( intent );
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                // Resets the stored position to 0. For the track currently playing from this list,
                // the service also seeks to 0. For any other track only the cache position is
                // reset, and only when the cache service is bound.
                case 18:
                {
                    if( (audioService != null) && (playlist != null) )
                    {
                        // Becomes true when any stored position was reset, and only then are the
                        // rows redrawn.
                        boolean changed = false;
                        // Is the selected item the current item of the playlist being played?
                        if( playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPos) )
                        {
                            // Yes - so reset the seek to zero.
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay( false );
                            // The service jumps to the start of the track now playing.
                            audioService.seekTo( 0 );
                            if( cacheService != null )
                            {
                                // The cached resume position of the same uri is reset too, when
                                // the cache service is bound.
                                cacheService.setProgress(playlist.getUri(trackPos),
                                        0 );
                            }
                            changed = true;
                        }
                        else if( cacheService != null )
                        {
                            cacheService.setProgress(playlist.getUri(trackPos),
                                    0 );
                            changed = true;
                        }
                    
                        if( changed )
                        {
                            // All rows are redrawn, because the reset position lives outside the
                            // adapter.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                // Deletes the cached copy, through the bound service or else by an intent to
                // AudioCacheService.
                case 19:
                {
                    if( (playlist != null) && (trackPos != -1) )
                    {
                        AudioItem audioItem = playlist.getItem(
                                trackPos );
                        if( audioItem != null )
                        {
                            // Deleting through a bound service and deleting by intent carry the
                            // same uri.
                            if( cacheService != null )
                            {
                                cacheService.deleteItem(
                                        audioItem.uri );
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev27966.app206338.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                intent.putExtra(
                                        "com.mivorio.dev27966.app206338.extra.FROM_URI",
                                        audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    rc = true;
                    break;
                }
                default:
                {
                    // Unknown groups return the superclass answer directly and skip rc.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            // Items without a track position belong to the superclass.
            rc = super.onContextItemSelected( item );
        }
        return rc;
    }
    
    /**
     * Parks the request (sound type code plus track position) and offers to open the system
     * write-settings screen. The answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS. Declining or cancelling the dialog clears the parked request.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackPos )
    {
        // The two values are parked first, because the answer comes back later through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackPos = trackPos;

        // The same listener handles both buttons, and a cancel has its own listener, so every way
        // out of the dialog is covered.
        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // onActivityResult then checks canWriteSettings again and resumes
                                // the parked request only if access is now granted.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The package URI opens the settings page for this app only.
                                intent.setData( Uri.parse( "package:com.mivorio.dev27966.app206338" ) );
                                startActivityForResult(
                                        intent,
                                        REQUEST_WRITE_SETTINGS );
                                break;
                            }
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative and any other button value both drop the parked request.
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackPos = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackPos = -1;
                    }
                }
        );
        
    }
    
    /**
     * This is the second step of setting a sound and needs WRITE_EXTERNAL_STORAGE. If it is
     * already granted, the sound is set at once and the parked request is cleared. Otherwise the
     * system prompt is shown, preceded by an explanation when Android asks for one, and the result
     * arrives in onRequestPermissionsResult.
     */
    private void requestSaveWithPermission( int requestCode, int trackPos )
    {
        pendingRequestCode = requestCode;
        pendingTrackPos = trackPos;
        
        // This storage check is the second gate, after write-settings access.
        if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Explain first, then ask the user for the permission.
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The parked code is reused as the permission request code
                                        // so the result maps back to the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio19714.this,
                                                new String[ ]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                        break;
                                    }
                                    
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackPos = -1;
                                        break;
                                    }
                                }
                                
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackPos = -1;
                            }
                        }
                );
                
            }
            else
            {
                // The request code carries the sound type. For example, 3 comes back for an alarm,
                // and onRequestPermissionsResult maps it to TYPE_ALARM.
                ActivityCompat.requestPermissions(
                        this,
                        new String[ ]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode );
            }
        }
        else
        {
            // When access is already granted, the sound is set right away and no callback is
            // awaited.
            switch( requestCode )
            {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                {
                    setItemAsSound( trackPos, RingtoneManager.TYPE_RINGTONE );
                    break;
                }
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                {
                    setItemAsSound( trackPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_STORAGE_ALARM:
                {
                    setItemAsSound( trackPos, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }
            
            // The parked request ends here, since nothing waits for a callback any more.
            pendingRequestCode = -1;
            pendingTrackPos = -1;
        }
        
    }
    
    /**
     * Request codes 1 to 3 double as sound types. The track position comes from the parked
     * argument, so it must still be set when the result arrives. Both parked fields are cleared
     * afterwards for every request code, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
            {
                // An empty grant array means the request was interrupted, and it is treated as a
                // refusal.
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    // pendingTrackPos still holds the parked position, because the fields are
                    // cleared only after the switch.
                    setItemAsSound( pendingTrackPos, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
            {
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setItemAsSound( pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM:
            {
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setItemAsSound( pendingTrackPos, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                // Other request codes go to the superclass, and the parked fields are still
                // cleared below.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingTrackPos = -1;
    }
    
    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        // The dialog is built and shown directly rather than through showDialog, so it is not kept
        // when the activity is recreated.
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu );
        // When sharing is enabled, the share item is always shown in the toolbar with the share
        // icon.
        if( shareMenuEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        // The refresh item exists only for expandable playlists. A progress start requested before
        // the menu existed is applied now.
        if( needRefreshAction )
        {
            // Kept in a field so showRefreshAction and hideRefreshAction can reach the item later.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false );
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Check marks are set from the stored modes each time the menu is prepared, so they follow
        // changes made with the indicator buttons.
        MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if( shuffleMenu != null )
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if( shuffleSubMenu != null )
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                final Playlist.ShuffleMode mode = getShuffleMode();
                // For example, a stored SHUFFLE checks shuffle_mode_on, and SEQUENTIAL checks
                // shuffle_mode_off.
                final int itemId =
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleSubMenu.findItem( itemId );
                if( modeMenuItem != null )
                {
                    modeMenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
        if( repeatMenu != null )
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if( repeatSubMenu != null )
            {
                // ONE_TRACK maps to repeat_mode_single. OFF and any other value map to
                // repeat_mode_off.
                final Playlist.RepeatMode mode = getRepeatMode();
                final int itemId;
                switch( mode )
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem( itemId );
                if( modeMenuItem != null )
                {
                    modeMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        
        switch( item.getItemId() )
        {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Without a service, nothing is stopped, but the item is still reported as
                // handled.
                if( audioService != null )
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Preferences are saved before expanding so the scroll position can be restored
                // when the new list arrives.
                savePreferences();
                // Expansion starts from an empty list, and the result arrives later as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // The share text is chosen in this order: the service's now-playing text (skipped
                // when it equals the "no track" string) plus the item's uri when shareable; else
                // the playlist's current item; else the app title.
                String shareText = "";
                // For example, a prepared service with now-playing text "Song" and a shareable
                // item gives listening_to filled with "Song", then a space and the item's uri.
                if( (audioService != null) && audioService.isPrepared() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if( (nowPlaying != null) &&
                            (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)) )
                    {
                        shareText = getString(
                                R.string.listening_to,
                                nowPlaying );
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( (audioItem != null) &&
                            audioItem.isUrlShareable() )
                    {
                        if( shareText.length() > 0 )
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    // Used only when the service is not prepared and this list has a current
                    // index. -1 skips it, and the app title is used.
                    shareText = buildNowPlayingText( playlist.getCurrentItem() );
                }
                
                if( shareText.length() == 0 )
                {
                    String title = ResourceUtils.getTitle(
                            this,
                            appNameId );
                    shareText = getString(
                            R.string.listening_to,
                            title );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        shareText );
                startActivity( shareIntent );
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the superclass also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null );
                
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null );

                break;
            }
            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_single:
            {
                // Without a playlist, nothing is stored and the item goes on to the superclass.
                if( playlist != null )
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null );
                    handled = true;
                }
                
                break;
            }
            case R.id.repeat_mode_all:
            {
                if( playlist != null )
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null );
                    handled = true;
                }
                
                break;
            }
            case R.id.repeat_mode_off:
            {
                if( playlist != null )
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null );
                    handled = true;
                }
                
                break;
            }

        }

        // The superclass is asked only about items not handled here.
        return handled || super.onOptionsItemSelected( item );
    }
    
    /**
     * Applies the repeat mode to the service and to the local playlist, updates the indicator, and
     * stores the mode under SHARED_PREFS_KEY, where getRepeatMode reads it back. A null or empty
     * toastText shows nothing.
     */
    private void setRepeatMode( Playlist.RepeatMode newMode, String toastText )
    {
        // The service is updated first and then the local list. Either may be missing, and then
        // only the indicator and the stored name change.
        if( audioService != null )
        {
            audioService.setRepeatMode(
                    newMode );
        }
        if( playlist != null )
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator( newMode );
        
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS_KEY,
                MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( PREFS_KEY_REPEAT_MODE, newMode.name() );
                // commit writes before returning, so a getRepeatMode right after reads the new
                // name.
                editor.commit();
            }
        }
        
        if( (toastText != null) && (toastText.length() > 0) )
        {
            showToast( toastText );
        }
    }
    
    private void updateRepeatIndicator( Playlist.RepeatMode newMode )
    {
        ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatView != null )
        {
            // inactiveColor holds the dimmed colour from ThemeUtils.getInactiveColor. The
            // indicators use it when the mode is off and use normalColor when it is on.
            switch( newMode )
            {
                case OFF:
                {
                    // OFF and unknown modes both use the plain repeat icon tinted with
                    // inactiveColor.
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case ONE_TRACK:
                {
                    // ONE_TRACK switches to the repeat-one icon in the active colour.
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary ) );
                    repeatView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                default:
                {
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
        
    }
    
    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is shuffled
     * separately only when isEquivalent does not match it to the local one. The mode is stored
     * under SHARED_PREFS_KEY.
     */
    private void setShuffleMode( Playlist.ShuffleMode newMode, String toastText )
    {
        if( playlist != null )
        {
            // The mode is stored on the local list before the service's list is looked at.
            playlist.shuffleMode = newMode;
            if( newMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if( audioService != null )
        {
            svcPlaylist = audioService.getPlaylist();
        }

        if( svcPlaylist != null )
        {
            // The service's list gets the new mode even when it holds other tracks.
            svcPlaylist.shuffleMode = newMode;
            if( newMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // For example, when the two lists are equivalent only the local list is shuffled.
                // A service list with other content, or no local list, shuffles the service's list
                // too.
                if( (playlist == null) || !svcPlaylist.isEquivalent(playlist) )
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( newMode );

        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS_KEY,
                MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( PREFS_KEY_PLAYLIST_MODE, newMode.name() );
                editor.commit();
            }
        }

        if( (toastText != null) && (toastText.length() > 0) )
        {
            showToast( toastText );
        }

    }
    
    private void updateShuffleIndicator( Playlist.ShuffleMode newMode )
    {
        ImageButton shuffleView = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleView != null )
        {
            switch( newMode )
            {
                case SEQUENTIAL:
                {
                    // SEQUENTIAL and unknown modes reset the icon and dim it.
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case SHUFFLE:
                {
                    // SHUFFLE keeps the current drawable and only changes its tint.
                    shuffleView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                default:
                {
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }
    
    private void showToast( String msg )
    {
        // Null or empty text shows nothing, which lets the menu handlers pass null for a silent
        // change.
        if( (msg != null) && (msg.length() > 0) )
        {
            // One Toast is reused, so quick taps replace its text instead of queuing separate
            // toasts.
            if( toast == null )
            {
                // Created with empty text, and setText below fills in each message.
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null )
            {
                toast.setText( msg );
                toast.show();
            }
        }
    }
    
    /**
     * "Current" means the service's list has the same tracks. It need not be the same object.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // The prev and next buttons, the seek listener, the service receiver and the cache menu
        // all check this before acting on the service.
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.hasSameTracks(audioService.getPlaylist())));
    }
    
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause is shown only while this playlist is playing. Every other case shows play.
        final boolean show = (isPlaying && isPlayingCurrentPlaylist());
        // The buttons are looked up lazily as in onCreate, and they always get opposite
        // visibilities.
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            if( show )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            if( show )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }
    
    /**
     * A textColor of -1 derives normalColor as the contrast colour of the toolbar theme. If the
     * theme attribute is missing, normalColor keeps its previous value. inactiveColor starts as
     * normalColor and is dimmed when a toolbar theme exists.
     */
    private void applyToolbarTheme( int textColor )
    {
        if( textColor == -1 )
        {
            // A themeResId of 0 is treated as no toolbar theme.
            int themeResId = ThemeUtils.getResourceIdAttr(
                    this,
                    R.attr.toolbar_theme );
            if( themeResId != 0 )
            {
                normalColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeColor(
                        this,
                        themeResId ) );
            }
        }
        else
        {
            normalColor = textColor;
        }

        // Without a toolbar theme both colours stay equal, so an indicator looks the same on and
        // off.
        inactiveColor = normalColor;
        int themeResId = ThemeUtils.getResourceIdAttr(
                this,
                R.attr.toolbar_theme );
        if( themeResId != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemeColor(
                    this,
                    themeResId ), normalColor );
        }

        ImageView playView = (ImageView) findViewById( R.id.play );
        if( playView != null )
        {
            playView.setColorFilter(
                    normalColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if( pauseView != null )
        {
            pauseView.setColorFilter(
                    normalColor,
                    PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitleView = (TextView) findViewById( R.id.track_title );
        if( trackTitleView != null )
        {
            trackTitleView.setTextColor( normalColor );
        }
        TextView currentView = (TextView) findViewById( R.id.time_current );
        if( currentView != null )
        {
            currentView.setTextColor( normalColor );
        }

        ImageView prevView = (ImageView) findViewById( R.id.prev );
        if( prevView != null )
        {
            prevView.setColorFilter(
                    normalColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView nextView = (ImageView) findViewById( R.id.next );
        if( nextView != null )
        {
            nextView.setColorFilter(
                    normalColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleView != null )
        {
            // The indicators start dimmed here. updateModeIndicators then tints enabled modes with
            // normalColor.
            shuffleView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatView != null )
        {
            repeatView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN );
        }

        TextView totalView = (TextView) findViewById( R.id.time_total );
        if( totalView != null )
        {
            totalView.setTextColor( normalColor );
        }

    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return AUDIO_ACTIVITY_TYPE;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout in which onCreate looks up every view.
        setContentView( R.layout.audio_main );
    }
    
    /**
     * Receives playback broadcasts from the service. Everything is ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The action is read before the playlist check, but it is used only inside it.
            final String action = intent.getAction();
            // Broadcasts that arrive before the service connects fail this check and are dropped.
            if( isPlayingCurrentPlaylist() )
            {
                if( "com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action) )
                {
                    // The state arrives as the name of a PlaybackState constant.
                    final String statusExtra = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( statusExtra );
                    switch( state )
                    {
                        case Preparing:
                        {
                            // Preparing shows pause before playback starts and resets the time to
                            // 0:00.
                            if( (audioService != null) )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );
                            stopBlinking();
                            if( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        }
                        case Stopped:
                        {
                            // A stop clears the bar and the time label.
                            resetSeekBar();

                            updatePlayPauseButtons( false );

                            stopBlinking();
                            // The title is cleared on stop unless it already shows the "no track"
                            // text.
                            if( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                            {
                                setTrackTitle( "" );
                            }

                            break;
                        }
                        case Playing:
                        {
                            // updateSeekBar sets the new duration and starts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            // Paused shows play and starts the blink. The progress loop ends by
                            // itself because isPlaying is now false.
                            updatePlayPauseButtons( false );
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // Rows are refreshed after every state change so the list reflects the current
                    // track and its state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // All rows are redrawn after every state change.
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                    // Cache entries are reconciled too, since the playing item's cache status
                    // depends on the playback state.
                    updateCacheStatus();
                }
                else if( "com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED".equals(action) )
                {
                    // Position broadcasts are ignored while the bar has not been looked up.
                    if( seekBar != null )
                    {
                        // Defaults to 0 when the extra is missing.
                        final int position = intent.getIntExtra("com.mivorio.dev27966.app206338.extra.SEEK_POSITION", 0);
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format(position) );
                    }
                }
                else if( "com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    // The text comes from the intent, not from the service.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. While playback is stopped, other
                    // text is blanked unless the title already shows "no track".
                    if( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if( (audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                    {
                        nowPlayingText = "";
                    }
                    // For example, text "Song" arriving while the service is stopped and the title
                    // shows "Radio" is blanked to "".
                    setTrackTitle( nowPlayingText );
                }
                else if( "com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED".equals(action) )
                {
                }
                else if( "com.mivorio.dev27966.app206338.broadcast.ERROR".equals(action) )
                {
                    // Only a message that is present replaces the title.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE");
                    if( errorMessage != null )
                    {
                        setTrackTitle( errorMessage );
                    }
                }
            }
        }
    }

    /**
     * A finished download that was asked to play plays its track, as a tap on its row does. Any
     * other news of the cache brings the rows and the context menu up to date.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // For example, if the intent's autoplay uri is the third track, index 2 is played as
            // if the row had been tapped. Without a list or a match, the result is -1.
            final int index = (playlist != null) ? playlist.indexOf( AudioCacheService.getAutoplayUri(intent) ) : -1;
            if( index != -1 )
            {
                onTrackClicked( index );
            }
            else
            {
                updateCacheStatus();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // These are the two actions registered for this receiver in onStart.
            if( BROADCAST_RINGTONE_SET.equals(action) )
            {
            }
            else if( BROADCAST_ERROR.equals(action) )
            {
            }
        }
    }

    /**
     * Receives results from Audio19714_PlaylistManager. The playlist itself is taken from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // Both the loaded and the expanded branches get the new list from the manager's static
            // slot, not from the intent.
            if( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before the playlist field is replaced below, so it compares
                // the service's list with the previously shown playlist. A service with no list
                // counts as active.
                boolean playlistActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameTracks(playlist));
                // The modes are read from preferences before the swap and forced onto the new list
                // below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null here means nothing happens on this broadcast.
                Playlist receivedPlaylist = Audio19714_PlaylistManager.getCurrentPlaylist();
                if( receivedPlaylist != null )
                {
                    // From here on the field and the manager's slot refer to the same object.
                    playlist = receivedPlaylist;
                    // Modes from preferences override whatever the loaded list carried, so the
                    // stored choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // May move the new list's index to the service's current track and hand it
                    // over to the service.
                    syncServicePlaylist( playlist );
                    
                    refreshPlaylistView();
                    updateCacheStatus();
                    
                    // Sync loaded state w/indicators
                    updateModeIndicators();
    
                    // The loaded list is written back through the playlist manager after the modes
                    // have been applied.
                    savePlaylist();

                    // Uses the comparison made before the swap, so a service that played the
                    // earlier version of this list, or had none, now receives the loaded list.
                    if( playlistActive )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
    
                    // Runs after the service holds the new list, so isPlayingCurrentPlaylist
                    // compares against it.
                    updateSeekBar();
                    
                    // A paused service starts the blink again after a reload.
                    if( (audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused) )
                    {
                        startBlinking();
                    }
                }
            }
            else if( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A saved playlist that could not be loaded is rebuilt by expanding the resource
                // list.
                expandPlaylist();
            }
            else if( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is computed before the field is replaced, for the same reason as in the
                // PLAYLIST_LOADED branch.
                boolean playlistActive = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio19714_PlaylistManager.getCurrentPlaylist();
                if( receivedPlaylist != null )
                {
                    // Same steps as the loaded branch, except that no save is requested, since the
                    // expand request asked the manager to save after expanding.
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateCacheStatus();
                    updateModeIndicators();

                    // Hands over the expanded list under the same rule as in the loaded branch.
                    if( playlistActive )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is hidden even when no playlist came back, so it stops once
                // an expansion finishes.
                hideRefreshAction();
            }
            else if( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // Only ERROR_EXPANDING is acted on. A status name that matches no PlaylistStatus
                // constant makes valueOf throw.
                final String statusExtra = intent.getStringExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS" );
                if( statusExtra != null )
                {
                    // A null status skips this switch.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
                    switch( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Does nothing without a bound service or a new playlist. If the service holds a different
        // list without the same tracks, the method returns before handing anything over, so the
        // service keeps playing its own list.
        if( (audioService != null) && (newPlaylist != null) )
        {
            // With no service list, the new list is handed over directly below, without index
            // matching.
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.validate();
                // Callers have already set the field playlist to newPlaylist, so this compares the
                // service's list with the new one.
                if( !servicePlaylist.isIdentical(playlist) )
                {
                    // A service list with other tracks is left alone, and the method ends here.
                    if( !servicePlaylist.hasSameTracks(newPlaylist) )
                    {
                        return;
                    }
                    // Find the same item in the passed list...
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first by equality and then by uri. An index the new list rejects leaves its
                    // current index unchanged.
                    if( (targetIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem()) )
                    {
                        // Looked up again when the service's own index does not point at its
                        // current item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            targetIndex = newPlaylist.indexOf( currentItem );
                        
                            if( targetIndex == -1 )
                            {
                                // The uri lookup catches an item that is not equal but has the
                                // same uri.
                                targetIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            targetIndex = -1;
                        }
                    }
                    // For example, if the service plays uri x at index 4 of its list and x sits at
                    // 2 in the new list, the new list's index becomes 2.
                    if( newPlaylist.isValidIndex(targetIndex) )
                    {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that reaches here hands the new list over and sets resumePosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
    
    @Override
    public void onClick( View v )
    {
        if( v != null )
        {
            final int viewId = v.getId();
            // Play hands the whole list to the service and starts it at the list's current index.
            if( viewId == R.id.play )
            {
                if( audioService != null )
                {
                    // Play hands over this list even when the service plays another one, unlike
                    // prev and next.
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    // Without a playlist the index extra is 0. Otherwise it is the current index,
                    // which may be -1.
                    int playPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra( "com.mivorio.dev27966.app206338.extra.TRACK_INDEX", playPosition );
                    playIntent.putExtra( "com.mivorio.dev27966.app206338.extra.PLAYER_TYPE", 0 );

                    startService( playIntent );
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( (viewId == R.id.pause) )
            {
                // Pause and stop are sent whatever list the service plays.
                if( audioService != null )
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if( (viewId == R.id.stop) )
            {
                if( audioService != null )
                {
                    // Stop is sent the same way as the stop item of the options menu.
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if( (viewId == R.id.prev) )
            {
                // When the service plays another list, prev and next only move this list's cursor
                // and redraw the rows. Nothing starts playing.
                if( isPlayingCurrentPlaylist() )
                {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( prevIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        // previous and next move only this list's cursor. The rows are redrawn so
                        // they show the new position.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( (viewId == R.id.next) )
            {
                if( isPlayingCurrentPlaylist() )
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if( playlist != null )
                    {
                        // MANUAL is the reason passed for a button tap.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( (viewId == R.id.indicator_shuffle) )
            {
                // The toast describes the new state: coming from SEQUENTIAL, shuffle is turned on.
                final Playlist.ShuffleMode mode = getShuffleMode();
                // The message describes the state after the tap.
                int toastTextId =
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.string.audio_shuffle_is_on :
                                R.string.audio_shuffle_is_off;
                // The stored mode is flipped. SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                setShuffleMode( (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE :
                        Playlist.ShuffleMode.SEQUENTIAL, getString(toastTextId ) );
            }
            else if( viewId == R.id.indicator_repeat )
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch( mode )
                {
                    case OFF:
                    {
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;
                    }
                    // A mode outside the three cycle values is left unchanged.
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to what the manager did while the activity was stopped.
        // EXPANDED triggers a new expansion, and SAVED reloads with a 24-hour max age. Other
        // statuses leave the list as it is.
        if( playlistExpandable )
        {
            // The ad refresh happens only for expandable lists, together with the reload.
            AdHelper.refresh();
            PlaylistStatus managerStatus = Audio19714_PlaylistManager.getStatus( this );
            // The manager's status is read once and decides between expanding and loading.
            if( managerStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( managerStatus == PlaylistStatus.SAVED )
            {
                // Loads with a 24-hour max age, that is 86,400,000 ms.
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }
    
    /**
     * The manager reads the list through setCurrentPlaylist, so it must be set before the service
     * starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.SAVE",
                null,
                this,
                Audio19714_PlaylistManager.class );
        // Saves under the same file name that loadPlaylist reads.
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        // Set in the manager's static slot before the service is started, so the list is there
        // when the save runs.
        Audio19714_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }
    
    /**
     * Asks the manager to load the saved file with the given maximum age in milliseconds. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxLoadTimeInMilliSecs )
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.LOAD",
                null,
                this,
                Audio19714_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        // 0 is passed after a restored info lookup, and DAY_IN_MILLIS otherwise.
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadTimeInMilliSecs );
        startService( intent );
    }


    private void refreshPlaylistView()
    {
        if( recyclerView != null )
        {
            // The adapter is created once. Later calls only swap its playlist.
            if( recyclerView.getAdapter() == null )
            {
                // The activity fills three constructor arguments and implements both listener
                // interfaces the rows report to. The row layout is specific to this screen.
                recyclerView.setAdapter( new TrackListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio19714 ) );
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.setPlaylist(
                            playlist );
                }
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if( prefs != null )
            {
                // Scrolls back to the row saved by savePreferences, or to 0 when nothing was
                // saved.
                int index = prefs.getInt( PLAYLIST_INDEX, 0 );
                // Scrolls to the row that savePreferences stored, for example 7, or to 0 when
                // nothing was saved.
                if( layoutManager != null )
                {
                    layoutManager.scrollToPosition( index );
                }
            }

            // A pending start plays the first track only when the service is stopped, or paused on
            // another list. The flag is cleared either way.
            if( pendingStart && (playlist != null) && (audioService != null) )
            {
                boolean playlistActive = playlist.hasSameTracks(audioService.getPlaylist());
                // For example, a stopped service plays track 0, a service paused on this same list
                // does nothing, and a playing service does nothing either.
                if( audioService.isStopped() || (audioService.isPaused() && !playlistActive) )
                {
                    playTrackAt( 0 );
                }
                pendingStart = false;
            }
        }
    }
    
    /**
     * The playlist index is set even when nothing can play. Playback starts only when the adapter
     * has an item at idx and the service exists.
     */
    private void playTrackAt( int idx )
    {
        if( playlist != null )
        {
            // The index moves even when no playback can start.
            playlist.setCurrentIndex( idx );
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter's item decides, so a position past the end leaves the service untouched.
        AudioItem track = (adapter != null) ? adapter.getItem( idx ) : null;
        
        if( (track != null) && (audioService != null) )
        {
            // The service gets the whole list plus the start index, which matches the index set
            // above.
            audioService.setPlaylist( playlist );
            audioService.resumePosition = 0;
            audioService.setAutoPlay( false );
            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            // The index extra is the same position set on the list.
            startIntent.putExtra( "com.mivorio.dev27966.app206338.extra.TRACK_INDEX", idx );
            startService( startIntent );
        
            // Clearing titleView forces updateSeekBar to refresh the title from the service.
            titleView = null;
            
            // If not yet bound, binds with the play intent, and the connection callback then
            // updates the seek bar.
            if( !serviceBound )
            {
                // serviceBinding is set so that onStop later unbinds this connection.
                serviceBinding = true;
                bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound, the bar is refreshed now rather than on a connection
                // callback.
                updateSeekBar();
            }

        }
    }
    
    @Override
    public void onTrackClicked( int trackPos )
    {
        // Negative positions are ignored.
        if( trackPos >= 0 )
        {
            playTrackAt( trackPos );
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Entries use the action as group id and the track position as item id, and
     * onContextItemSelected relies on both. Invalid positions get no entries.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int trackPos )
    {
        if( (playlist != null) && playlist.isValidIndex(trackPos) )
        {
            final AudioItem audioItem = playlist.getItem(
                    trackPos );

            if( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                // Track info, group 6, is offered only when the item exists.
                menu.add(
                        6, trackPos, 0,
                        R.string.audio_context_menu_track_info );
            }
            else
            {
                // Without an item only the generic title is set. The sound and share entries are
                // still added, and they fail later with a toast.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio.
            if( ringtoneEnabled && isCellularAvailable() )
            {
                menu.add(
                        1, trackPos, 0,
                        R.string.audio_context_menu_ringtone );
            }
            // Notification and alarm entries do not depend on a phone radio.
            if( notificationSoundEnabled )
            {
                menu.add(
                        2, trackPos, 0,
                        R.string.audio_context_menu_notification_sound );
            }
            if( alarmSoundEnabled )
            {
                menu.add(
                        3, trackPos, 0,
                        R.string.audio_context_menu_alarm_sound );
            }
            if( shareEnabled )
            {
                menu.add(
                        4, trackPos, 0,
                        R.string.audio_context_menu_share );
            }
            // The cache entries come after the sound and share entries, in the order the menu
            // shows them.
            addCacheMenuItems( menu, trackPos, audioItem );
        }
    }

    /**
     * The cache entries of a track, by the state of its cached copy: download (11, 12) while it has
     * none and none is queued, cancel (13) while it downloads, play, reset position and delete (14, 18, 19) once it is
     * cached. Pause and stop (16, 17) are added for the track this list is playing.
     */
    private void addCacheMenuItems( ContextMenu menu, int trackPos, AudioItem audioItem )
    {
        if( (audioItem != null) && audioItem.isDownloadable() )
        {
            // Without a bound cache service the status is NONE and isCached is not asked, so the
            // download entries are offered.
            CacheItem.ItemStatus status = (cacheService != null) ? cacheService.getStatus( audioItem.uri ) : CacheItem.ItemStatus.NONE;
            // A cached copy wins over any status, so play, reset and delete are offered.
            if( (cacheService != null) && cacheService.isCached( audioItem.uri ) )
            {
                menu.add( 14, trackPos, 0, R.string.audio_context_menu_play );
                menu.add( 18, trackPos, 0, R.string.audio_context_menu_reset_position );
                menu.add( 19, trackPos, 0, R.string.audio_context_menu_delete_cached_copy );
            }
            else if( status == CacheItem.ItemStatus.DOWNLOADING )
            {
                menu.add( 13, trackPos, 0, R.string.audio_context_menu_cancel_download );
            }
            else if( status != CacheItem.ItemStatus.QUEUED )
            {
                // A QUEUED item gets no entries, since its download is already pending.
                menu.add( 11, trackPos, 0, R.string.audio_context_menu_download_and_play );
                menu.add( 12, trackPos, 0, R.string.audio_context_menu_download );
            }
        }
        // isPlayingCurrentPlaylist ensures that the service and the playlist are non-null before
        // the rest of the condition uses them.
        if( isPlayingCurrentPlaylist() && playlist.isCurrentIndex( trackPos ) && !audioService.isStopped() )
        {
            if( audioService.isPlaying() )
            {
                // Pause appears only while playing, and stop whenever the service is not stopped.
                menu.add( 16, trackPos, 0, R.string.audio_context_menu_pause );
            }
            menu.add( 17, trackPos, 0, R.string.audio_context_menu_stop );
        }
    }
    
    /**
     * Starts expansion from an empty playlist that carries only path, source, modes and owner. The
     * manager fills it from the resource arrays and saves it afterwards. Progress stays on until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio19714_PlaylistManager.class );
        Playlist.Builder builder = new Playlist.Builder( this );
        // The same path is used when the plain list is built in onCreate.
        builder.playlistPath = "Audio19714/playlist_206338_27966_19714";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The empty list goes into the static slot that the receiver later reads the expanded
        // result from.
        Audio19714_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19714_track_files );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19714_track_titles );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19714_track_descriptions );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19714_track_types );
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        // The manager saves after expanding, so no separate save request is sent here.
        intent.putExtra( "com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // Progress is shown after the service is started. Before the menu exists, this only
        // records the request.
        showRefreshAction();
    }
    
    /**
     * Before the options menu exists, the request is remembered and then applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        // With the item present, its action view is expanded and the pending flag is cleared.
        if( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction()
    {
        if( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem);
        }

        // The pending flag is cleared even without an item, so a hidden request is not replayed by
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }
    
    private void setCurrentTimeText( String text )
    {
        // Cached after the first lookup. Unlike titleView and seekBar, this view is not cleared in
        // onStop.
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }
    
    private void setTotalTimeText( String text )
    {
        if( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }
    
    private void setTrackTitle( String text )
    {
        // Remembered so it can be restored with the instance state
        statusText = text;

        // titleView is null after onStop and after playTrackAt, so the next title write looks it
        // up again.
        if( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if( titleView != null )
        {
            titleView.setText( text );
        }
    }
    
    /**
     * Requires mounted external storage. A live stream cannot be used, and a ringtone cannot be
     * set on a device without a phone radio. Other requests go to SetRingtoneService with the
     * item, the playlist folder and the sound type.
     */
    private void setItemAsSound( int trackPos, int type )
    {
        String state = Environment.getExternalStorageState();
        // Without mounted storage, no sound of any type is set.
        if( Environment.MEDIA_MOUNTED.equals(state) )
        {
            if( playlist != null )
            {
                AudioItem audioItem = null;
                // An invalid position leaves the item null and leads to the could-not-get-item
                // toast.
                if( playlist.isValidIndex(trackPos) )
                {
                    audioItem = playlist.getItem(trackPos);
                }
                if( audioItem != null )
                {
                    // The stream message names the requested type through getSoundTypeName, for
                    // example the alarm sound.
                    if( audioItem.type.isLiveStream() )
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type) ),
                                Toast.LENGTH_LONG ).show();
                    }
                    else if( !isCellularAvailable() && (type == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // The item goes into the intent as a parcelable, the same way
                        // onSaveInstanceState stores one.
                        Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
                        ringtoneIntent.putExtra( EXTRA_AUDIO_ITEM, audioItem );
                        ringtoneIntent.putExtra( EXTRA_AUDIO_FOLDER, playlist.folder );
                        ringtoneIntent.putExtra( EXTRA_RINGTONE_TYPE, type );
                        startService( ringtoneIntent );
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type) ),
                    Toast.LENGTH_LONG ).show();
        }
    }
    
    /**
     * Accepts only the three RingtoneManager types used by the context menu. Any other value
     * throws.
     */
    private String getSoundTypeName( int type )
    {
        String rc;
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                rc = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                rc = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                rc = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Any type other than the three RingtoneManager values reaches here.
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }
        
        return rc;
    }
    
    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE reports no radio.
     */
    private boolean isCellularAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService( Context.TELEPHONY_SERVICE );
        // For example, a device with no phone radio reports PHONE_TYPE_NONE, so this returns false
        // and the ringtone entry is not offered.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Reconciles cache entries with the playlist and the playback state in the background. owner
     * must be set before execute. The result is true when any entry changed, and that triggers a
     * redraw of the rows.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * The activity whose fields the task reads and writes during its background pass.
         */
        Audio19714 owner;
        
        @Override
        protected final Object doInBackground( Object[ ] params )
        {
            boolean changed = false;
            
            if( (owner.playlist != null) && (owner.cacheService != null) )
            {
                // Both preference switches are read once at the start of a pass.
                final boolean allowOfflinePlayback = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                
                if( owner.audioService != null )
                {
                    // Compares this list with the service's list as they are at this moment.
                    boolean playlistActive = owner.playlist.hasSameTracks(owner.audioService.getPlaylist());
                    // When this list is not the one playing, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingAudioItem = (playlistActive ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty());
                    
                    // The count is taken once, so the loop assumes the list keeps its size during
                    // the pass.
                    final int count = owner.playlist.size();
                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // early.
                    for( int i = 0; (i < count) && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = owner.playlist.getItem( i );
                        if( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            boolean playingCurrentItem = (audioItem.isSameAs(playingAudioItem));
                            if( owner.cacheService.contains(fromUri) )
                            {
                                // contains was just true for this uri, so the entry is read
                                // without a null check.
                                CacheItem item = owner.cacheService.getItem( fromUri );
                                // A completed entry loses its complete flag when offline playback
                                // is off or its cached file no longer exists.
                                if( item.complete )
                                {
                                    if( !allowOfflinePlayback )
                                    {
                                        owner.cacheService.setComplete( fromUri, false );
                                        changed = true;
                                    }
                                    else if( (owner.cacheService == null) ||
                                            (fromUri == null) ||
                                            (fromUri.length() <= 0) ||
                                            !new File(owner.cacheService.getPath(fromUri) ).exists() )
                                    {
                                        // A null or empty uri, or a cached file missing on disk,
                                        // also clears the complete flag.
                                        owner.cacheService.setComplete( fromUri, false );
                                        changed = true;
                                    }
                                }
                                // The status is read after the completeness check, and it decides
                                // between starting a download and stopping a stale play state.
                                CacheItem.ItemStatus status = item.status;
                                // Queued entries start downloading only when auto download is on.
                                // Entries still marked playing or streaming are set to STOPPED
                                // unless they are the item now playing from this list.
                                if( autoDownload &&
                                        (status == CacheItem.ItemStatus.QUEUED) )
                                {
                                    // For example, with auto download on, a QUEUED entry for a
                                    // downloadable item that is not a stream starts downloading
                                    // without autoplay.
                                    if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                    {
                                        owner.cacheService.startDownload(
                                                audioItem.uri,
                                                false,
                                                false );
                                    }
                                }
                                else if( ((status == CacheItem.ItemStatus.PLAYING) ||
                                        (status == CacheItem.ItemStatus.STREAMING) ) )
                                {
                                    // For example, a STREAMING entry from a track that is no
                                    // longer current becomes STOPPED, and the pass is marked
                                    // changed.
                                    if( !playlistActive || !playingCurrentItem )
                                    {
                                        owner.cacheService.setStatus( fromUri, CacheItem.ItemStatus.STOPPED );
                                        changed = true;
                                    }
                                }
                            }
                            // The item playing from this list gets STREAMING, PLAYING or PAUSED,
                            // depending on the service's state.
                            if( playlistActive && playingCurrentItem )
                            {
                                // The item now playing from this list gets its status written on
                                // every pass while the service plays or pauses, so each such pass
                                // reports a change.
                                if( owner.audioService.isPlaying() )
                                {
                                    if( owner.audioService.isStreaming() )
                                    {
                                        owner.cacheService.setStatus( fromUri, CacheItem.ItemStatus.STREAMING );
                                        changed = true;
                                    }
                                    else 
                                    {
                                        owner.cacheService.setStatus( fromUri, CacheItem.ItemStatus.PLAYING );
                                        changed = true;
                                    }
                                }
                                else if( owner.audioService.isPaused() )
                                {
                                    owner.cacheService.setStatus( fromUri, CacheItem.ItemStatus.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the completeness check runs.
                    final int count = owner.playlist.size();
                    // Without the audio service only completeness is checked. No status is changed
                    // and no download is started.
                    for( int i = 0; (i < count) && !isCancelled(); i++ )
                    {
                        AudioItem audioItem = owner.playlist.getItem( i );
                        if( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            if( owner.cacheService.contains(fromUri) )
                            {
                                CacheItem item = owner.cacheService.getItem( fromUri );
                                if( item.complete )
                                {
                                    if( !allowOfflinePlayback )
                                    {
                                        owner.cacheService.setComplete( fromUri, false );
                                        changed = true;
                                    }
                                    else if( (owner.cacheService == null) ||
                                            (fromUri == null) ||
                                            (fromUri.length() <= 0) ||
                                            !new File(owner.cacheService.getPath(fromUri) ).exists() )
                                    {
                                        owner.cacheService.setComplete( fromUri, false );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                
            }
            // The Boolean is boxed into the Object result that onPostExecute unboxes.
            return changed;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute( Object o )
        {
            // The cast relies on doInBackground always returning a Boolean.
            final Boolean changed = (Boolean) o;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if( !isCancelled() && changed && (owner.recyclerView != null) )
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the cache status task again for the current list, cancelling one that still runs.
     */
    private void updateCacheStatus()
    {
        if( cacheStatusTask != null )
        {
            // Cancelling with true may interrupt the earlier pass, and its result is not used to
            // redraw rows.
            cacheStatusTask.cancel( true );
        }
        cacheStatusTask = new CacheStatusTask();
        // owner must be set before execute, because doInBackground uses it without a check.
        cacheStatusTask.owner = this;
        cacheStatusTask.execute();
    }

    /**
     * The stored mode wins. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is returned. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode newMode = null;

        String existingMode;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS_KEY,
                MODE_PRIVATE );
        if( prefs != null )
        {
            // The default name OFF is returned when nothing is stored, so valueOf never receives
            // null. For example, a stored "ALL_TRACKS" gives ALL_TRACKS.
            existingMode = prefs.getString( PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name() );
            newMode = Playlist.RepeatMode.valueOf( existingMode );
        }

        // newMode is null only when no preferences object was returned.
        if( newMode == null )
        {
            if( playlist != null )
            {
                newMode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                newMode = audioService.getRepeatMode();
            }
            else
            {
                newMode = Playlist.RepeatMode.OFF;
            }
        }
        return newMode;
    }

    /**
     * The stored mode wins. The fallbacks to the playlist, the service and SEQUENTIAL apply only
     * when no preferences object is returned. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode newMode = null;
        
        String existingMode;
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS_KEY,
                MODE_PRIVATE );
        if( prefs != null )
        {
            // The default SEQUENTIAL covers a first run with nothing stored.
            existingMode = prefs.getString( PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() );
            newMode = Playlist.ShuffleMode.valueOf( existingMode );
        }
        
        // Reached only when there is no preferences object, and then the playlist and the service
        // are tried in turn.
        if( newMode == null )
        {
            if( playlist != null )
            {
                newMode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                newMode = audioService.getShuffleMode();
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newMode;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // trackInfoItem is saved only while a lookup is running. onCreate uses its presence to
        // know that a lookup was interrupted.
        if( trackInfoItem != null )
        {
            outState.putParcelable( INSTANCE_STATE_GETTING_TRACK_INFO, trackInfoItem );
        }
        // Saved so that a failed stream is still skipped after recreation.
        outState.putString( INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml );

        outState.putBoolean( INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the dialog only while it is showing. Otherwise no offset
        // is saved and onCreate restores 0.
        if( showingTrackInfo && (trackInfoView != null) )
        {
            View scroller = trackInfoView.findViewById( R.id.scrollview );
            if( scroller != null )
            {
                // The field is updated too, so onPrepareDialog in the same instance uses the same
                // offset.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt( INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        
        outState.putString( INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        
        // All three flags are saved every time, whether or not they were set.
        outState.putBoolean( INSTANCE_STATE_REFRESH_ACTION, startProgressWhenReady );
        outState.putBoolean( INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( INSTANCE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable );

        // The last title is saved so that onCreate can show it again at once.
        outState.putString( INSTANCE_STATE_STATUS_TEXT, statusText );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the handover, and the base class's value is returned unchanged.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The loading dialog is removed after each lookup, so every show builds a new one.
     */
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    
    @Override
    protected Dialog onCreateDialog( int dialogId )
    {
        // Every branch assigns the dialog, and unknown ids take the superclass's dialog.
        Dialog dialog;

        switch( dialogId )
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from( this ).inflate(
                        R.layout.audio_track_info,
                        null );
                // The dialog keeps the single inflated view. removeTrackInfoDialog drops it so
                // that the next show builds a fresh one.
                dialog = new AlertDialog.Builder( this )
                        .setTitle(R.string.track_info_dialog_title)
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Either kind of dismissal clears showingTrackInfo, so the dialog
                                // is no longer treated as open when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_LOADING_TRACK_INFO:
            {
                // An indeterminate dialog, because the lookup reports no progress.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage( getString(R.string.getting_track_info) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling the loading dialog stops the lookup and removes the dialog,
                        // so the next showDialog builds a fresh one.
                        if( trackInfoTaskRef != null )
                        {
                            trackInfoTaskRef.cancel( true );
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            // The dialog is removed only when a task was running.
                            removeDialog( DIALOG_LOADING_TRACK_INFO );
                        }
                    }
                } );

                break;
            }
            default:
            {
                // The superclass handles ids other than the two defined here.
                dialog = super.onCreateDialog( dialogId );
                break;
            }
        }
        
        return dialog;
    }


    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // The superclass prepares the dialog first, and then the two ids are filled in.
        super.onPrepareDialog( id, dialog );

        if( id == DIALOG_TRACK_INFO )
        {
            // Each section is shown with its heading and divider only when its text is non-empty.
            // Otherwise all three are hidden.
            if( showingTrackInfo && (trackInfoView != null) )
            {
                // The title section is never hidden.
                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( textView != null )
                {
                    // An empty title shows the track_has_no_title text instead.
                    if( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                    {
                        textView.setText( trackInfoTitle );
                    }
                    else
                    {
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }
                View header = trackInfoView.findViewById( R.id.artist_heading );
                View splitter = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Artist, album, year, shoutcast and description each show or hide their heading,
                // line and text together.
                if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if( header != null )
                    {
                        header.setVisibility( View.VISIBLE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( header != null )
                    {
                        header.setVisibility( View.GONE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
                
                header = trackInfoView.findViewById( R.id.album_heading );
                splitter = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if( header != null )
                    {
                        header.setVisibility( View.VISIBLE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( header != null )
                    {
                        header.setVisibility( View.GONE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
                
                header = trackInfoView.findViewById( R.id.year_heading );
                splitter = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if( header != null )
                    {
                        header.setVisibility( View.VISIBLE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( header != null )
                    {
                        header.setVisibility( View.GONE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
                
                header = trackInfoView.findViewById( R.id.shoutcast_heading );
                splitter = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if( header != null )
                    {
                        header.setVisibility( View.VISIBLE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( header != null )
                    {
                        header.setVisibility( View.GONE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
                
                header = trackInfoView.findViewById( R.id.description_heading );
                splitter = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if( header != null )
                    {
                        header.setVisibility( View.VISIBLE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.VISIBLE );
                    }
                    if( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        // Only the description section restores the scroll offset, so the offset
                        // is applied only when a description exists.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scroller != null )
                        {
                            // This is posted so the saved offset is applied after the text has
                            // been laid out.
                            scroller.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scroller.scrollTo(
                                                    0,
                                                    trackInfoScrollY );
                                        }
                                    }
                             );
                        }
                    }
                }
                else
                {
                    if( header != null )
                    {
                        header.setVisibility( View.GONE );
                    }
                    if( splitter != null )
                    {
                        splitter.setVisibility( View.GONE );
                    }
                    if( textView != null )
                    {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if( id == DIALOG_LOADING_TRACK_INFO )
        {
            // Preparing the loading dialog starts the lookup for trackInfoItem. With no item there
            // is nothing to load, and the dialog is removed.
            final AudioItem audioItem = trackInfoItem;
            // No item means nothing to load, as after a cancel.
            if( audioItem != null )
            {
                if( audioItem.type.isLiveStream() )
                {
                    // A stream whose uri equals lastBadHtml is not fetched again, and an empty
                    // result is shown instead.
                    if( isDifferentFromLastHtml(audioItem.uri) )
                    {
                        // Set again so the item stays pending while the task runs, so a recreation
                        // in the meantime resumes the lookup.
                        trackInfoItem = audioItem;

                        PlaylistCallback.Listener callback = new PlaylistCallback.Listener()
                        {
                            @Override
                            public void onResult( PlaylistResult result )
                            {
                                onTrackInfoLoaded( audioItem, result );
                            }

                            // Only the stream listener handles errors.
                            @Override
                            public void onError( String uri, int errorCode )
                            {
                                // A stream whose page could not be read or parsed is not fetched
                                // again.
                                lastBadHtml = uri;
                                // An empty result still shows the dialog, with the item's title
                                // and description only.
                                onResult( PlaylistResult.empty() );
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask( callback );
                        // Stored before execute so that a cancel can reach it.
                        trackInfoTaskRef = task;
                        task.execute( audioItem.uri );
                    }
                    else
                    {
                        onTrackInfoLoaded( audioItem, PlaylistResult.empty() );
                    }
                }
                else
                {
                    // Non-stream items keep the item pending the same way.
                    trackInfoItem = audioItem;

                    PlaylistCallback.Listener callback = new PlaylistCallback.Listener()
                    {
                        @Override
                        public void onResult( PlaylistResult result )
                        {
                            onTrackInfoLoaded( audioItem, result );
                        }
                    };
                    // Assets are read locally. Anything else that is not a stream is read from its
                    // uri.
                    if( audioItem.isAsset() )
                    {
                        // The descriptor is opened here and handed to AssetInfoTask, which closes
                        // it when it finishes.
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTaskRef = task;
                        try
                        {
                            // The uri of an asset item is its path inside the asset folder.
                            String path = audioItem.uri;
                            // Before the playlist has loaded, as when the dialog is restored, the
                            // folder is the one the playlist is built with.
                            String folder = (playlist != null) ? playlist.folder : "Audio19714/playlist_206338_27966_19714";
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String assetName = (
                                    (folder != null) && !"".equals(folder) ?
                                            folder + "/" + path :
                                            path
                            );
                            // openFd can throw here before the task starts, and the catch below
                            // handles that.
                            task.execute( getAssets().openFd( assetName ) );
                        }
                        catch( IOException e )
                        {
                            // An asset that cannot be opened clears the lookup and closes the
                            // loading dialog.
                            e.printStackTrace();

                            // Clearing both fields ends the lookup, the same way a finished one is
                            // ended.
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            if( mainHandler != null )
                            {
                                // removeDialog is posted so it runs after onPrepareDialog has
                                // returned.
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_LOADING_TRACK_INFO );
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither streams nor assets are read remotely from their
                        // uri.
                        RemotePlaylistCallback task = new RemotePlaylistCallback( callback );
                        trackInfoTaskRef = task;
                        // The uri is the input of the remote task.
                        task.execute( audioItem.uri );
                    }
                }
            }
            else
            {
                if( mainHandler != null )
                {
                    // Posted so that the removal runs after this prepare call returns.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_LOADING_TRACK_INFO );
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, appends the uri when it is
     * shareable, and wraps the whole in listening_to. For example, title "Song", artist "Ann",
     * album "Live" and no year give "Song (Ann, Live)". Without a title the uri alone is used, and
     * without either the text is empty, for the caller to fall back on the app title.
     */
    private String buildNowPlayingText( AudioItem audioItem )
    {
        String shareText;

        if( audioItem != null )
        {
            // The title is the base text, and an empty one switches to the uri-only branch.
            shareText = audioItem.title;
            if( (shareText != null) && (shareText.length() > 0) )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);
                if( useArtist || useAlbum || useYear )
                {
                    // For example, album "Live" and year "1999" with no artist give "Song (Live,
                    // 1999)".
                    String parens = shareText + " (";
                    if( useArtist )
                    {
                        parens += artist;
                        if( useAlbum )
                        {
                            parens += ", " + album;
                        }
                        if( useYear )
                        {
                            parens += ", " + year;
                        }
                    }
                    else if( useAlbum )
                    {
                        parens += album;
                        if( useYear )
                        {
                            parens += ", " + year;
                        }
                    }
                    else if( useYear )
                    {
                        parens += year;
                    }
                    shareText = parens + ")";
                }
                // The uri is appended only in the titled branch. Without a title, the uri is used
                // whether or not it is shareable.
                if( audioItem.isUrlShareable() )
                {
                    if( shareText.length() > 0 )
                    {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else
            {
                // Without a title, a non-empty uri alone becomes the text.
                String uri = audioItem.uri;
                if( (uri != null) && (uri.length() > 0) )
                {
                    shareText = audioItem.uri;
                }
                else
                {
                    shareText = "";
                }
            }
        }
        else
        {
            shareText = "";
        }

        // For example, "Song (Ann, Live)" becomes listening_to filled with that text, and an empty
        // text stays empty.
        return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * For a live-stream result, the song title goes below the item title after a blank line, and
     * the stream statistics become the shoutcast section, one per line. Artist, album and year are
     * always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo( AudioItem audioItem, PlaylistResult metadata )
    {
        // Compared by reference with the empty() result, so only that object counts as no data.
        if( (metadata != null) && (metadata != PlaylistResult.empty()) )
        {
            String newLine = System.getProperty("line.separator");
            if( metadata.getSongTitle().length() > 0 )
            {
                // For example, item title "Radio" and song "Tune" give "Radio", two line breaks,
                // then "Tune".
                trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online.
            String online = (metadata.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            // The current-listeners line holds both the current and the unique count.
            String currentListeners = getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners );
            String peakListeners = getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners );
            String maxListeners = getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners );
            String bitRate = getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate );
            // Five lines: status, current listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                    online + newLine +
                            currentListeners + newLine +
                            peakListeners + newLine +
                            maxListeners + newLine +
                            bitRate;
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        // Cleared for every item, so these three sections are always hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the lookup, so it shows even for an empty
        // result.
        trackInfoDescription = audioItem.description;
    }

    /**
     * The task references are cleared at once, and all dialog work is posted to the main handler.
     */
    private void onTrackInfoLoaded( final AudioItem audioItem, final PlaylistResult metadata )
    {
        // Both fields are cleared when the result arrives, before the posted dialog work runs.
        trackInfoTaskRef = null;
        trackInfoItem = null;
        if( mainHandler != null )
        {
            mainHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The loading dialog is removed, and the info dialog is then filled and shown,
                    // in one step on the main thread.
                    removeDialog( DIALOG_LOADING_TRACK_INFO );
                    fillTrackInfo( audioItem, metadata );
                    // A new result always starts at the top of the info dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isDifferentFromLastHtml( audioItem.uri );
                }
            } );
        }
    }

    // The track-info helpers Audio19714_TrackMetadataResultListener, _TrackInfoDialogListener and
    // _ShowTrackInfoRunnable call these: show fetched metadata, drop the finished lookup, start the
    // filled-in info at its top, and have dialog 2 made anew for the new fields.
    static void showTrackInfo( Audio19714 owner, AudioItem audioItem, PlaylistResult metadata )
    {
        // Has the same effect as the listeners created in onPrepareDialog.
        owner.onTrackInfoLoaded( audioItem, metadata );
    }

    static void clearTrackInfoLookup( Audio19714 owner )
    {
        // Drops the finished lookup without showing anything.
        owner.trackInfoTaskRef = null;
        owner.trackInfoItem = null;
    }

    static void resetTrackInfoScroll( Audio19714 owner )
    {
        // Makes the next info dialog start at the top.
        owner.trackInfoScrollY = 0;
    }

    static void removeTrackInfoDialog( Audio19714 owner )
    {
        // The info dialog is built again on the next show.
        owner.removeDialog( DIALOG_TRACK_INFO );
    }

    /**
     * A null uri never counts as different. Any other uri counts only when it is unequal to
     * lastBadHtml.
     */
    private boolean isDifferentFromLastHtml( String uri )
    {
        // For example, with lastBadHtml "x", uri "x" gives false, "y" gives true and null gives
        // false.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binding and receiver registration done here are undone in onStop, which nulls the receivers
     * so the next onStart registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a changed player preference is picked up.
        playerMode = PodcastPreferences.getPlayerType( this );

        if( !serviceBound )
        {
            // No second bind is started while one is pending.
            if( !serviceBinding )
            {
                serviceBinding = true;
                Intent startIntent = new Intent(
                        "com.mivorio.dev27966.app206338.audio.action.START",
                        null,
                        this,
                        AudioService.class );
                startIntent.putExtra(
                        "com.mivorio.dev27966.app206338.extra.PLAYER_TYPE",
                        0 );
                bindService( startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound while the screen runs, so the screen's cache index reaches it.
        // It is started first, so that a download goes on after the screen stops.
        if( !cacheBound )
        {
            startService( new Intent( "com.mivorio.dev27966.app206338.AudioCache.action.START", null, this, AudioCacheService.class ) );
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
            // Set at once, before the connection arrives, so an early onStop still unbinds.
            cacheBound = true;
        }
        
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev27966.app206338.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev27966.app206338.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev27966.app206338.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev27966.app206338.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( BROADCAST_RINGTONE_SET );
            filter.addAction( BROADCAST_ERROR );
            filter.addCategory( Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev27966.app206338.Audio19714.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        if( audioCacheServiceReceiver == null )
        {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // The filter comes from AudioCacheService, so this screen listens for the actions that
            // service defines.
            registerReceiver( audioCacheServiceReceiver, AudioCacheService.getBroadcastFilter() );
        }

        // The bar is refreshed on every start, possibly before the service connects.
        // onServiceConnected refreshes it again.
        updateSeekBar();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding. Cached views are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The list is saved only when the manager is not already saving.
        if( playlistExpandable && !Audio19714_PlaylistManager.isSaving(this) )
        {
            savePlaylist();
        }

        if( cacheStatusTask != null )
        {
            cacheStatusTask.cancel( true );
            cacheStatusTask = null;
        }

        if( cacheBound )
        {
            // The cache service keeps running after the unbind, because onStart also started it.
            unbindService( cacheConnection );
            cacheBound = false;
            cacheService = null;
        }
        // A bind that has not connected yet is undone too.
        if( serviceBinding )
        {
            // The connection is released whether or not it ever connected.
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if( (audioServiceReceiver != null) )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( (setRingtoneReceiver != null) )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if( (playlistManagerReceiver != null) )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        if( audioCacheServiceReceiver != null )
        {
            unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The refresh progress is collapsed and its pending flag cleared.
        hideRefreshAction();
    }

    /**
     * A toolbarColor of -1 means no swatch colour, and the controls keep their background. The
     * text colour is applied either way, with -1 deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int textColor )
    {
        if( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;
            // music_controls is the id of the stub. Because inflation used NO_ID, this lookup
            // finds a view only if the inflated layout uses the same id.
            LinearLayout musicRackLayout = (LinearLayout) findViewById( R.id.music_controls );
            if( musicRackLayout != null )
            {
                musicRackLayout.setBackgroundColor( this.toolbarColor );
            }
        }
        applyToolbarTheme( textColor );
    }


}
