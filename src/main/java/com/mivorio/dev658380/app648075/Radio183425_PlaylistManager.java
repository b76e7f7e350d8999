/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread,
 * while CANCEL takes effect at once in onStartCommand on the main thread. LOAD reads a file into
 * the static currentPlaylist when it is fresh enough. EXPAND builds a new playlist from
 * currentPlaylist and string-array resources, and may save it. SAVE writes currentPlaylist to a
 * file, so both EXPAND and SAVE depend on an earlier successful LOAD or setCurrentPlaylist. Each
 * step records a PlaylistStatus in shared preferences for the static status queries, and outcomes
 * reach the UI as broadcasts in the default category.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev658380.app648075.Playlist.PlaylistExpander;
import com.mivorio.dev658380.app648075.Playlist.PlaylistFile;
import com.mivorio.dev658380.app648075.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio183425_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Only a successful, uncancelled LOAD or EXPAND
	 * replaces it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;


	public Radio183425_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio183425_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Preferences file that holds the status under the key "STATUS", written by setStatus and read
	 * by getStatus.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager";

	private static final String EXTRA_FILENAME						= "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID					= "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID					= "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS						= "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	/**
	 * When this extra is missing, LOAD uses 86400000 ms (24 hours); a value of zero or less turns
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS"; 

	/**
	 * Each broadcast carries CATEGORY_DEFAULT; LOADED and SAVED carry the filename, EXPANDED the
	 * playlist id, and ERROR and NOT_LOADED the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED           = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED			= "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR				 		= "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Set when a CANCEL action arrives
	private volatile boolean cancelled;

	/**
	 * Only CANCEL is acted on before queuing; the other three actions run one at a time on the
	 * worker thread.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183425.PlaylistManager.action.SAVE";




	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and NOT_LOADED report
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Method that will load the playlist in the given filename
	 *
	 *
	 * @param filename
	 * @return null or the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the load is cancelled, fails, finds no file, hits an IO error or finds
		// a stale file. Status records which of these happened, except that a cancelled load
		// leaves it unchanged.
		Playlist loadedPlaylist = null;
		long elapsedMillis;

		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The start time is taken before load, so time spent reading does not count toward
				// the file's age.
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// nothing to load
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// check the age of the file
					elapsedMillis = start - playlistLoader.timestamp;
					// The file counts as fresh only when the age check is off or its age is
					// between 0 and maxAge inclusive, so a timestamp in the future counts as
					// stale. Example: with maxAge 86400000, a file written 7200000 ms earlier is
					// FRESH and returned, while one written 90000000 ms earlier is STALE and
					// yields null.
					if (maxAge <= 0L || (elapsedMillis >= 0L && elapsedMillis <= maxAge)) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to record NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. Otherwise success gives SAVED plus a PLAYLIST_SAVED
	 * broadcast, and an IOException gives the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;

		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			failed = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// playlistLoader now holds a writer; while status is SAVING, onDestroy does not cancel
			// it.
			playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify the UI
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				failed = true;
				e.printStackTrace();
			}
		}

		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// writes back out to the shared preferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus before this; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These queries read only the persisted status through the caller's context, so they need no
	 * running or bound service instance.
	 */
	static boolean isExpanding(ContextWrapper parent) {
		return getStatus(parent) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		PlaylistStatus status = getStatus(parent);
		return (status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus status = getStatus(parent);
		return (status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string always comes from name()
	 * in setStatus, so valueOf maps it back to a constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper parent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parent.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled only when status is not SAVING, so a save in
		// progress is allowed to finish. The expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			// check the loader which might be in the midst of getting
			// itself shutdown or is still in the midst of running
			if (playlistLoader != null) {
				if (playlistLoader.isRunning()
						|| playlistLoader.isPending()) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
			}
		}

		// defensive... the expanders are probably finished by the time we get here
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method gets called after the service was successfully started, in a new
	 * thread
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String			filename;
		Playlist		playlistStaging = null;
		int				filesResId, titlesResId, descriptionsResId, trackTypesResId;

		long			maxAge;

		// Each branch sets its status first and then reports the outcome by broadcast; a null
		// intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlistStaging = loadPlaylist(filename, maxAge);
					// Any of the three cancel flags wins over the result: even a loaded playlist
					// is dropped and reported as CANCELLED_LOADING. cancelled is never cleared, so
					// every later LOAD handled by this instance ends here.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlistStaging != null) {
							if (playlistStaging != null) {
								// notify the UI that the playlist was loaded
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is assigned before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlistStaging;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// notify the UI that a playlist load was attempted
							Intent broadcast = new Intent();
							// The status extra holds whatever loadPlaylist last set, for example
							// NOT_FOUND or STALE.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean saveAfterExpanding = false;
				Playlist playlistToExpand = Radio183425_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is missing.
					filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename			= intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding	= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns the later save off. A null filename leaves it on,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}

					// A cancel that arrived before expansion returns early and leaves
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						// expand the file, using the resources accompanying it
						if (playlistToExpand != null) {
							Resources r = getResources();
							if (r != null) {
								playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (playlistExpander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// Metadata is copied from the source playlist, so the built
									// playlist keeps its author, image, description and link.
									playlistExpander.author = playlistToExpand.author;
									playlistExpander.imageUrl = playlistToExpand.imageUrl;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.link = playlistToExpand.link;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation of the expander is checked after expand returns and overrides
					// any result it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// notify the UI that playlist expansion has been completed
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// save the expanded playlist
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status becomes SAVING before savePlaylist checks its arguments; savePlaylist
				// sets the final status.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
		onStartCommand() interacts with this service's intents, as they are delivered to it
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// only CANCEL is handled during onStartCommand. All other actions
		// get processed during onHandleIntent (see the IntentService base class)
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before queuing, so work already running on the worker
				// thread sees the flags at once.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() is called with no start id, so the service stops after the current
				// onHandleIntent call returns.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is passed on and queued by the base class; onHandleIntent
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
