/*
 * Background service that loads, expands and saves playlists, handling one intent at a time on its
 * worker thread and reporting each outcome by broadcast. Every status change goes to a volatile
 * field and to shared preferences, so static helpers can query progress from any context. Loading
 * reads a file and rejects it when too old. Expanding builds a new playlist from the current one
 * plus four string-array resources and may save it afterwards. The static currentPlaylist carries
 * results between intents. CANCEL is caught in onStartCommand on the main thread, so it can reach
 * a loader or expander the worker is still running.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread.
 */
public class Audio174144_PlaylistManager extends IntentService {
	// Most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	// Loads and saves playlist files
	private volatile Playlist.PlaylistFile playlistLoader;
	// Expands playlists
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Flag to indicate that loading and/or expanding has been cancelled
	private volatile boolean cancelled;
	// Status of playlist actions
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * currentPlaylist is static, so it is shared by every instance and outlives a single run of
	 * the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist
	 * @param file
	 */
	private Playlist loadPlaylist(final String file, final long maxAge) {
		// Returns a playlist only when loading neither failed nor was cancelled and the file is
		// fresh enough; otherwise it returns null, and the status it set tells which case
		// occurred.
		Playlist pl = null;
		// Read the playlist
		final Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
		// Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
		playlistLoader = loader;
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(Audio174144_PlaylistManager.this, file);
				// A CANCEL can change the loader state while open runs. A cancelled loader returns
				// null and leaves the status unchanged; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A maxAge of 0 or less turns the check off, and a timestamp in the future
					// counts as stale. Example: a file stamped 25 hours ago with the default limit
					// of 86,400,000 ms (24 hours) is STALE, and pl stays null.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(Audio174144_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Saves a playlist
	 * @param file
	 */
	private void savePlaylist(final Playlist pl, final String file) {
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((pl != null) && (file != null) && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistFile saver = new Playlist.PlaylistFile(pl);
			// The saver shares the loader field, so a CANCEL sets its state too; onDestroy spares
			// it only while the status is SAVING.
			playlistLoader = saver;
			if (saver != null) {
				try {
					saver.save(Audio174144_PlaylistManager.this, file);
					setStatus(PlaylistStatus.SAVED);
					// Send completion broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(Audio174144_PlaylistManager.Constants.PlaylistSaved.ACTION_BROADCAST);
				    broadcast.addCategory(Constants.PlaylistSaved.CATEGORY_BROADCAST);
				    broadcast.putExtra(Constants.PlaylistSaved.EXTRA_FILENAME, file);
				    sendBroadcast(broadcast);
				    // Returning here keeps a successful save from reaching the error path below.
				    return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * Sets the status and stores it in the preferences
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so the static status helpers see the new value as soon as
		// this returns.
		this.status = status;
		SharedPreferences p = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor ed = p.edit();
			if (ed != null) {
				ed.putString(Constants.PREFS_KEY_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the status first. The file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Constants.Error.ACTION_BROADCAST);
	    broadcast.addCategory(Constants.Error.CATEGORY_BROADCAST);
	    broadcast.putExtra(Constants.Status.EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcast.putExtra(Constants.PlaylistLoaded.EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcast.putExtra(Constants.PlaylistExpanded.EXTRA_PLAYLIST_ID, playlistId);
	    }
	    sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read preferences rather than the field, so they work without a service
	 * instance, and the last stored status remains until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus result = getStoredStatus(context);
		return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus result = getStoredStatus(context);
		return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A missing key gives UNKNOWN. A stored value must be an enum constant name, as setStatus
	 * writes it, or valueOf throws.
	 */
	private static PlaylistStatus getStoredStatus(final ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		if ((p != null) && p.contains(Constants.PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(p.getString(Constants.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
 		}
		return result;
	}
	
	public Audio174144_PlaylistManager() {
		super("Audio174144_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread and can interrupt the worker. The loader is left alone during SAVING
	 * so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless saving
		if ((status != PlaylistStatus.SAVING)
		&& (playlistLoader != null)
		&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Cancel loading
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// Cancel expanding if running
		if ((playlistExpander != null)
		&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Get playlists on a background thread
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(Constants.PlaylistLoaded.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(Constants.PlaylistLoaded.MAX_AGE_MILLISECONDS,
					Constants.PlaylistLoaded.DEFAULT_MAX_AGE_MILLISECONDS);
				if ((file != null) && !"".equals(file)) {
					final Playlist pl = loadPlaylist(file, maxAge);
					// Cancellation is checked after the load and wins over any result, including a
					// cancelled expander from an earlier intent.
					if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled()
					|| (playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						// pl is non-null only for a fresh load. It is published as currentPlaylist
						// before the broadcast, so receivers can fetch it with getCurrentPlaylist.
						if (pl != null) {
							if (pl != null) {
								// Send completion broadcast
								Intent broadcast = new Intent();
								broadcast.setAction(Audio174144_PlaylistManager.Constants.PlaylistLoaded.ACTION_BROADCAST);
								broadcast.addCategory(Constants.PlaylistLoaded.CATEGORY_BROADCAST);
								currentPlaylist = pl;
								broadcast.putExtra(Constants.PlaylistLoaded.EXTRA_FILENAME, file);
								sendBroadcast(broadcast);
							}
						} else {
							// Send failure broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(Audio174144_PlaylistManager.Constants.PlaylistNotLoaded.ACTION_BROADCAST);
							broadcast.addCategory(Constants.PlaylistNotLoaded.CATEGORY_BROADCAST);
							// The status tells receivers the cause, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or FRESH when the loader returned no playlist.
							broadcast.putExtra(Constants.PlaylistNotLoaded.EXTRA_STATUS, status.name());
							broadcast.putExtra(Constants.PlaylistLoaded.EXTRA_FILENAME, file);
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty file name is reported as a load error without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (Constants.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist plBase = getCurrentPlaylist();
				if (plBase != null) {
					Playlist pl = null;
					final String playlistId = plBase.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply valid string-array ids.
					final int FilesId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
					final int TitlesId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
					final int DescriptionsId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TrackTypesId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Constants.PlaylistLoaded.EXTRA_FILENAME);
					// A null file name passes the empty check, but savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(Constants.PlaylistExpanded.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Reported once by the cancel check after expanding.
						pl = null;
					} else if ((plBase != null) && (plBase != null)) {
						final Resources r = getResources();
						if (r != null) {
							// Stored in the field before expanding so a CANCEL arriving meanwhile
							// can reach it.
							playlistExpander = new Playlist.PlaylistExpander(plBase.id, plBase.title);
							if (playlistExpander != null) {
								// Expand the playlist
								final String[] files;
								final String[] titles;
								final String[] descriptions;
								final String[] trackTypes;
								files = r.getStringArray(FilesId);
								titles = r.getStringArray(TitlesId);
								descriptions = r.getStringArray(DescriptionsId);
								trackTypes = r.getStringArray(TrackTypesId);
								playlistExpander.imageUrl = plBase.imageUrl;
								playlistExpander.description = plBase.description;
								playlistExpander.link = plBase.link;
								playlistExpander.author = plBase.author;
								// The expander gets the base playlist's image, description, link
								// and author, expands the four arrays, and build produces the new
								// playlist.
								pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If cancelled was already set when this intent started, pl stays null and
					// this branch reports CANCELLED_EXPANDING once.
					if (cancelled || (playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// EXPANDED is stored and broadcast before the optional save, which then
						// moves the status through SAVING to SAVED or ERROR_SAVING and sends its
						// own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							// Send completion broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(Audio174144_PlaylistManager.Constants.PlaylistExpanded.ACTION_BROADCAST);
							broadcast.addCategory(Constants.PlaylistExpanded.CATEGORY_BROADCAST);
							currentPlaylist = pl;
							broadcast.putExtra(Constants.PlaylistExpanded.EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							savePlaylist(pl, filename);
						}
					}
				} else {
					// Can't expand a null playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no base playlist there is neither a file name nor an id to report.
					broadcastError(null, null);
				}
			} else if (Constants.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and writes whatever currentPlaylist holds at that
				// moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Constants.PlaylistLoaded.EXTRA_FILENAME));
			}
			else if (Constants.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so CANCEL acts at
	 * once even while the worker is busy. super still queues the intent, and onHandleIntent then
	 * ignores CANCEL. cancelled is never cleared, so it stays set for this service instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_CANCEL.equals(action)) {
				// Flag as cancelled
				cancelled = true;
				// Cancel executing tasks
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions are built from PACKAGE, so ACTION_LOAD is PACKAGE + ".action.LOAD". Several extra
	 * keys share one string: each EXTRA_FILENAME is ".FILENAME", and Status.EXTRA_STATUS,
	 * PlaylistNotLoaded.EXTRA_STATUS and MESSAGE_EXTENDED_DATA_STATUS are all ".STATUS" under the
	 * extra prefix.
	 */
	public static final class Constants {
		// Playlist Manager
		private static final String PACKAGE = "com.mivorio.dev658380.app648075.Audio174144.PlaylistManager";
	    // Defines a custom Intent action
		private class Actions {
	    	static final String ACTION_PREFIX = PACKAGE + ".action";
	    	static final String LOAD = "LOAD";
	        static final String ACTION_LOAD = ACTION_PREFIX + "." + LOAD;
	    	static final String EXPAND = "EXPAND";
	        static final String ACTION_EXPAND = ACTION_PREFIX + "." + EXPAND;
	    	static final String SAVE = "SAVE";
	        static final String ACTION_SAVE = ACTION_PREFIX + "." + SAVE;
	    	static final String CANCEL = "CANCEL";
	        static final String ACTION_CANCEL = ACTION_PREFIX + "." + CANCEL;
		}
		// Action constants
	    /**
	     * Cancel loading and expanding
	     */
	    public static final String ACTION_CANCEL = Actions.ACTION_CANCEL;
		/**
		 * Load a playlist
		 */
		static final String ACTION_LOAD = Actions.ACTION_LOAD;	
		/**
		 * Expands a loaded playlist
		 */
		static final String ACTION_EXPAND = Actions.ACTION_EXPAND;
		/**
		 * Saves the current expanded playlist
		 */
		static final String ACTION_SAVE = Actions.ACTION_SAVE;
		
		
	    // Defines the prefix of the "extra" keys in an Intent
	    public static final String PACKAGE_EXTENDED_DATA_KEY = "com.mivorio.dev658380.app648075.PlaylistManager.extra";
	    // Name of the preferences file
	    public static final String PREFS_NAME = PACKAGE;
	    // Preferences key of the stored status
	    static final String PREFS_KEY_STATUS = "STATUS";
	    public static final String MESSAGE_BROADCAST_ACTION = PACKAGE + ".broadcast";
	    public static final String MESSAGE_EXTENDED_DATA_STATUS = PACKAGE_EXTENDED_DATA_KEY + ".STATUS";
	    public static final String EXTRA_FILES_RES_ID = PACKAGE_EXTENDED_DATA_KEY + ".FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID = PACKAGE_EXTENDED_DATA_KEY + ".TITLES_RES_ID";
	    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_EXTENDED_DATA_KEY + ".DESCRIPTIONS_RES_ID";
	    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_EXTENDED_DATA_KEY + ".TRACK_TYPES_RES_ID";
	    public final static class Status {
	    	static final String EXTRA_STATUS = PACKAGE_EXTENDED_DATA_KEY + ".STATUS";
	    }
	    public final static class Error {
	    	// Broadcast when error occurs
	    	public static final String ACTION_BROADCAST = MESSAGE_BROADCAST_ACTION + ".ERROR";
	    	public static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;
	    }
	    public final static class PlaylistLoaded {
	    	public static final String EXTRA_FILENAME = PACKAGE_EXTENDED_DATA_KEY + ".FILENAME";
	    	public static final String MAX_AGE_MILLISECONDS = PACKAGE_EXTENDED_DATA_KEY + ".MAX_AGE_MILLISECS";	
	    	/**
	    	 * 0x5265C00 is 86,400,000 ms, or 24 hours; it applies when a load intent has no
	    	 * max-age extra.
	    	 */
	    	public static final long DEFAULT_MAX_AGE_MILLISECONDS = 0x5265C00L;	
	    	// Broadcast when playlist is loaded
	    	public static final String ACTION_BROADCAST = MESSAGE_BROADCAST_ACTION + ".PLAYLIST_LOADED";
	    	public static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;
	    }
	    public final static class PlaylistSaved {
	    	public static final String EXTRA_FILENAME = PACKAGE_EXTENDED_DATA_KEY + ".FILENAME";
	    	// Broadcast when playlist is saved
	    	public static final String ACTION_BROADCAST = MESSAGE_BROADCAST_ACTION + ".PLAYLIST_SAVED";
	    	public static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;
	    }
	    public final static class PlaylistNotLoaded {
	    	// Broadcast when playlist is not loaded
	    	public static final String ACTION_BROADCAST = MESSAGE_BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
	    	public static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;
	    	public static final String EXTRA_STATUS = PACKAGE_EXTENDED_DATA_KEY + ".STATUS";
	    }	    
	    public final static class PlaylistExpanded {
	    	public static final String EXTRA_FILENAME = PACKAGE_EXTENDED_DATA_KEY + ".FILENAME";
	    	// Extra flag to save the playlist after expanding
	    	public static final String EXTRA_SAVE_AFTER_EXPANDING =  PACKAGE_EXTENDED_DATA_KEY + ".SAVE_AFTER_EXPANDING";
	    	public static final String EXTRA_PLAYLIST_ID =  PACKAGE_EXTENDED_DATA_KEY + ".PLAYLIST_ID";
	    	// Broadcast when playlist is expanded
	    	public static final String ACTION_BROADCAST = MESSAGE_BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
	    	public static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;
	    }
	}
}
