/*
 * Runs playlist loading, expansion and saving as IntentService work on one worker thread, and
 * keeps the result in a static current playlist. LOAD reads a file through a PlaylistFile and
 * keeps the playlist only if it is younger than a maximum age. EXPAND rebuilds the current
 * playlist from four string-array resources with a PlaylistExpander, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in shared preferences, which the static
 * is* helpers read back, and reports its outcome by broadcast. A CANCEL intent is handled at once
 * in onStartCommand; it flags the running loader and expander so the worker stops and reports
 * cancellation.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183422_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read and cancel them; fileLoader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it so that other components can
	 * query it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Static, so it outlives each service instance; within this class it is set only after a
     * successful LOAD or EXPAND, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

	public Radio183422_PlaylistManager() {
		super("Radio183422_PlaylistManager");
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// don't let any attempt to cancel interrupt the saving of the
		// playlist
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while another intent is still being handled on the worker.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent; onHandleIntent matches no action for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 milliseconds (24 hours); a value of zero or less disables
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// An empty or missing filename fails at once with ERROR_LOADING; the error
				// broadcast carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns because a CANCEL can arrive
					// from the main thread at any point during it; cancellation wins over any
					// result, so a playlist loaded just before the cancel is dropped.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// STATUS holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						if (p == null) {
							final Intent icanceled = new Intent();
							icanceled
									.setAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							icanceled.addCategory(Intent.CATEGORY_DEFAULT);
							icanceled.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS",
									status.name());
							icanceled.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(icanceled);
						} else {
							if (p != null) {
								final Intent done = new Intent();
								done.setAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_LOADED");
								done.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								Radio183422_PlaylistManager.setCurrentPlaylist(p);
								done.putExtra(
										"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(done);
							}
						}
					}
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				final Playlist cp = Radio183422_PlaylistManager
						.getCurrentPlaylist();
				// Captured before expansion so the error and cancellation broadcasts below name
				// the playlist that was being expanded.
				final String cpId = cp != null ? cp.id : null;
				if (cp != null) {
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					final String filename = intent
							.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both a non-empty filename and the
					// SAVE_AFTER_EXPANDING flag; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean temp = !"".equals(filename);
					temp = temp && intent
							.getBooleanExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					final boolean saveAfterExpanding = temp;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
					} else {
						if (cp == null) {
							p = null;
						} else {
							final Resources r = getResources();
							if (r == null) {
								p = null;
							} else {
								playlistBuilder = new Playlist.PlaylistExpander(cp.id,
										cp.title);
								if (playlistBuilder == null) {
									p = null;
								} else {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									// carry the playlist's attributes over to the expanded playlist
									final Playlist.PlaylistExpander builder = playlistBuilder;
									builder.author = cp.author;
									builder.imageUrl = cp.imageUrl;
									builder.description = cp.description;
									builder.link = cp.link;
									p = builder.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation has already been reported above
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cpId);
					} else if (p != null) {
						// The status becomes EXPANDED before any save, so a save that follows
						// overwrites it with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio183422_PlaylistManager.setCurrentPlaylist(p);
							broadcast.putExtra(
									"com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(p, intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME"));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cpId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever playlist is current; if none has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio183422_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns the file's playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in status: STALE, NOT_FOUND, ERROR_LOADING, or an unchanged LOADING if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not count against the
				// file's age.
				final long now = System.currentTimeMillis();

				fileLoader.load(this, filename);
				if (fileLoader.isCancelled()) {
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - fileLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 36000000 ms before now, age is
					// 36000000 and the playlist is FRESH; a timestamp later than now gives a
					// negative age and STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						p = fileLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first; otherwise the case would be reported as ERROR_LOADING instead of
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a new PlaylistFile held in fileLoader; onDestroy can see it there, but while
	 * the status is SAVING it leaves the save running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
				
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and persists the status name under STATUS; commit writes synchronously, so
	 * getStatus in any component reads the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so callers must set the status before calling; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId); }

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper x) {
		return getStatus(x) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last step of any service instance; EXPANDING
	 * counts as loading here, and isSaving below also counts it.
	 */
	static boolean isLoading(ContextWrapper x) {
		final PlaylistStatus inStatus = getStatus(x); 
		return inStatus == PlaylistStatus.LOADING || inStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper x) {
		final PlaylistStatus inStatus = getStatus(x);
		return inStatus == PlaylistStatus.SAVING || inStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper x) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = x.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183422.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
}
