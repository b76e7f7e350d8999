/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome through broadcast intents. A load reads a playlist file, rejects it when it is
 * older than a maximum age, and stores it as the process-wide current playlist. An expand builds a
 * new playlist from that current one plus four string-array resources and may then save it; a save
 * writes the current playlist to a named file. Progress is mirrored into a shared-preferences
 * status string, so the static isLoading, isExpanding and isSaving checks work from any context. A
 * cancel intent is caught in onStartCommand before queueing and flags the running load or
 * expansion through volatile fields.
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
 * This service loads and manages playlist files.
 * Broadcast messages that notify the application of various states are:
 *  com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_LOADED
 *  com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *  com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *  com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_SAVED
 *  com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.ERROR
 */
public class Radio183428_PlaylistManager extends IntentService {
    //Input Intents
    private static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.CANCEL";
    //Output Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.ERROR";
    //Extra keys
    private static final String SHARED_PREFS = "com.mivorio.dev658380.app648075.Radio183428.PlaylistManager";
    private static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
    //Status strings
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread, hence volatile. playlistFile and playlistExpander hold
     * the most recent load or expansion so it can be cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts read this field, while the static checks
     * read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist loaded or expanded by one service instance stays available to later
     * instances and to other code in the process. An expand request works only on what a prior
     * load or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newCurrentPlaylist){
        //add the new playlist
        currentPlaylist = newCurrentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts EXPANDING as loading, and isSaving below counts it as saving too, so a caller waiting
     * on either one treats an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Updates the field and persists its enum name with a synchronous commit, so a readStatus call
     * made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
     * the enum with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusString = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return readStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //nothing yet
    }
    @Override
    public void onDestroy() {
        // While the status is SAVING the file object is left untouched; in any other status, a
        // pending or running load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING){
            if (playlistFile != null) {
                if(playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        // An expander that is pending or running is cancelled whatever the status is.
        if(playlistExpander != null){
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Returns the parsed playlist only for a file that loaded, was not cancelled and is young
     * enough. Every other outcome returns null, and the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String assetFileName, long ageOfFileTolerance){
        Playlist toReturn = null;
        // Stored in the field before loading, so onStartCommand or onDestroy can mark this load
        // cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's measured
                // age.
                long nowTime = System.currentTimeMillis();
                playlistFile.load(this, assetFileName);
                // A cancelled file leaves the status as the caller set it; a failed one sets
                // ERROR_LOADING. Both return null.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageOfFile = nowTime - playlistFile.timestamp;
                    // A tolerance of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a file stamped 25 hours ago has an age of
                    // 90,000,000 and is STALE. A timestamp in the future gives a negative age and
                    // is STALE too.
                    if (ageOfFileTolerance > 0
                        && (ageOfFile < 0 || ageOfFile > ageOfFileTolerance)){
                        //no point reading the file if it's too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        toReturn = playlistFile.getPlaylist(this);
                        // FRESH is set even if getPlaylist returns null; the caller then
                        // broadcasts PLAYLIST_NOT_LOADED with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell NOT_FOUND apart from
                // other read errors, which give ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return toReturn;
    }
    /**
     * Writes a playlist to the named file and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist toSave, String assetFileName){
        if (toSave != null && assetFileName != null && !"".equals(assetFileName)){
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(toSave);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, assetFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastMessage = new Intent();
                    broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMessage.putExtra(EXTRA_FILENAME, assetFileName);
                    sendBroadcast(broadcastMessage);
                    // Returning here skips the shared failure path below.
                    return;//SUCCESS_SAVING
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(assetFileName, null);
    }
    /**
     * Sends the ERROR broadcast carrying the current status name, so callers set the failure
     * status first; filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String assetFilename, String playlistId){
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_STATUS, status.name());
        if (assetFilename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, assetFilename);
        }
        if(playlistId != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastMessage);
    }

    public Radio183428_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio183428_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one by one on the worker thread; a null intent or an unknown action does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String assetFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum file age defaults to one day when the extra is absent; a value of
                // zero or less accepts a file of any age.
                final long ageOfFileTolerance = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);//1000 ms * 60 secs * 60 mins * 24 hrs
                if (assetFileName != null && !"".equals(assetFileName)){
                    //load the file
                    Playlist rawPlaylist = loadPlaylist(assetFileName, ageOfFileTolerance);
                    // A cancellation signal from the flag, the file or the expander turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled()) ) {
                        if (rawPlaylist != null) {
                            //success broadcast
                            if (rawPlaylist != null) {
                                // The playlist is made current before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets it.
                                Intent broadcastMessage = new Intent();
                                broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                                //add the new playlist
                                setCurrentPlaylist(rawPlaylist);
                                broadcastMessage.putExtra(EXTRA_FILENAME, assetFileName);
                                sendBroadcast(broadcastMessage);
                            }
                        } else {
                            // A null playlist without cancellation reports the reason through the
                            // status extra, for example STALE or NOT_FOUND.
                            Intent broadcastMessage = new Intent();
                            broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastMessage.putExtra(EXTRA_STATUS, status.name());
                            broadcastMessage.putExtra(EXTRA_FILENAME, assetFileName);
                            sendBroadcast(broadcastMessage);

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetFileName, null);
                    }
                } else {
                    //error broadcast
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A missing or empty filename skips loadPlaylist entirely and reports
                    // ERROR_LOADING.
                    broadcastError(assetFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist left by an earlier load or
                // setCurrentPlaylist; without one, it ends in ERROR_EXPANDING with no id.
                Playlist rawPlaylist = getCurrentPlaylist();
                if(rawPlaylist != null) {
                    String playlistId = rawPlaylist.id;
                    // Each of the four ids must name a string-array resource; they default to 0
                    // when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag and a filename. An empty filename
                    // turns saving off here, and a null one makes savePlaylist report
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    //expand the file
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request at once,
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else {
                        if (rawPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expanding so a cancel can reach it
                                // mid-run; the raw playlist's descriptive fields are copied onto
                                // it before expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = rawPlaylist.description;
                                    playlistExpander.author = rawPlaylist.author;
                                    playlistExpander.link = rawPlaylist.link;
                                    playlistExpander.imageUrl = rawPlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during expansion
                    // discards any result and reports CANCELLED_EXPANDING with the original id.
                    if (playlistExpander != null && playlistExpander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            //success broadcast
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                // The status is EXPANDED and the playlist is current before the
                                // broadcast; an optional save then moves the status through SAVING
                                // to SAVED or ERROR_SAVING.
                                Intent broadcastMessage = new Intent();
                                broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                                //add the new playlist
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastMessage);
                                // Saving runs after the EXPANDED broadcast, so receivers hear of
                                // the expansion before the SAVED or ERROR broadcast.
                                if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            //error broadcast
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // A null build result without cancellation is reported as
                            // ERROR_EXPANDING.
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    //error broadcast
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the queue, so a
     * cancel takes effect while an earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // handle cancellation of loads and expansions
        if(intent != null
                && ACTION_CANCEL.equals(intent.getAction()) ){
            // The flag, the file state and the expander are all set, so a load or expansion sees
            // the cancel at whichever check it reaches next.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf stops the service, and onDestroy then cancels whatever is still pending or
            // running.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
