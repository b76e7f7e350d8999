/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a full playlist from four string-array resources, and SAVE writes a playlist
 * to a file. Each outcome is sent as a broadcast, and every status change is also stored in
 * private SharedPreferences, so static helpers can report the state without a service instance.
 * The static currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and
 * EXPAND and SAVE start from it. CANCEL is caught in onStartCommand on the main thread and sets
 * flags that the worker checks once its current call returns.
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

public class Radio183671_PlaylistManager extends IntentService {

	/**
	 * Set only by CANCEL on the main thread and read on the worker thread, hence volatile; once
	 * true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, and reached from the main thread by onStartCommand and
	 * onDestroy, so it is volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Being static, it outlives this service instance for as long as the process lives, so a later
	 * EXPAND or SAVE intent can use a playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;

	public Radio183671_PlaylistManager() {
		super("Radio183671_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loaded, was not cancelled or failed, and is fresh. A cancel that
	 * throws nothing leaves the status at LOADING; a failure that throws nothing sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {

		// Load the local playlist file
		Playlist playlist = null;

		// Create a new playlist file object
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent reports the cancel.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// if max age is set to 0 then assume that the file is fresh
					// always
					long age = now - playlistFile.timestamp;
					// With the 24-hour default, a file stamped 90,000,000 ms before now has an age
					// above 86,400,000 and is STALE. A timestamp in the future gives a negative
					// age and is also STALE. A limit of 0 or less skips the check.
					if (maxAgeMilliseconds > 0
							&& (age < 0 || age > maxAgeMilliseconds)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No playlist file found, return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error reading the playlist file, return null
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {

		currentPlaylist = newPlaylist;
	}

	@Override
	public void onCreate() {

		// Always call the superclass first
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Marks a running or pending load as cancelled when the service is destroyed, but not
		// while status is SAVING, so a save in progress is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000); // Default = 24 hrs
				// A missing or empty filename ends with ERROR_LOADING and an error broadcast,
				// without touching any file.
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// The cancel is checked after loadPlaylist returns, so it wins over any
					// result, even a loaded playlist.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist == null) {
						Intent response = new Intent();
						response.setAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS",
								status.name());
						response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(response);
					} else if (newPlaylist != null) {
						Intent response = new Intent();
						response.setAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the global instance for use in future calls
						currentPlaylist = newPlaylist;

						// Send the response via a BroadcastReceiver
						response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(response);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist fullPlaylist = null;
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource-id extra defaults to 0.
					int filesId = intent.getIntExtra(
							"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(
							"com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					// The flag is read once, so the later checks report an early cancel only once,
					// even if CANCEL arrives during expansion.
					final boolean cancelledEarly = cancelled;
					if (cancelledEarly) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander takes the id, title and remaining metadata of the
								// current playlist, and expand builds its tracks from the four
								// resource arrays.
								playlistExpander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = res
											.getStringArray(filesId);
									String[] titles = res
											.getStringArray(titlesId);
									String[] descriptions = res
											.getStringArray(descriptionsId);
									String[] trackTypes = res
											.getStringArray(trackTypesId);
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
                                    playlistExpander.link = playlist.link;
                                    playlistExpander.description = playlist.description;
									fullPlaylist = playlistExpander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Outcome order: early cancel, then cancel during expansion, then no result,
					// then success.
					if (cancelledEarly) {
						// The cancel was already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (fullPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (fullPlaylist != null) {
							Intent response = new Intent();
							response.setAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the global instance for use in future calls
							this.currentPlaylist = fullPlaylist;

							// Send the response via a BroadcastReceiver
							response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID",
									fullPlaylist.id);
							sendBroadcast(response);
						}
						// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that before PLAYLIST_SAVED or a save error.
						if (save) {
							savePlaylist(fullPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Checks its inputs, then writes through a new PlaylistFile and sends PLAYLIST_SAVED or an
	 * error broadcast, each carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				// The exception is kept and handled after the try block, so the error status and
				// broadcast happen outside it.
				IOException e = null;
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);

					// Send the response via a BroadcastReceiver
					response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(response);
				} catch (IOException ne) {
					e = ne;
				}
				if (e != null) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the static status helpers in other components
	 * see the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {

		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev658380.app648075.Radio183671.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * STATUS is always attached; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent response = new Intent();
		response.setAction("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			response.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(response);
	}

	/**
	 * The static helpers read the stored preference rather than the field, so they work from any
	 * context and still give the last status after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {

		PlaylistStatus prevStatus = getStatus(ctx);
		return (prevStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {

		PlaylistStatus prevStatus = getStatus(ctx);
		return (prevStatus == PlaylistStatus.LOADING || prevStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {

		PlaylistStatus prevStatus = getStatus(ctx);
		return (prevStatus == PlaylistStatus.SAVING || prevStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev658380.app648075.Radio183671.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * LOAD or EXPAND is running. The intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = (intent != null ? intent.getAction() : null);
		if ("com.mivorio.dev658380.app648075.Radio183671.PlaylistManager.action.CANCEL".equals(action)) {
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
