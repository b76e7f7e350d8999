package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev658380.app648075.Playlist.PlaylistExpander;
import com.mivorio.dev658380.app648075.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/** PlaylistManager
 * This service loads, expands and saves playlists.
 */
public class Radio183786_PlaylistManager extends IntentService {
	//
	// Private Constants
	//
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

	//
	// Public Constants
	//
	public static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFERENCES = "com.mivorio.dev658380.app648075.Radio183786.PlaylistManager";
	public static final String PREFERENCES_STATUS = "STATUS";

	//
	// Private Fields
	//
	private volatile boolean cancelled = false;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	//
	// Static Methods
	//
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it answers even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, because an expand follows a failed load and may end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	//
	// Public Methods
	//
	public Radio183786_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Radio183786_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file operation is only flagged cancelled when not saving, so a save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker. cancelled stays true for the rest of this
		// instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// If cancel received then set cancel flag and stop self immediately
			cancelled = true;
			// Cancel any active playlist operation as well
			if (playlistFile != null)
				playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stop the service
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load message is received
				setStatus(PlaylistStatus.LOADING);
				// Get filename of playlist from Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get how old the playlist can be
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				// If filename exists then attempt to read the playlist from storage
				if (filename != null && !"".equals(filename)) {
					// Attempt to read the playlist from storage into memory
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// If the user cancelled then abort
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// The cancel check comes after the load, so the file is read but the
						// result is dropped and an error is reported with the filename.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist has beed successfully read in so inform listeners of load success
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						// Playlist file could not be used so it needs to be expanded from resources
						// Inform any listeners so the expand process can be started
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why the load failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// No filename was given so the load fails
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand message is received
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist expand operation was initiated
				// Get the playlist into memory
				Playlist playlist, currentPlaylist = Radio183786_PlaylistManager.getCurrentPlaylist();
				// The expand operation needs a playlist in memory
				if (currentPlaylist != null) {
					// Kept so error broadcasts still name the playlist being expanded.
					String playlistId = currentPlaylist.id;
					// Get resource ids of playlist to use
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get filename if specified
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// If requested and the filename is not empty then playlist should be saved after expanding
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// If the user cancelled then abort
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand playlist from resources
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							playlist = null;
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist metadata from the current playlist
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.link = currentPlaylist.link;
								// Expand the new playlist into working playlist from resources
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// If status was cancelled by the routine then respect the cancel
					// regardless of the result
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist has beed successfully read in so inform listeners of expansion success
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						Radio183786_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
						// If save has been flagged then save the playlist
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist exists in memory so the expand operation fails
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save message is received
				setStatus(PlaylistStatus.SAVING);
				// Get filename of playlist to save to
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is in memory. A null playlist or an empty filename ends
				// in ERROR_SAVING.
				savePlaylist(Radio183786_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	//
	// Private Methods
	//
	/** loadPlaylist
	 * Reads the specified playlist filename from storage
	 * @param filename - filename of playlist to load
	 * @param maxAgeMillis - maximum age of the playlist file, not checked if zero or less
	 * @return playlist - will be null if file could not be found or did not load properly
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so onDestroy and a cancel can flag the running load.
		if ((playlistFile = new PlaylistFile()) != null) {
			// Attempt to read the playlist file
			try {
				// Time is taken before reading, so the time spent loading is not counted in the
				// file's age.
				long now = System.currentTimeMillis(); 
				playlistFile.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed load
				// sets ERROR_LOADING and returns null.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					// If the file is older than the expected max age then
					// it is considered stale and is not used
					long age = (now - playlistFile.timestamp);
					// A negative age (timestamp in the future) is also stale. Example: with max
					// 86,400,000 ms, a file written 25 hours ago has age 90,000,000 and is STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist was loaded successfully
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio183786_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** savePlaylist
	 * Saves the playlist to the specified filename
	 * @param playlist - playlist to save
	 * @param filename - filename of playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false unless save returned without throwing.
		boolean success = false;
		// If passed parameters are not valid then abort
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Playlist write was successful so set status and fall through
					setStatus(PlaylistStatus.SAVED);
					success = true;
					// Playlist was saved successfully then inform listeners
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If the playlist was NOT saved then report the error
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** setStatus
	 * This routine sets the status in both the local property and also a shared preferences
	 * @param status - new status
	 */
	private void setStatus(PlaylistStatus status) {
		// commit is synchronous, so readStatus elsewhere sees the new value before any broadcast
		// that follows.
		this.status = status;
		// Save status in preferences so that other classes can gain access
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/** broadcastError
	 * @param filename - filename of the playlist
	 * @param playlistId - id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		// Inform listeners of the error status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
}
