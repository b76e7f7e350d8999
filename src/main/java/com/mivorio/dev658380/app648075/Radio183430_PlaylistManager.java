/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast. Every status change is kept in memory and also
 * written to a private SharedPreferences file, so the static isExpanding-style checks can read the
 * latest status from any component without a service instance. The playlist that LOAD and EXPAND
 * produce goes into a static field, and EXPAND and SAVE then work on that playlist. A CANCEL
 * intent is handled on the main thread in onStartCommand, so it can flag the loader or expander
 * that the worker is using while the job is still running.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio183430_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance; it is replaced only when broadcastLoaded or
     * broadcastExpanded gets a non-null playlist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status given to setStatus; the broadcasts take their STATUS extra
     * from here, and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile; once
     * true it stays true, so every later LOAD or EXPAND handled by this instance reports itself as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader or saver that the current job uses; each load and each save replaces it, so
     * a cancel only reaches the most recent one.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it maps back the enum name that
     * setStatus wrote under the same file and key.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
        {
            String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(val);
        }

        return status;
    }

    public Radio183430_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Radio183430_PlaylistManager");
        cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish; otherwise a pending or running playlist file is
     * marked cancelled. A pending or running expander is stopped either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING)
        {
            if ((null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a worker job is still in progress.
        if (null != intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.CANCEL".equals(action))
            {
                // Sets the flag and marks the live loader and expander, because the worker checks
                // all three after its job returns.
                cancelled = true;
                if (null != playlistFile)
                {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the file is read, so isLoadingOrExpanding is already
                // true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default maximum age is 86400000 ms, which is 24
                // hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (!TextUtils.isEmpty(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result. The expander checked here can be one left
                    // over from an earlier EXPAND in this instance.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // loadPlaylist returns null for a stale, missing or failed file and has
                        // already set the matching status, which broadcastLoaded then sends as
                        // PLAYLIST_NOT_LOADED.
                        broadcastLoaded(filename, playlist);
                    }
                } else {
                    // A null or empty filename fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist plist = null;
                // EXPAND works only on the static current playlist, so a playlist must already
                // have been set by a successful load, an earlier expand or setCurrentPlaylist.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist)
                {
                    String currentPlaylistId = currentPlaylist.id;
                    final int fileNamesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the filename is not the empty string; a null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // This only catches a cancel that arrived before this EXPAND started; no
                    // resources are read in that case.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (null != currentPlaylist)
                        {
                            Resources resources = getResources();
                            if (null != resources)
                            {
                                // The expander is stored in the field before expand runs, so a
                                // CANCEL or onDestroy arriving meanwhile can cancel it.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (null != expander)
                                {
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeNames = resources.getStringArray(typesResId);
                                    // The expanded playlist keeps the source's description, author,
                                    // image and link.
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.link = currentPlaylist.link;
                                    plist = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand is reported even if build returned a playlist, and
                    // that playlist is then dropped.
                    if (null != expander && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (null != plist)
                    {
                        // broadcastExpanded makes plist the current playlist before the optional
                        // save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(plist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(plist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the current playlist is; if there is none, or the filename
                // is empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile)
        {
            try
            {
                // The time is taken before the load, so time spent loading does not add to the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load that did not fail leaves the status at LOADING and returns
                // null; the caller then reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    final long fileAge = now - playlistFile.timestamp;
                    // A maxAge of 0 or less turns off the age check. For example, with maxAge
                    // 86400000 a file stamped 10 hours ago (36000000 ms) is FRESH, and one stamped
                    // 25 hours ago is STALE. A timestamp in the future gives a negative age, which
                    // also counts as STALE.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or an empty filename skips straight to the error report at the end.
        if (null != playlist && !TextUtils.isEmpty(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onDestroy and CANCEL see the saver, although onDestroy
            // leaves it running while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (null != playlistFile)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here is the only way to avoid the ERROR_SAVING report below.
                    return;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, an empty filename or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (null != ed)
            {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast, and readStatus in other components sees it.
                ed.commit();
            }
        }
    }

    //
    // Broadcast methods
    //

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (null != playlist)
        {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sendBroadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(playlist);
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
        else
        {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The failure broadcast carries the status that loadPlaylist set, such as STALE,
            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        }
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist playlist) {
        // A null playlist sends nothing; the only caller passes a non-null one.
        if (null != playlist)
        {
            Intent i = new Intent();
            i.setAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(i);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev658380.app648075.Radio183430.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS is always sent, while the filename and playlist id are added only when they are
        // non-null.
        i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            i.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

}
