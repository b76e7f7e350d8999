/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * and reports results as broadcast intents. Each step records a PlaylistStatus both in memory and
 * in SharedPreferences, so the static query methods can read the state from any context without a
 * reference to the service. A loaded or expanded playlist is kept in a static field; EXPAND uses
 * it as its source and SAVE writes it out. CANCEL is acted on in onStartCommand on the main
 * thread, where it marks the active file loader or expander cancelled, and the worker checks those
 * flags after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Radio183785_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; this class sets it only after a successful load
     * or expansion, always before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * set its state from the main thread to cancel.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast take
     * their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; the worker checks it after a load and before starting an expansion.
     */
    private volatile boolean cancelled;

    public Radio183785_PlaylistManager() {
        super("Radio183785_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Attempts to load an existing playlist file.
     *
     * @param filename The filename to be loaded.
     * @param maxAgeMillisecs The maximum age (in milliseconds) of the playlist file. If the playlist file exists but the age is more than this (or negative), it is considered "stale". If the maximum age is negative or 0, the last-modified time is ignored.
     * @return Returns the loaded Playlist object, or null if the object could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving mid-load can reach this
        // loader.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // If open was cancelled, status is left as the caller set it, usually LOADING; if it
                // failed, status becomes ERROR_LOADING. In both cases null is returned.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // With the default maxAge of 86,400,000 ms, a file written 2 hours ago has age
                    // 7,200,000 and is FRESH; one written 25 hours ago is STALE and yields null. A
                    // timestamp in the future gives a negative age, which is STALE unless maxAge
                    // is 0 or below, in which case any age passes.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Only a fresh file is turned into a Playlist; a stale one sets STALE and
                        // still returns null.
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Null or empty input fails at once; broadcastError leaves out the FILENAME extra when the
        // filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field like a loader, but onDestroy leaves a loader alone while status is
        // SAVING, so a save in progress is not cut short.
        storage = new Playlist.PlaylistFile(playlist);
        if (storage == null) return;
        try {
            storage.save(this, filename);
            // SAVED is recorded before the PLAYLIST_SAVED broadcast, so receivers that query the
            // status already see it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns the new status is visible to getStatus
     * from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);
    }

    /**
     * The static queries read only the persisted status, never the live service fields.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
     * constant name, and setStatus only ever writes status.name().
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless a save is under way; a live
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the load result, so a playlist read just
                    // before a CANCEL is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so
                                // receivers calling getCurrentPlaylist see the new one.
                                Radio183785_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from the current shared playlist, so a load or
                // setCurrentPlaylist must come first; otherwise ERROR_EXPANDING is sent with no
                // IDs.
                Playlist playlistSource = Radio183785_PlaylistManager.getCurrentPlaylist();
                if (playlistSource != null) {
                    String playlistID = playlistSource.id;

                    // All four array resource IDs must be supplied; a missing one defaults to 0,
                    // and getStringArray rejects that ID with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // later receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
                    } else if (playlistSource != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Initialize PlaylistExpander object and execute it.
                            expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander exp = expander;
                                exp.description = playlistSource.description;
                                exp.author = playlistSource.author;
                                exp.imageUrl = playlistSource.imageUrl;
                                exp.link = playlistSource.link;
                                Playlist p = exp
                                        .expand(files, titles, descriptions, trackTypeStrings)
                                        .build();
                                playlist = p;
                            }
                        }
                    }

                    // Cancellation is checked only after expand() returns, so a cancelled run
                    // reports CANCELLED_EXPANDING even when it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio183785_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // We have a problem.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio183785_PlaylistManager.getCurrentPlaylist(), filename);

            } else if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work the
            // busy worker is doing; the CANCEL intent is still queued by super and does nothing
            // there.
            if ("com.mivorio.dev658380.app648075.Radio183785.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // If we're currently loading, expanding or saving, cancel it.
                if (storage != null)
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service means intents still queued behind the current one are not
                // handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
