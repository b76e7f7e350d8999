/*
 * Runs playlist work in the background: it loads a playlist from a file, builds a fuller copy of
 * the current playlist from string-array resources, and saves a playlist. Each outcome is reported
 * by a broadcast. The status is kept in a volatile field and also written to private
 * SharedPreferences under "STATUS", so the static isLoading, isExpanding and isSaving helpers can
 * read it from any context. The static currentPlaylist is shared between requests: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so those two need an earlier LOAD or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets flags
 * that the handlers on the worker thread check.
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

public class Radio183424_PlaylistManager
extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
	 * other code.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the PlaylistFile for the load or save in progress, so onStartCommand and onDestroy on
	 * the main thread can mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, used for the STATUS extra of broadcasts and by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end with a save.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet under the shared preferences name
	 * that setStatus writes to.
	 */
	private static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public Radio183424_PlaylistManager() {
		super("Radio183424_PlaylistManager");
	}

	/**
	 * Reports failure or cancellation with the current status name, so the status must be set
	 * before this is called; the filename and playlist id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(localIntent);
	}

	/**
	 * Returns null when the load is cancelled, failed, missing, unreadable or too old. Status is
	 * left at LOADING on cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// Time is taken before the load, so the time spent reading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// A max age of zero or less turns the age check off. With the default 86400000
					// ms, a file stamped one hour ago has an age of 3600000, so it is FRESH. A
					// timestamp in the future gives a negative age, so it is STALE.
					if (maxAgeInMillis <= 0L || (age >= 0L && age <= maxAgeInMillis)) {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else
						this.setStatus(PlaylistStatus.STALE);
				} else if (this.loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled during SAVING, so a save in progress can finish; an expander
		// that is pending or running is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null)
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, so a long load
		// blocks later requests until it returns.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default max age is 86400000 ms, which is 24
				// hours.
				final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist came back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one; the status stays
							// FRESH, as set by loadPlaylist.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(localIntent);
						}
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING if the load was cancelled without a failure.
						localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", this.status.name());
						localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(localIntent);
					}
				} else {
					// A missing or empty filename ends the request here without touching any file.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
			    // The shared playlist is read once into a local, so a setCurrentPlaylist call
			    // during the expand does not change the source halfway through.
			    final Playlist shortPlaylist = currentPlaylist;
			    if (shortPlaylist != null) {
				    final String shortPlaylistId = shortPlaylist.id;
				    // All four resource ids default to 0, which is never a valid resource id, so a
				    // caller must supply every one or getStringArray throws
				    // Resources.NotFoundException.
				    final int filesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
				    final int namesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
				    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the flag is set and the filename is not empty;
					// a null filename gets past this check, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived earlier stops the expand before any resources are
					// read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, shortPlaylist.id);
						return;
					} else if (shortPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.title);
							if (this.expander != null) {
								final String[] tracks = resources.getStringArray(filesResId);
								final String[] names = resources.getStringArray(namesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The short playlist's metadata is copied onto the expander before
								// expand, so the built playlist keeps the same author, link,
								// description and image.
								this.expander.author = shortPlaylist.author;
								this.expander.link = shortPlaylist.link;
								this.expander.description = shortPlaylist.description;
								this.expander.imageUrl = shortPlaylist.imageUrl;
								final Playlist.PlaylistExpander expandingExpander = this.expander.expand(tracks, names, descriptions, trackTypes);
								expandedPlaylist = expandingExpander.build();
							}
						}
					}
					// The check runs again after expand, because a CANCEL can arrive on the main
					// thread while the worker thread is expanding.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, shortPlaylistId);
					} else if (expandedPlaylist != null) {
					    this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
						    final Intent localIntent = new Intent();
						    localIntent.setAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
						    localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						    this.sendBroadcast(localIntent);
						}
						// The save comes after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save)
							this.savePlaylist(expandedPlaylist, filename);
					} else {
					    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					    this.broadcastError(null, shortPlaylistId);
					}
			    } else {
				    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				    this.broadcastError(null, null);
			    }
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				// Saves whatever is current at the time; if there is no current playlist,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect even
		// while the worker thread is busy with an earlier request. The intent is still passed to
		// super, where onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is replaced with a save-mode file, and onDestroy leaves it alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent localIntent = new Intent();
				localIntent.setAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(localIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or on an IOException, because the success path returns
		// early.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		
		// commit writes synchronously, so a getStatus call made right after this returns reads the
		// new value.
		this.status = newStatus;
		final SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
		
	}

}
