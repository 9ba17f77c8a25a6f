/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Results go out as broadcasts. Each step's status is written through setStatus to both a
 * field and SharedPreferences, so other components can poll it with the static readStatus helpers.
 * The loaded or expanded playlist is kept in a static field, so a later expand or save request
 * works on whatever the last successful load or expand left there. Cancel intents are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19718_PlaylistManager extends IntentService
  {
    /**
     * onHandleIntent dispatches on these actions, while onStartCommand acts on ACTION_CANCEL
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.action.SAVE";

    /**
     * The four resource-id extras are read with a default of 0. An expand request must supply real
     * string-array ids, or Resources.getStringArray throws.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app206338.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app206338.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app206338.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app206338.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so receivers must match both the action and
     * that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored in this private preferences file under PREF_STATUS as the
     * PlaylistStatus enum name.
     */
    public static final String PREFS_NAME = "com.mivorio.dev27966.app206338.Audio19718.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only a cancel request sets this. Both the load path and the expand path check it after their
     * work.
     */
    private volatile boolean cancelled = false;
    /**
     * This mirrors the last value passed to setStatus. broadcastError reads it, so callers set the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Because this field is static, it outlives a single service instance within the process. A
     * successful load, a successful expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;


    public Audio19718_PlaylistManager()
      {
        super("Audio19718_PlaylistManager");
      }

    static Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      }
    
    /**
     * Returns a playlist only when the file loads and its age is accepted. Otherwise it returns
     * null and leaves the reason in status. A maxAge of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
      {
            Playlist playlist = null;
        
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null)
              {
                try
                  {
                    // Taken before load(), so age is measured from when the request started, not
                    // from after the file is opened.
                    long now = System.currentTimeMillis();

                    this.loader.load(this, fileName);
                    // When the loader is cancelled, the status is left as the caller set it
                    // (LOADING) and null is returned; when it failed, the status is ERROR_LOADING.
                    if (!this.loader.isCancelled())
                      {
                        if (!this.loader.hasFailed())
                          {
                            // For example, with maxAge 86,400,000 a file saved 2 hours earlier
                            // gives fileAge 7,200,000, so it is read and marked FRESH. At 25 hours
                            // old it is marked STALE and null is returned. A timestamp later than
                            // now gives a negative age, which is also STALE.
                            long fileAge = now - this.loader.timestamp;
                            if (maxAge <= 0 || ((fileAge >= 0) && (fileAge <= maxAge)))
                              {
                                playlist = this.loader.read(this);
                                setStatus(PlaylistStatus.FRESH);
                              }
                            else
                              {
                                setStatus(PlaylistStatus.STALE);
                              }
                          }
                        else
                          {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                          }
                      }
                  }
                catch (FileNotFoundException e)
                  {
                    setStatus(PlaylistStatus.NOT_FOUND);
                  }
                catch (IOException e)
                  {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                  }
              }
        
        return playlist;
      }
 
    /**
     * Returns UNKNOWN when no status has been written yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
      {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
          {
            if (prefs.contains(PREF_STATUS))
              {
                String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
              }
          }

        return status;
      }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
      {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
      }

    static boolean isExpanding(ContextWrapper contextWrapper)
      {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.EXPANDING;
      }

    static boolean isSaving(ContextWrapper contextWrapper)
      {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
      }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
      {
        currentPlaylist = newCurrentPlaylist;
      }
    
    /**
     * Needs a non-null playlist and a non-empty file name. If either is missing, or save throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast carries the file name,
     * which may be null.
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName)
      {
        boolean saved = false;
        
        if (currentPlaylist != null)
          {
            if ((fileName != null) && (!"".equals(fileName)))
              {
                setStatus(PlaylistStatus.SAVING);
  
                this.loader = new Playlist.PlaylistLoader(currentPlaylist);
                if (this.loader != null)
                  {
                    try
                      {
                        this.loader.save(this, fileName);
                        // This is reached only if save returned without throwing, so the success
                        // broadcast is never sent for a failed write.
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(intent);
                      }
                    catch (IOException e)
                      {
                        e.printStackTrace();
                      }
                  }
              }
          }

        if (!saved)
          {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
          }
      }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
      {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
          {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
              {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
              }
          }
      }

    /**
     * The playlist id is added only when given. Load and save errors pass only a file name, and
     * expand errors pass only an id.
     */
    private void broadcastError(String fileName, String playlistId)
      {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
          {
            intent.putExtra(EXTRA_FILENAME, fileName);
          }
        if (playlistId != null)
          {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
          }
        
        sendBroadcast(intent);
      }


    @Override
    public void onCreate()
      {
        super.onCreate();
      }

    @Override
    public void onDestroy()
      {
        // While a save is in progress, the loader is not marked cancelled, so destroying the
        // service does not flag the save as cancelled.
        if (this.status != PlaylistStatus.SAVING)
          {
            if (this.loader != null)
              {
                if (this.loader.isPending() || this.loader.isRunning())
                  {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
              }
          }
        if (this.expander != null)
          {
            if (this.expander.isPending() || this.expander.isRunning())
              {
                this.expander.cancel();
              }
          }
        super.onDestroy();
      }

    @Override
    protected void onHandleIntent(Intent intent)
      {
        // IntentService calls this on its single worker thread, so load, expand and save requests
        // run strictly in arrival order.
        if (intent != null)
          {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
              {
                // LOADING is persisted before the file name is checked, so polling components see
                // loading even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
            
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

                if ((fileName != null) && (!"".equals(fileName)))
                  {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel may arrive during the load, through the service flag or a cancelled
                    // loader or expander. Any one of them discards the result and reports
                    // CANCELLED_LOADING.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                      {
                        if (playlist != null)
                          {
                            if (playlist != null)
                              {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load, so a
                                // failed or stale load keeps the previous one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcast);
                              }
                          }
                        else
                          {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here is whatever loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcast);
                          }
                      }
                    else
                      {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                      }
                  }
                else
                  {
                    // A null or empty file name is reported as a loading error without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                  }
              }
            else if (ACTION_EXPAND.equals(action))
              {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The static field is copied to a local once, so the whole expand works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audio19718_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                  {
                    final String playlistId = currentPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty fileName turns saving off.
                    final boolean saveAfterExpanding = (fileName != null) && (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;
                    if (!this.cancelled)
                      {
                        if (currentPlaylist != null)
                          {
                            Resources res = getResources();
                            if (res != null)
                              {
                                // The expander gets the current playlist's id and title, and the
                                // lines below copy its folder, source, shuffle and repeat modes.
                                // The expanded playlist therefore keeps those settings while
                                // gaining the tracks from the four arrays.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null)
                                  {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    this.expander.folder = currentPlaylist.folder;
                                    this.expander.source = currentPlaylist.source;
                                    this.expander.shuffleMode = currentPlaylist.shuffleMode;
                                    this.expander.repeatMode = currentPlaylist.repeatMode;
                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                  }
                              }
                          }
                      }
                    else
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      
                        // A cancel seen before expansion starts returns right away, skipping the
                        // result checks below.
                        broadcastError(null, currentPlaylist.id);
                        return;
                      }
                    // This catches a cancel that arrived while expand() was running, and it
                    // discards the result even if a playlist was built.
                    if ((this.expander == null) || (!this.expander.isCancelled()))
                      {
                        if (playlist != null)
                          {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null)
                              {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // optional save, and that save writes this same object.
                                Audio19718_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                              }
                                
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED stays only when no save follows.
                            if (saveAfterExpanding)
                              {
                                savePlaylist(playlist, fileName);
                              }
                          }
                        else
                          {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                          }
                      }
                    else
                      {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                      }
                  }
                else
                  {
                    // Expanding needs a prior successful load. With no current playlist there is
                    // no id to report, so both extras are omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                  }
              }
            else if (ACTION_SAVE.equals(action))
              {
                setStatus(PlaylistStatus.SAVING);
            
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                              
                // This saves the shared playlist from the last load or expand. If there is none,
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
              }
            else if (ACTION_CANCEL.equals(action))
              {
                // cancellation is handled in onStartCommand
              }
          }
      }

    /**
     * This runs on the main thread as soon as the intent arrives, before it is queued. That lets a
     * cancel reach a load or expand already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
      {
        if (intent != null)
          {
            final String action = intent.getAction();
                        
            if (ACTION_CANCEL.equals(action))
              {
                this.cancelled = true;

                if (this.loader != null)
                  {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
                if (this.expander != null)
                  {
                    this.expander.cancel();
                  }
                
                // stopSelf() leads to onDestroy, which repeats the cancellation for a pending or
                // running loader and expander.
                stopSelf();
              }
          }
        
        // The cancel intent is still passed on and queued, so it reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
      }

  }
