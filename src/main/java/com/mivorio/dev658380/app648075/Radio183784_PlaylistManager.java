/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file and judging its
 * age, expanding the current playlist from string-array resources, and saving a playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it through
 * any ContextWrapper. Outcomes go out as broadcasts in the default category. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which SAVE then reads. Cancel intents are acted
 * on in onStartCommand, ahead of the worker queue, and set flags that onHandleIntent checks after
 * loading and before and after expanding.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183784_PlaylistManager extends IntentService {
    
    /**
     * Preference key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Preference file for the status, so the status stays readable while no instance of the
     * service exists.
     */
    private static final String PREFS_NAME = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager";
    
    /**
     * LOAD, EXPAND and SAVE are handled one at a time on the worker thread in arrival order;
     * CANCEL takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.ERROR";
    
    /**
     * FILENAME serves as the load source, the save destination and the file named in outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist outlives any single service instance; LOAD and EXPAND replace it and
     * SAVE reads it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever task
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistFile loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Only onStartCommand assigns this, and only to true, so once set it stays set for this
     * instance.
     */
    private volatile boolean cancelled;
    

    /**
     * Lets other classes in the package read or replace the shared playlist without going through
     * an intent.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Radio183784_PlaylistManager() {
        super("Radio183784_PlaylistManager");
    }
    
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; every other path returns null with a status set. If the load was cancelled without
     * failing, the status stays LOADING and the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // Load playlist
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);

                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long fileAge = now - loadTask.timestamp;
                    // A maxAge of zero or less turns off the age check. Example: maxAge 86,400,000
                    // with a timestamp two days old gives fileAge 172,800,000, which is STALE. A
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * A null playlist or a null or empty dest writes nothing and goes straight to ERROR_SAVING
     * with an error broadcast. The file task is stored in loadTask, so onDestroy finds it and,
     * seeing SAVING, leaves it running.
     */
    private void savePlaylist(Playlist playlist, String dest) {
        if (playlist != null && dest != null && !"".equals(dest)) {
            setStatus(PlaylistStatus.SAVING);
            
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask != null) {
                // Set only after save returns, so any IOException leaves it false and falls
                // through to the error branch below.
                boolean saved = false;
                try {
                    loadTask.save(this, dest);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, dest);
                    sendBroadcast(broadcast);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(dest, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dest, null);
        }
    }
    
    
    /**
     * commit writes synchronously before returning, so a getStatus call made right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
     
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name, so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Runs on the main thread. It marks a running or pending load as cancelled unless this
     * instance is saving, and always cancels a running or pending expander.
     */
    @Override
    public void onDestroy() {
        /*
         * Ensure loading and expanding cancelled
         */
        
        /*
         * Don't cancel the file task while saving.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if ((loadTask.isRunning() || loadTask.isPending())) {
                    // The loader is cancelled by writing its state directly.
                    loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expandTask != null) {
            if ((expandTask.isRunning() || expandTask.isPending())) {
                expandTask.cancel();
            }
        }
        
        super.onDestroy();
    }

    
    /**
     * IntentService calls this on its worker thread for one queued intent at a time, so the three
     * actions never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
                
                Playlist playlist = null;
                
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                
                    // Cancellation is tested first, so a cancelled run reports CANCELLED_LOADING
                    // even if a playlist was returned.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)  {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING; the status extra tells which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is treated as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist in = currentPlaylist;
                String id = null;

                if (in != null) {
                    id = in.id;
                    
                    // Missing resource ids default to 0 and are passed as-is to getStringArray
                    // below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String dest = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // An empty dest disables saving. A null dest still reads the flag, and
                    // savePlaylist then rejects the null dest with ERROR_SAVING.
                    if (!"".equals(dest)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist out = null;
                    
                    // A cancel that arrived before expansion starts ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (in  != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the input's id and title, and the lines
                            // below copy its description, image, author and link, so the built
                            // playlist keeps them.
                            expandTask = new Playlist.PlaylistExpander(in.id, in.title);
                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                expandTask.description = in.description;
                                expandTask.imageUrl = in.imageUrl;
                                expandTask.author = in.author;
                                expandTask.link = in.link;

                                out = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Covers a cancel that arrived while expand was running.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (out != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (out != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers see the expanded
                            // playlist.
                            currentPlaylist = out;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, out.id);
                            sendBroadcast(broadcast);
                        }
                        
                        // Runs after the EXPANDED broadcast, moving the status on to SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(out, dest);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no dest, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String dest = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, dest);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * task the worker is running right now. The intent is then still passed to super and queued,
     * where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
