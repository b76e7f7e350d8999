/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a broadcast. Progress is kept as a PlaylistStatus that setStatus holds in memory and
 * also commits to private SharedPreferences, so other components can query it through the static
 * isLoading, isSaving and isExpanding helpers. LOAD reads a file into the process-wide
 * currentPlaylist, subject to an age limit. EXPAND needs currentPlaylist to be set already, by a
 * LOAD or by setCurrentPlaylist; it replaces it with a playlist built from four string-array
 * resources and can then save it. SAVE writes currentPlaylist to a named file. CANCEL is acted on
 * in onStartCommand before it is queued; the worker checks the resulting flag after each step.
 */
package com.mivorio.dev658380.app648075;

import static com.mivorio.dev658380.app648075.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents reach onHandleIntent one at a time on the worker thread, while onStartCommand and
 * onDestroy touch the volatile fields below from the main thread.
 */
public class Radio183423_PlaylistManager
    extends IntentService {
    
    /**
     * ACTION_* values are request actions and EXTRA_* keys carry their arguments and results;
     * every BROADCAST_* intent is sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent, LOAD_PLAYLIST_MAX_AGE_MILLISECS applies, and a value of zero or
     * less turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; a null filename still lets it
     * through, and savePlaylist then rejects the save.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.action.CANCEL";
    /**
     * Holds PlaylistStatus.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the preferences file; PLAYLIST_STATUS_KEY holds the status name inside it.
     */
    private static final String PREFS_KEY_PLAYLIST_MANAGER = "com.mivorio.dev658380.app648075.Radio183423.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long LOAD_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static, so it outlives a single intent and a single service instance within the process; a
     * LOAD or EXPAND only replaces it on success.
     */
    private static Playlist currentPlaylist;
    
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so every later check in this
     * instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    
    public Radio183423_PlaylistManager() {
        super("Radio183423_PlaylistManager");
        // Only the in-memory copy starts at UNKNOWN; the persisted value stays as it was until the
        // first setStatus.
        status = UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not an instance field, so they work without a
     * running service; EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        
        return ((s == LOADING) || (s == EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        
        return ((s == SAVING) || (s == EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }
    
    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is within the age
     * limit. A cancelled task leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName,
                                  long loadPlaylistMaxAgeMillisecs) {
        Playlist result = null;
        
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The age is measured from the moment the request started. For example, with the
                // 86,400,000 ms default, a file stamped 25 h earlier has an age of 90,000,000 ms
                // and is STALE. A timestamp in the future gives a negative age and is also STALE.
                final long now = System.currentTimeMillis();
                
                fileTask.load(this,
                              fileName);
                
                // hasFailed is consulted only when the task was not cancelled, so a cancelled task
                // sets no status at all here.
                boolean b = fileTask.isCancelled();
                if (!b) {
                    b = fileTask.hasFailed();
                }
                
                if (!b) {
                    final long age = now - fileTask.timestamp;
                    
                    // A non-positive maximum age accepts a file of any age.
                    if ((loadPlaylistMaxAgeMillisecs <= 0) ||
                         ((age >= 0) && (age <= loadPlaylistMaxAgeMillisecs))) {
                        // getPlaylist is called only for an accepted file, so a stale file is
                        // never turned into a Playlist.
                        result = fileTask.getPlaylist(this);
                        setStatus(FRESH);
                    } else {
                        setStatus(STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * On success this broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or
     * empty name, or an IOException ends in ERROR_SAVING and an error broadcast; for example, a
     * SAVE sent before any successful LOAD finds currentPlaylist null and fails this way.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        if ((playlist != null) &&
            (fileName != null) &&
            !"".equals(fileName)) {
            setStatus(SAVING);
            
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, fileName);
                setStatus(SAVED);
                
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,
                                fileName);
                
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(ERROR_SAVING);
        broadcastError(fileName,
                       null);
    }
    
    /**
     * commit() writes synchronously, so once this returns, readStatus in any component sees the
     * new value; the cost is blocking the calling thread on disk I/O.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER,
                                                                   MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS_KEY,
                                      newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The current status name is included so receivers can tell CANCELLED_* from ERROR_* outcomes;
     * null filename or id extras are simply left out.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                        status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME,
                            fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            playlistId);
        }
        
        sendBroadcast(intent);
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus constant
     * name, which setStatus always writes, because valueOf throws IllegalArgumentException for
     * anything else.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_KEY_PLAYLIST_MANAGER,
                                                                           MODE_PRIVATE);
        if ((sharedPrefs != null) &&
            sharedPrefs.contains(PLAYLIST_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_STATUS_KEY,
                                                                  UNKNOWN.name()));
        }
        
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A file task is left alone while SAVING so that a write in progress is not marked
        // cancelled; a pending or running load is marked cancelled.
        if (status != SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() ||
                    fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() ||
                expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcast;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the filename is validated, so isLoading reports true
                // for the whole request, including the failure paths.
                setStatus(LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long loadPlaylistMaxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        LOAD_PLAYLIST_MAX_AGE_MILLISECS);
                if ((fileName != null) &&
                                !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName,
                                            loadPlaylistMaxAgeMillisecs);
                    
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // during the load yields CANCELLED_LOADING even if a playlist was read. An
                    // expander left over from an earlier EXPAND in this instance also counts.
                    if (!cancelled &&
                        ((fileTask == null) || !fileTask.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist has been loaded.
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers reading getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                
                                broadcast.putExtra(EXTRA_FILENAME,
                                                   fileName);
                                
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS,
                                               status.name());
                            broadcast.putExtra(EXTRA_FILENAME,
                                               fileName);
                            
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName,
                                       null);
                    }
                } else {
                    // Reached for a null or empty filename, before any file access.
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName,
                                   null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                
                boolean savePlaylist = false;
                
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The playlist id, not a file name; error broadcasts below pass it as
                    // EXTRA_PLAYLIST_ID.
                    final String fileName = playlist.id;
                    
                    // All four ids must be supplied, because 0 is not a valid resource id and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                              0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                               0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                                     0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                                   0);
                    final String newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(newPlaylistFileName)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                              false);
                    }
                    
                    if (cancelled) {
                        // Reported as CANCELLED_EXPANDING below.
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current id and title, and the author,
                            // description, link and image URL are copied over before expand builds
                            // the replacement from the resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                
                                playlist = expander.expand(files,
                                                           titles,
                                                           descriptions,
                                                           trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    
                    // Cancellation of the request or the expander takes precedence over any result
                    // it produced.
                    if (cancelled ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,
                                       fileName);
                    } else if (playlist != null) {
                        // Broadcast that the playlist has been expanded.
                        setStatus(EXPANDED);
                        
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before any save, so both the optional save below and any
                            // later SAVE write the expanded playlist.
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                               playlist.id);
                            
                            sendBroadcast(broadcast);
                        }
                        
                        // The save runs after PLAYLIST_EXPANDED is broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist,
                                         newPlaylistFileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,
                                       fileName);
                    }
                } else {
                    // No current playlist: no LOAD has succeeded yet and setCurrentPlaylist was
                    // not called with a playlist.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here so that isSaving is true even when savePlaylist rejects its
                // arguments and goes straight to ERROR_SAVING.
                setStatus(SAVING);
                
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy with an earlier request; the CANCEL intent itself still reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (fileTask != null) {
                // The same state change that onDestroy makes, applied here regardless of the
                // current status, including while saving.
                fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf stops the service right away rather than after the queue empties, which
            // leads to onDestroy.
            stopSelf();
        }
        
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }
    
}
