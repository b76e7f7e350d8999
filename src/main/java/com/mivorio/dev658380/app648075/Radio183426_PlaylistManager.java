/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome is reported with an implicit broadcast, and progress is recorded both in a volatile
 * field and in a private SharedPreferences entry that the static isLoading, isSaving and
 * isExpanding checks read. The static currentPlaylist is the hand-off point: a successful LOAD or
 * EXPAND replaces it, while EXPAND and SAVE take it as input, so a playlist must be published
 * first. CANCEL is acted on in onStartCommand on the main thread, where it flags and cancels the
 * store or expander that onHandleIntent may be using.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183426_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. store holds whichever file object the latest load or save
	 * created.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance in the process and outlives the service being
	 * destroyed between intents.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when loading succeeds and the file is fresh; otherwise it
	 * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). A load
	 * that was cancelled but did not fail sets no status here, so the caller has to detect it. A
	 * maxagemillisecs of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxagemillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// Taken before load so the age is measured from the time of the request, not from
				// when the read finished.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled() || store.hasFailed())) {
					long age = now - store.timestamp;
					// Example: with the one-day default of 86400000 and a timestamp 90000000 ms
					// old, age exceeds the limit, so the playlist is reported STALE without being
					// fetched. A timestamp in the future gives a negative age and is also treated
					// as stale.
					if (maxagemillisecs > 0 && (age < 0 || age > maxagemillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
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
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an ERROR
	 * broadcast. Otherwise the playlist is written through a new PlaylistFile, and PLAYLIST_SAVED
	 * is announced with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set here as well because EXPAND calls this directly after EXPANDED. onDestroy relies on
		// SAVING to avoid marking the store of an in-progress save as cancelled.
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistFile(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the in-memory status for broadcasts and writes its enum name to preferences so the
	 * static readers see it. commit() writes synchronously, so the value is stored before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so callers must set the failure
	 * status first. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistid != null) {
			intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		this.sendBroadcast(intent);		
	}	

	public Radio183426_PlaylistManager() {
		super("Radio183426_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading and also as saving, so both isLoading and isSaving report true
	 * while a playlist is being expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences hold no STATUS key, for example before any
	 * request has run.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Marks a pending or running store cancelled unless a save is in progress, and cancels an
	 * unfinished expander. This lets work still on the worker thread stop when the service is torn
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store != null) {
			 if (store.isPending() || store.isRunning()) {
				 store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			 }
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles one queued intent at a time on the worker thread and dispatches on its action. LOAD,
	 * EXPAND and SAVE each end by setting a status and sending a broadcast; CANCEL does nothing
	 * here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day; a caller can pass zero or less to accept
				// a file of any age.
				long maxagemillisecs = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxagemillisecs);
					// Checks the flag set by onStartCommand as well as the store state, since a
					// cancel can arrive while load is running. The expander field still holds the
					// one from any earlier EXPAND in this instance, so its cancelled state also
					// counts.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The loaded playlist is published before the broadcast so that
							// receivers calling getCurrentPlaylist see it.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// Reached when loading produced no playlist and nothing was cancelled. The
						// STATUS extra tells receivers why, for example STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the currently published playlist, so a LOAD or
				// setCurrentPlaylist must come first. With none published, the request ends in
				// ERROR_EXPANDING.
				Playlist incomplete = currentPlaylist;
				if (incomplete != null) {
					String playlistid = incomplete.id;
					// Each id names a string-array resource; together the four arrays supply
					// files, titles, descriptions and track types to the expander.
					int files_res_id = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypes_res_id = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
					boolean doSave = false;
					// A null filename passes this test, so SAVE_AFTER_EXPANDING is still read, and
					// savePlaylist later rejects the null with ERROR_SAVING. Only an empty
					// filename suppresses the save.
					if (!"".equals(filename)) {
						doSave = intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel received before expansion starts ends the request here with
					// CANCELLED_EXPANDING, and nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						playlist = null;
						return;
					} else {
						if (incomplete != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The new expander is stored in the field before expanding so that
								// a concurrent CANCEL in onStartCommand can reach it.
								expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
								if (expander != null) {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] tracktypes = resources.getStringArray(tracktypes_res_id);
									Playlist.PlaylistExpander builder = expander;
									// Metadata is copied from the current playlist so the expanded
									// result keeps its author, image, description and link.
									builder.author = incomplete.author;
									builder.imageUrl = incomplete.imageUrl;
									builder.description = incomplete.description;
									builder.link = incomplete.link;
									playlist = builder
										.expand(files, titles, descriptions, tracktypes)
										.build();
								}
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the current one before the broadcast
							// and before any save, so the save writes this new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(broadcast);
						}
						if (doSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	
			} else if ("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is currently published; if none is, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist saved = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				savePlaylist(saved, filename);
			} else if ("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancelling is handled in onStartCommand(). */
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183426.PlaylistManager.action.CANCEL".equals(action)) {
				/* Check this first because if an intent is asking to cancel a currently executing
				 * operation, it'll be queued behind the currently executing intent. */
				cancelled = true;
				if (store != null) {
					 store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service lets onDestroy repeat the cancellation for any store or
				// expander still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to the superclass for queueing; when
		// CANCEL reaches onHandleIntent it is a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
