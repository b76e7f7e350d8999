/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome by broadcast. Progress goes into a status field that is mirrored to
 * private SharedPreferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding readers. A successful load or expand stores its result in the static
 * loadedPlaylist, which the expand and save actions read, so a load (or setLoadedPlaylist) has to
 * come before either of them. Cancel requests arrive through onStartCommand on the main thread,
 * which flags the current file loader and expander so the running intent can detect this and
 * report a cancelled status.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183429_PlaylistManager extends IntentService {
   private static final String PREFS_NAME = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.action.SAVE";
   public static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.action.EXPAND";
   public static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183429.PlaylistManager.action.CANCEL";
   public static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Default freshness limit for a loaded file: 86400000 ms, which is 24 hours.
    */
   private static final long DEFAULT_MAX_FILE_AGE = 86400000L;
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Static, so it outlives a single service instance. Load and expand write it; expand and save
    * read it.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
    * It is volatile so the worker sees the change.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the most recent loader or saver so that onDestroy and a cancel request can reach the
    * operation in progress.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns the playlist only when the file loads and is fresh. Otherwise it returns null and
    * sets STALE, ERROR_LOADING or NOT_FOUND. A load that was cancelled without failing leaves the
    * status as it was.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null) {
         try {
            // The current time is taken before loading, so time spent reading the file does not
            // add to the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
               long ageMillis = now - playlistFile.timestamp;
               // A maxAgeMillisecs of zero or less turns the check off. Example: with the 86400000
               // default, a file stamped 90000000 ms ago is STALE. A timestamp in the future gives
               // a negative age, which is also treated as stale.
               if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = playlistFile.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            } else if (playlistFile.hasFailed()) {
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

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
    * an error broadcast. An IOException ends the same way.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null) {
            return;
         }
         try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(i);
            // Returning early on success keeps the error status and error broadcast below from
            // running.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
   }

   /**
    * The field is updated first because broadcasts read it. commit() writes synchronously, so the
    * static readers see the new value as soon as this method returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name lets a receiver tell which kind of failure or cancellation happened.
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(i);
   }

   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      // EXPANDING counts as loading here and as saving in isSaving, because an expand can end with
      // a save.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when no status has been stored yet.
    */
   private static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // restore saved values
      SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (pref != null && pref.contains(PREF_STATUS)) {
         String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }

   public Radio183429_PlaylistManager() {
      super("Radio183429_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Stop any loading or expanding
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
            && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
         // The loader is not cancelled while status is SAVING, so a write in progress is allowed
         // to finish.
         playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null)
         return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               DEFAULT_MAX_FILE_AGE);
         if ((filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
         } else {
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result, so a cancelled load is reported as
            // CANCELLED_LOADING even if a playlist was returned.
            if ((cancelled)
                  || ((playlistFile != null) && (playlistFile.isCancelled()))
                  || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               sendErrorBroadcast(filename, null);
            } else if (playlist != null) {
               if (playlist != null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The playlist is stored before the broadcast, so receivers calling
                  // getLoadedPlaylist see the new one.
                  loadedPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(i);
               }
            } else {
               Intent i = new Intent();
               i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               i.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or LOADING if
               // the load was interrupted without any other status.
               i.putExtra(EXTRA_STATUS, status.name());
               i.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(i);
            }
         }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist srcPlaylist = loadedPlaylist;
         Playlist playlist = null;
         String playlistId = null;
         boolean saveAfterExpanding = false;
         if (srcPlaylist != null) {
            playlistId = srcPlaylist.id;
            // The four resource ids default to 0 when their extras are absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is read only when the filename is not empty. An empty filename
            // therefore never triggers a save.
            if (!"".equals(filename)) {
               saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, srcPlaylist.id);
               return;
            } else if (srcPlaylist != null) {
               Resources resources = getResources();
               if (resources != null) {
                  playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id,
                        srcPlaylist.title);
                  if (playlistExpander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     playlistExpander.link = srcPlaylist.link;
                     playlistExpander.imageUrl = srcPlaylist.imageUrl;
                     playlistExpander.description = srcPlaylist.description;
                     playlistExpander.author = srcPlaylist.author;
                     // Copies the source playlist's metadata, then builds a new playlist from four
                     // parallel string arrays looked up by resource id.
                     playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, playlistId);
            } else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               if (playlist != null) {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the loaded one before the broadcast goes out.
                  loadedPlaylist = playlist;
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  sendBroadcast(i);
               }
               // The save runs after the EXPANDED broadcast, so status then moves on to SAVING and
               // then SAVED or ERROR_SAVING.
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, playlistId);
            }
         } else {
            // Without a loaded playlist there is nothing to expand, so the error broadcast carries
            // no id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever playlist was last loaded or expanded, which may be null.
         Playlist playlist = loadedPlaylist;
         String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         // cancelling is handled in onStartCommand
      }
   }

   /**
    * Cancel is handled here because onHandleIntent would only see the CANCEL intent after the
    * current one finished. The intent still goes to super, so it is queued and later ignored by
    * onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
         cancelled = true;
         if (playlistFile != null) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
         if (playlistExpander != null) {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
