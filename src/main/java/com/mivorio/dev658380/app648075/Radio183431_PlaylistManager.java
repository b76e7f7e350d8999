/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying a filename, playlist id or status name. The
 * playlist being worked on sits in a static field that callers read and set through the static
 * accessors. LOAD and EXPAND replace it on success, and SAVE writes it out. Each step also writes
 * a status to private shared preferences, so the static isExpanding-style checks can read it from
 * any context. Cancel intents are caught in onStartCommand on the main thread, and onDestroy also
 * stops work that is still running.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183431_PlaylistManager extends IntentService {
	static final String BROADCAST_PLAYLIST_LOADED		  = "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	  = "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED		  = "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED		  = "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR					  = "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME 					  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID 				  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS 					  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLIS			  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID				  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 			  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID 		  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 		  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		  = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD			= "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND		= "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   		= "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL   	= "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager.action.CANCEL";
	
	private static final String SHARED_PREFS			= "com.mivorio.dev658380.app648075.Radio183431.PlaylistManager";
	private static final String SHARED_PREFS_STATUS	= "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is shared with the activities that call
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;							// Playlist being managed by the service.
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, which is why it and the fields below are volatile.
	 */
	private volatile boolean cancelled = false;							// Set when a cancel intent arrives.
	private volatile Playlist.PlaylistFile loader = null;					// Loads and saves playlist files.
	private volatile Playlist.PlaylistExpander expander = null;			// Playlist expander, that is cancelled whenever the service is destroyed.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// What this service is doing, that can be retrieved by activities.

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Must be called from onHandleIntent.
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		// Stays null unless the file loads, is not cancelled and passes the age test; every other
		// outcome is reported only through the status set here.
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured against the moment the request
				// began, not after a slow read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load keeps the caller's status and returns null. A failed load returns null.
				if (loader.isCancelled()) {
					// Don't report loader status.
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with the default limit of 86,400,000 ms and a file stamped two
					// hours earlier, the age is 7,200,000 and the playlist is FRESH; a timestamp
					// in the future gives a negative age and STALE.
					long age = now - loader.timestamp;
					// A limit of zero or less turns the age check off, so any successfully read
					// file is accepted.
					if (maxAgeInMilliseconds <= 0L || (age >= 0L && age <= maxAgeInMilliseconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// Must be called from onHandleIntent.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is rejected before any file work and reported with
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set before writing so isSavingOrExpanding reports true during the write and
			// onDestroy leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				// Will not happen.
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The saved broadcast goes out only after save returned without an IOException
					// and the status is SAVED.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the stored status is already updated when the broadcasts
		// that follow are received.
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status is current, so every caller sets the failure
		// status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been stored yet; stored values are always enum names
		// written by setStatus, so valueOf can parse them.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null && settings.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio183431_PlaylistManager() {
		super("Radio183431_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader's state is not touched, so only a load still pending or running
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// Cancel expanding.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches a load or
		// expansion that is still busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent's CANCEL branch
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so a bad request still moves the stored
				// status off any earlier value.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					// Long-running task that should be cancellable.
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					
					// Cancelled by a cancel intent, or while loading or expanding.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// On success loadPlaylist has already set FRESH. NOT_LOADED carries
						// whatever status the load left: STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so its id and details stay fixed even if
				// currentPlaylist is replaced during expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String originalId = basePlaylist.id;
					// Each resource id defaults to 0 when the extra is missing, and that value is
					// passed straight to getStringArray.
					final int filesResId    		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId    		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId    	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId    	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename     		= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this request started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Long-running task that is cancelled if the service stops or is passed a cancel intent.
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								// The expander is copied from the base playlist's author, link,
								// description and image, then expanded with the four parallel
								// resource arrays and built into a new playlist.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expanding was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one before the broadcast is
							// sent, so receivers that read getCurrentPlaylist see it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever shared playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
}
