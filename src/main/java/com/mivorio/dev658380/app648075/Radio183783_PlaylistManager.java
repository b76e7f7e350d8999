/*
 * Runs load, expand and save requests for one shared playlist, one at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. LOAD reads a named file and, if it is
 * fresh enough, stores it as the static current playlist. EXPAND builds a new playlist from four
 * string-array resources named in the intent, and may then save it. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static is* checks read. A CANCEL intent is caught in onStartCommand,
 * ahead of the queue, and flags the running loader or expander.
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
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Radio183783_PlaylistManager extends IntentService {
	/** Current {@link Playlist} object. */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds the loader or writer of the latest load or save. It is volatile because onStartCommand
	 * and onDestroy run on the main thread and flag it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value setStatus last stored. broadcastError and the not-loaded broadcast read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status;

	/** Creates the service with the name of its worker thread. */
	public Radio183783_PlaylistManager() {
		super("Radio183783_PlaylistManager");

		// Only the field starts as UNKNOWN, because setStatus is not called here; the stored
		// preference keeps whatever was last written.
		status = PlaylistStatus.UNKNOWN;
	}

	/** Returns the current {@link Playlist} object (may be {@code null}). */
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file reads without error or cancellation and is within maxAgeMillis.
	 * It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING; on cancel the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Also stored in the field so that a CANCEL arriving during load() can flag this loader.
		Playlist.PlaylistFile playlistFile = this.playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the read time itself does not add to the
				// age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, playlistFileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = now - playlistFile.timestamp;

					// Check the age of the playlist
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistFile.isCancelled()) {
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

	/** Sets the current playlist. */
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
	 * or empty name, or an IOException each end in ERROR_SAVING and an ERROR broadcast carrying
	 * the file name.
	 */
	private void savePlaylistTo(Playlist playlist, String playlistFileName) {
		boolean saved = false;

		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			// SAVING is set before the writer exists, so onDestroy, which skips cancelling the
			// loader while status is SAVING, lets this save run on.
			setStatus(PlaylistStatus.SAVING);

			Playlist.PlaylistFile playlistFile = this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, playlistFileName);
				// SAVED is stored before the broadcast, so receivers that call isSavingOrExpanding
				// already get false.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast save completed
				Intent loadCompletedIntent = new Intent();
				loadCompletedIntent.setAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_SAVED");
				loadCompletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadCompletedIntent.putExtra(
						"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
						playlistFileName);

				sendBroadcast(loadCompletedIntent);

				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * Stores the status name with commit(), which writes before returning, so the static is*
	 * checks see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Uses the same preferences file and STATUS key that readStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current field value, so callers set the failing status first. The
	 * file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS",
				status.name());
		if (playlistFileName != null) {
			intent.putExtra(
					"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
					playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		sendBroadcast(intent);
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		// Reads the stored preference rather than a live service, so the answer is the last status
		// written, even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is flagged cancelled unless status is SAVING, so an ongoing
		// save is left alone. A running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty name skips loading and reports ERROR_LOADING through an ERROR
				// broadcast.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					// Load the latest playlist (if any)
					Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);

					// If NOT cancelled, then handle the load result
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// This is reached only if neither the service flag, the loader nor a
						// leftover expander from an earlier EXPAND is cancelled. A null result
						// then means STALE, NOT_FOUND or ERROR_LOADING, which the STATUS extra
						// carries.
						if (loadedPlaylist == null) {
							// Broadcast load not completed
							Intent loadCompletedIntent = new Intent();
							loadCompletedIntent.setAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadCompletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadCompletedIntent.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS",
									status.name());
							loadCompletedIntent.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
									playlistFileName);

							sendBroadcast(loadCompletedIntent);
						} else if (loadedPlaylist != null) {
							// Broadcast load completed
							Intent loadCompletedIntent = new Intent();
							loadCompletedIntent.setAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadCompletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist becomes current before the broadcast, so receivers
							// calling getCurrentPlaylist get it. The status stays FRESH.
							setCurrentPlaylist(loadedPlaylist);
							loadCompletedIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", playlistFileName);

							sendBroadcast(loadCompletedIntent);
						}
					} else {
						// Either the service flag was set or the loader or expander was flagged
						// during the load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever the last LOAD or EXPAND stored. With none, it
				// reports ERROR_EXPANDING with no id.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;

					// A missing id extra gives 0, for which Resources.getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
					// A save needs the flag and a name that is not empty. A null name passes this
					// test, and savePlaylistTo then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel seen before the work starts is reported at once. The status check
					// below then prevents a second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Kept in the field so that a CANCEL can call cancel() on it while
							// expand() runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the playlist's own details over to the expanded playlist
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check whether expanding was cancelled meanwhile
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expansion started
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// A cancel during expansion drops any built playlist and keeps the old one
						// as current.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored before the broadcast and before the optional save,
						// which then moves the status on to SAVING, then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Broadcast expand completed
							Intent expandCompletedIntent = new Intent();
							expandCompletedIntent.setAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandCompletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one only on success,
							// before receivers are told.
							setCurrentPlaylist(expandedPlaylist);
							expandCompletedIntent.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);

							sendBroadcast(expandCompletedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylistTo(expandedPlaylist, playlistFileName);
						}
					} else {
						// Reached when resources were null or expansion produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylistTo sets SAVING again. With no current playlist, it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");

				savePlaylistTo(playlist, playlistFileName);
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// request already running instead of waiting behind it.
		if (intent != null
				&& "com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The basic process is the same whether loading, expanding or saving
			// the playlist - simply cancel the current operation and exit.
			cancelled = true;

			// Both workers are flagged, whether or not they are still running.
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf() without a start id asks the service to stop, regardless of other queued
			// requests.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
