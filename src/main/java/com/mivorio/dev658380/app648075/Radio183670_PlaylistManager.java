/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each status change is kept both in a volatile field and
 * in a private SharedPreferences file, so the static status checks can answer from any
 * ContextWrapper without reaching the service instance. Results are handed over through the static
 * currentPlaylist: a successful load or expansion stores the new playlist there before
 * broadcasting, expansion uses it as its template, and a plain save writes it out. Cancel requests
 * are handled in onStartCommand on the main thread, so they can flag the loader or expander that
 * the worker is using at that moment.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183670_PlaylistManager extends IntentService
{

	/**
	 * Replaced only after a successful load or expansion or through the setter; receivers of the
	 * loaded and expanded broadcasts read the new playlist from here.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Error and not-loaded broadcasts read this for EXTRA_STATUS, so setStatus has to run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so onStartCommand and onDestroy can mark it cancelled while the worker uses
	 * it; savePlaylist also puts its writer here.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set it stays set for this service instance, so later loads and expansions handled by
	 * the same instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.action.SAVE";

	public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager";
	public static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast intent sent when a playlist has been expanded. <BR>
	 * The current playlist is stored in Radio183670_PlaylistManager.currentPlaylist.
	 * 
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent sent when a playlist has been saved. <BR>
	 * Extra {@link #EXTRA_FILENAME} will include the name of the file the playlist was saved to.
	 * 
	 */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast intent sent when an operation generates an error. <BR>
	 * Extra {@link #EXTRA_FILENAME} will include the filename for a failed load/save attempt. <BR>
	 * Extra {@link #EXTRA_PLAYLIST_ID} will include the id of the playlist in a failed expansion attempt. <BR>
	 * Extra {@link #EXTRA_STATUS} will always include the name of the PlaylistStatus value indicating the error.
	 */
	public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev658380.app648075.Radio183670.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age in milliseconds of a stored playlist; older playlists are treated as stale. Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids holding the file ids to expand.
	 * 
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ids holding the titles for the files to expand.
	 * 
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ids holding the brief description for the files to expand.
	 * 
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ids holding the track types for the files to expand.
	 * 
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * When TRUE the playlist will be saved after expanding. Default is FALSE.
	 * The file name will be the content of extra EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Determine whether an expansion is being executed
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		boolean isExpanding = false;
		// Reads the stored status string rather than the service, so the answer reflects the last
		// setStatus call whether or not a worker is still running.
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	/**
	 * Determine whether a load or expanding is being executed
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	/**
	 * Determine whether a save or expanding is being executed
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;
	}

	/**
	 * Determines the current playlist manager status
	 * 
	 * @param ctx
	 *            owning activity
	 * @return status or PlaylistStatus.UNKNOWN if not known
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// UNKNOWN is returned both when the preferences are null and when no status has been
		// written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_MANAGER_STATUS) == true)
			{
				String statusStr = prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored text to match a PlaylistStatus constant name exactly;
				// setStatus always writes name(), which keeps the two in step.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio183670_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Radio183670_PlaylistManager()
	{
		// IntentService uses this name for the worker thread that runs onHandleIntent.
		super("Radio183670_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader field holds the writer from savePlaylist, which is
		// left to finish; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent may still be busy with an earlier intent; the
			// flags take effect at once. The intent is still passed to super below and reaches
			// onHandleIntent, which has no branch for it.
			if (ACTION_CANCEL.equals(action) == true)
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param fileName
	 * @param limitMilliSecs
	 * @return a playlist or NULL if not found or too old
	 */
	private Playlist loadPlaylist(String fileName, final long limitMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Time is taken before loading so the age is measured from when the load began.
				long calendarTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: a file stamped 1,000 ms earlier passes the default limit of
					// 86,400,000 ms; a timestamp in the future gives a negative age and counts as
					// stale. A limit of zero or less turns the age check off.
					long compareMilliSecs = calendarTimeMilliSecs - loader.timestamp;
					if (limitMilliSecs <= 0 || (compareMilliSecs >= 0 && compareMilliSecs <= limitMilliSecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action) == true)
			{
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long limitMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if (filename != null && "".equals(filename) == false)
				{
					Playlist newPlaylist = loadPlaylist(filename, limitMilliSecs);
					// Any of the three cancel markers wins over the result: even a fully loaded
					// playlist is discarded.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent so
								// receivers can read it at once.
								Radio183670_PlaylistManager.currentPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// PLAYLIST_NOT_LOADED_BROADCAST_ACTION
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist recorded, for example STALE for an
							// out-of-date file or NOT_FOUND for a missing one.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(loadedIntent);
						}
					}
				}
				else
				{
					// A null or empty filename fails without any load attempt; broadcastError
					// omits EXTRA_FILENAME when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action) == true)
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the last loaded or expanded playlist; with none it fails at
				// once with ERROR_EXPANDING and neither filename nor id extras.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null)
				{
					String templatePlaylistIdentifier = templatePlaylist.id;

					// Missing resource-id extras default to 0.
					final int fileIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false; a null one still passes this test, and the
					// later save then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// A cancel that arrived before this point ends the request without building
					// anything.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so a cancel or onDestroy can stop it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null)
							{
								String[] fileIds = resources.getStringArray(fileIdsResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Only description, author, image URL and link are copied across
								// from the template besides its id and title.
								expander.description = templatePlaylist.description;
								expander.author = templatePlaylist.author;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.link = templatePlaylist.link;
								newPlaylist = expander.expand(fileIds, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expanding so a cancel that lands during expand discards its
					// result.
					if (expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistIdentifier);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							if (newPlaylist != null)
							{
								Radio183670_PlaylistManager.currentPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								sendBroadcast(loadedIntent);
							}

							// The expanded broadcast has already gone out, so a failed save
							// arrives afterwards as a separate ERROR broadcast with ERROR_SAVING.
							if (saveAfterExpanding == true)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templatePlaylistIdentifier);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action) == true)
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Writes the shared playlist; a null currentPlaylist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist newPlaylist, final String filename)
	{
		boolean saved = false;
		if (newPlaylist != null && filename != null && "".equals(filename) == false)
		{
			// Set again here because the expansion path arrives with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy, seeing SAVING, leaves this writer alone.
			loader = new Playlist.PlaylistFile(newPlaylist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(savedBroadcastIntent);

					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Every path without a successful write, including bad arguments and an IOException, ends
		// here with ERROR_SAVING and an error broadcast.
		if (saved == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first so a broadcast built right after reads the new value; commit
		// writes synchronously, so the static status checks see it as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status.
	 */
	private void broadcastError(final String filename, String identifier)
	{
		Intent failedBroadcastIntent = new Intent();
		failedBroadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		failedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failing status before calling; the
		// filename and id extras are added only when they are non-null.
		failedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			failedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (identifier != null)
		{
			failedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, identifier);
		}

		sendBroadcast(failedBroadcastIntent);
	}

}
