/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and sends a broadcast
 * for each outcome. Every step records a status in the service's private SharedPreferences, so
 * other components can call isLoading, isExpanding or isSaving without binding. A loaded or
 * expanded playlist goes into the static currentPlaylist. Expand and save both read that field, so
 * a load or setCurrentPlaylist must come first. A cancel intent arrives on the main thread through
 * onStartCommand, which flags and cancels the in-flight store or expander; the worker checks those
 * flags after each step returns.
 */
package com.mivorio.dev658380.app648075;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183672_PlaylistManager extends IntentService
{


	public Radio183672_PlaylistManager()
	{
		super("Radio183672_PlaylistManager");
	}

	/**
	 * Key under which setStatus writes the enum name and getStatus reads it back.
	 */
	static final String SHARED_PREF_KEY_STATUS = "STATUS";

	static final String LOAD_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.LOAD";
	static final String SAVE_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.SAVE";
	static final String EXPAND_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.EXPAND";
	static final String CANCEL_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR_ACTION_NAME = "com.mivorio.dev658380.app648075.Radio183672.PlaylistManager.broadcast.ERROR";
	
	/**
	 * A zero or negative max age disables the age check in loadPlaylist.
	 */
	static final String MAX_AGE_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILENAME_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String PLAYLIST_ID_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String STATUS_EXTRA_NAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	
	/**
	 * Used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
	
	/**
	 * Static and unsynchronized: the worker thread writes it, and any caller in the process reads
	 * it, even after the service instance is gone.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Radio183672_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Both isLoading and isSaving count EXPANDING as busy, because an expand can end with an
	 * automatic save.
	 */
	static boolean isLoading(final ContextWrapper _contextWrapper)
	{
		PlaylistStatus status = getStatus(_contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper _contextWrapper)
	{
		return getStatus(_contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper _contextWrapper)
	{
		PlaylistStatus status = getStatus(_contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// The last status is persisted so other components can query it without binding to the service
	private static PlaylistStatus getStatus(final ContextWrapper _contextWrapper)
	{
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = _contextWrapper.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains(SHARED_PREF_KEY_STATUS))
		{
			// valueOf throws for a string that is not a constant name; only setStatus writes this
			// key, and it uses name().
			status = PlaylistStatus.valueOf(
					settings.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Per-instance copy used for broadcast extras; it starts as UNKNOWN in each new instance,
	 * while the stored preference keeps the last value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker; nothing resets it, so any later load or
	 * expand in this instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile so that a cancel handled on the main thread sees the object the worker is using.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	// Cancel requests are handled here because onHandleIntent may still be busy with earlier work
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	if(intent != null)
		{
			final String action = intent.getAction();
			if(CANCEL_ACTION_NAME.equals(action))
			{
				// The flag is set first, and then any in-flight work is stopped. The intent is
				// still passed to super, so it is also queued to onHandleIntent, where it matches
				// no action and does nothing.
				cancelled = true;
				if(playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save that is running is left to finish; only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION_NAME.equals(action))
			{
				// LOADING is stored before the filename is checked, so any later status overwrites
				// it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
				final long maxPlaylistAge = intent.getLongExtra(MAX_AGE_EXTRA_NAME, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is dropped and currentPlaylist keeps its old
					// value.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION_NAME);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist; the status stays as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION_NAME);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells the receiver why nothing loaded, for example
						// STALE when the file is older than the max age, or NOT_FOUND.
						broadcastIntent.putExtra(STATUS_EXTRA_NAME, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA_NAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (EXPAND_ACTION_NAME.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A null currentPlaylist falls through to ERROR_EXPANDING, with an error broadcast
				// that carries no id.
				Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					String id = playlist.id;
					// Each id must name a string-array resource, because getStringArray throws for
					// any other id, including the default 0.
					final int fileNamesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
					final String autoSaveFilename = intent.getStringExtra(FILENAME_EXTRA_NAME);
					// Auto-save needs the flag and a filename that is not empty; savePlaylist
					// rejects a null filename on its own and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(autoSaveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						playlist = null;
						return;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{

							// The expander is stored in the field before expand runs, so a cancel
							// that arrives during expansion can reach it. Metadata comes from the
							// source playlist, and tracks come from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null)
							{
								final String[] fileNames = resources.getStringArray(fileNamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								playlist = playlistExpander
										.expand(fileNames, titles, descriptions, trackTypes)
										.build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// A cancelled expander wins over any built result.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION_NAME);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(playlist, autoSaveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION_NAME.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_NAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; every other path returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String _filename, final long _maxPlaylistAge)
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if(playlistStore != null)
		{
			try
			{
				// now is taken before loading, so the age is measured from the start of the
				// request. Example: with a max of 86400000 and a timestamp three hours old, the
				// age is 10800000, so the file is FRESH. A timestamp in the future gives a
				// negative age and counts as STALE.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, _filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					final long playlistAge = now - playlistStore.timestamp;
					if(_maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= _maxPlaylistAge))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * On success it broadcasts and returns early; every other path, including a null playlist or a
	 * bad filename, ends in ERROR_SAVING and an error broadcast. A new PlaylistFile replaces
	 * playlistStore, and the SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if(playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION_NAME);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA_NAME, filename);
				sendBroadcast(intent);
				return;
			}
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is always added; the filename and id are added only when they are not null.
	 */
	private void broadcastError(final String _filename, final String _playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_NAME, status.name());
		if(_filename != null)
		{
			intent.putExtra(FILENAME_EXTRA_NAME, _filename);
		}
		if(_playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA_NAME, _playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * The status is updated in both the volatile field and the preference.
	 */
	private void setStatus(final PlaylistStatus _status)
	{
		status = _status;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183672.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(SHARED_PREF_KEY_STATUS, _status.name());
				// commit writes synchronously, so getStatus sees the new value once this returns;
				// its boolean result is ignored.
				editor.commit();
			}
		}
		
	}

}
