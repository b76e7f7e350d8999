/*
 * Runs playlist work for other components as an IntentService. LOAD, EXPAND and SAVE intents are
 * handled one at a time on its worker thread by onHandleIntent, while CANCEL is caught in
 * onStartCommand on the main thread so it can reach work already running. A successful LOAD or
 * EXPAND is kept in the static currentPlaylist, which EXPAND and SAVE then read, so one of them or
 * setCurrentPlaylist must run first. Every status change goes through setStatus, which also writes
 * it to SharedPreferences so the static query methods can read it from another component. Outcomes
 * are reported only through broadcasts that carry the filename, playlist ID or status as extras.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183406_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    /**
     * Set by EXPAND and kept afterwards, so CANCEL, onDestroy and later LOAD checks all see the
     * last expander used.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. setStatus keeps it in step with the stored one, and
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Radio183406_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio183406_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it loads and is fresh. On a cancelled load, null is returned
     * and the status stays as the caller set it; a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long nowMillis = System.currentTimeMillis();
                
                playlistStorage.load(this, filename);

                if (! playlistStorage.isCancelled() && ! playlistStorage.hasFailed()) {
                    // A maxAgeMillis of zero or less skips the age check. With maxAgeMillis
                    // 86400000 and a file stamped 90000000 ms before now, the age is over the
                    // limit, so the status is STALE and null is returned. A timestamp later than
                    // now gives a negative age, which is also STALE.
                    long playlistAgeMillis = nowMillis - playlistStorage.timestamp;
                    if (maxAgeMillis <= 0L || (0L <= playlistAgeMillis && playlistAgeMillis <= maxAgeMillis)) {
                        loadedPlaylist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlistToCache) {
        currentPlaylist = playlistToCache;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Success gives SAVED and a PLAYLIST_SAVED broadcast with
     * the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;
        if (playlistToSave != null) {
            if (filename != null) {
                if (! "".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    playlistStorage = new Playlist.PlaylistFile(playlistToSave);
                    if (playlistStorage != null) {
                        try {
                            playlistStorage.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            // saved is set only after save returned without throwing, so the check
                            // below catches every failed path.
                            saved = true;

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status in the field and under the STATUS key in private SharedPreferences. commit
     * writes synchronously, so a getStatus call made just after this returns sees the new name. It
     * is called from the onHandleIntent paths, which run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Send the details of an error as a broadcast intent.
     *
     * @param filename the file that was being loaded or saved, or null if not applicable
     * @param playlistId the ID of the playlist being expanded, or null if not applicable
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller must set the error status before
        // calling; every call here follows that order.
        broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }


    // static methods can be called by other components to query this service:

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so the file object used by
        // a save is left alone. Otherwise a pending or running loader is set to CANCELLED through
        // its state field.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist loadedPlaylist = null;

                // A missing or empty filename fails at once; with a null filename the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over any loaded result. Besides the flag and
                    // the loader, a cancelled expander left from an earlier EXPAND also makes this
                    // load report CANCELLED_LOADING.
                    if (cancelled ||
                        (   playlistStorage != null
                        &&
                            playlistStorage.isCancelled() )
                        ||
                        (   expander != null
                        &&
                            expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new one. The status stays FRESH,
                            // as loadPlaylist set it.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The load was neither successful nor cancelled, so the STATUS extra gives
                        // the reason loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }

            } else if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND starts from the cached playlist, so a LOAD or setCurrentPlaylist must
                // have provided one.
                Playlist rawPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                
                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.id;
                    
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResourceId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // The early return skips the expander check below, so this path reports only
                    // once.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;

                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
		                    // The expander is stored in the field before expand runs, so a CANCEL
		                    // or onDestroy on the main thread can cancel it during the expansion.
		                    expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
		                    if (expander != null) {
	
		                        String[] fileArray = res.getStringArray(filesResourceId);
		                        String[] titleArray = res.getStringArray(titlesResourceId);
		                        String[] descriptionArray = res.getStringArray(descriptionsResourceId);
		                        String[] typeArray = res.getStringArray(typesResourceId);
	
		                        // The volatile field is read once here, and all the setup and the
		                        // expand call use this local.
		                        Playlist.PlaylistExpander activeExpander = expander;
		                        activeExpander.description = rawPlaylist.description;
		                        activeExpander.author = rawPlaylist.author;
		                        activeExpander.imageUrl = rawPlaylist.imageUrl;
		                        activeExpander.link = rawPlaylist.link;
		                        expandedPlaylist = activeExpander.expand(fileArray, titleArray, descriptionArray, typeArray)
                                  .build();
		                    }
		                }
                    }

                    // This is checked before the result, so a cancelled expansion is never
                    // reported as EXPANDED, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the raw one as current, so a later
                            // SAVE or EXPAND works from it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast. It moves the status to
                        // SAVING and then to SAVED or ERROR_SAVING, so the final stored status is
                        // the save's.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no cached playlist, the error broadcast carries neither a filename nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.SAVE".equals(action)) {

                // With no cached playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL reaches a load or expansion already running on the worker thread. The CANCEL intent
     * is still passed to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183406.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID asks the service to stop regardless of intents
                // still queued, which leads to onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
