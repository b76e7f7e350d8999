/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The current stage is kept in the status field and also
 * written to shared preferences, so other components can check it through the static
 * isExpanding-style helpers. A process-wide static playlist links the steps: a load or expand
 * stores its result there, and a save or a later expand reads it. Expanding needs a loaded
 * playlist first. ACTION_CANCEL is caught in onStartCommand on the main thread, so it can flag
 * work that the worker thread is already running.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev658380.app648075.Playlist.PlaylistExpander;
import com.mivorio.dev658380.app648075.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183420_PlaylistManager extends IntentService {
	
	
	
	// IPC: Intent actions + extras
	
	public static final String ACTION_CANCEL = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.CANCEL";
	/**
	 * Reads EXTRA_FILENAME, which must be non-empty, and the optional EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.SAVE";
	/**
	 * Reads the four *_RES_ID string-array resource ids, plus the optional EXTRA_FILENAME and
	 * EXTRA_SAVE_AFTER_EXPANDING.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	

	/**
	 * Every broadcast sent here carries CATEGORY_DEFAULT, so receivers must accept that category.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries EXTRA_STATUS, and adds EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are
	 * non-null.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager.broadcast.ERROR";

	// Shared preferences file and key that hold the current status
	private static final String TAG = "com.mivorio.dev658380.app648075.Radio183420.PlaylistManager";
	/**
	 * The value stored under this key is a PlaylistStatus constant name, written by setStatus.
	 */
	private static final String STATUS = "STATUS";
	
	
	// Last loaded or expanded playlist, shared within the process
	
	private static Playlist currentPlaylist;

	
	/**
	 * Returns the last loaded/expanded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Lives only as long as the process, so it is null after a restart until a load or expand
		// succeeds.
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The load and expand handlers call this before they broadcast, so receivers can fetch the
		// new playlist right away.
		currentPlaylist = playlist;
	}

	
	/**
	 * Returns true if the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Gives UNKNOWN, and so false, when no status has been written yet.
		PlaylistStatus st = readStatus(context);
		if (st == PlaylistStatus.EXPANDING) return true;
		else return false;
	}

	
	/**
	 * Returns true if the stored status says a playlist is being loaded or
	 * expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		if ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING)) return true;
		else return false;
	}
	
	/**
	 * Returns true if the stored status says a playlist is being saved or
	 * expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st = readStatus(context);
		if ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING)) return true;
		else return false;
	}
	
	/**
	 * Returns the status stored in the shared preferences.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		
		// Uses the same file and mode as setStatus, so it sees what the worker thread committed.
		SharedPreferences settings = context.getSharedPreferences(TAG,MODE_PRIVATE);
		if (settings != null)
		{
			// The contains check means the default is never used. A stored name that matches no
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			if (settings.contains(STATUS)) st = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return st;
	}

	

	public Radio183420_PlaylistManager() {

		// Names the worker thread that runs onHandleIntent.
		super("Radio183420_PlaylistManager");
	}
	
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile. It
	 * always equals the last value setStatus persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Set by ACTION_CANCEL and never reset. Once it is set, every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	/**
	 * Returns a playlist only when the file loads without failing or being cancelled and is fresh
	 * enough. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. A cancelled
	 * load leaves the status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist loaded = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try {
				// Taken before loading, so the time the load takes does not add to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(Radio183420_PlaylistManager.this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age;
					age = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. Example: with maxAge
					// 86400000 and a timestamp 90000000 ms before now, the age is 90000000, which
					// is over the limit, so the status is STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						
						loaded = playlistFile.getPlaylist(Radio183420_PlaylistManager.this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as an error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel running file work unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				// A save in progress is left alone. Otherwise a pending or running file job is
				// marked CANCELLED.
				if (playlistFile.isPending() || playlistFile.isRunning()) playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null)
		{
			// Any running or pending expansion is cancelled whatever the status.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		if (intent != null)
		{
			
			final String action = intent.getAction();
            
            // The status moves from LOADING to the loadPlaylist result, then to CANCELLED_LOADING
            // if any cancel check below matches.
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default maximum age: one day
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// A null or empty filename skips loading and reports ERROR_LOADING with no
            	// filename extra.
            	if ((filename != null) && (!"".equals(filename)))
            	{
            		Playlist l = loadPlaylist(filename, maxAgeMilliSecs);
            		
            		// The service-wide flag is checked first, then the file's own state, then an
            		// expander left over from an earlier EXPAND in this instance. All three end as
            		// CANCELLED_LOADING.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if ((playlistFile != null) && playlistFile.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
               	    else if ((playlistExpander != null) && playlistExpander.isCancelled())
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (l != null)
                	{
            			// The list is loaded, so let's inform the activity
    					if (l != null)
    					{
    						Intent b = new Intent();
    						b.setAction(BROADCAST_PLAYLIST_LOADED);
    						b.addCategory(Intent.CATEGORY_DEFAULT);
    						// Stored before sendBroadcast, so a receiver calling
    						// getCurrentPlaylist gets this playlist.
    						setCurrentPlaylist(l);
    						b.putExtra(EXTRA_FILENAME, filename);
    						sendBroadcast(b);
    					}
                	}
            		else {
            			// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through
            			// EXTRA_STATUS.
            			Intent b = new Intent();
						b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						b.addCategory(Intent.CATEGORY_DEFAULT);						
						b.putExtra(EXTRA_STATUS, status.name());
						b.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(b);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist l, source;
            	l = null;
            	// EXPAND builds on whatever load or expand ran last. With none, it reports
            	// ERROR_EXPANDING with no extras.
            	source = Radio183420_PlaylistManager.getCurrentPlaylist();
            	if (source != null)
            	{
	            	String sourceId = source.id;
	            	// A missing id defaults to 0, which getStringArray rejects with
	            	// Resources.NotFoundException.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// An empty filename turns saving off. A null filename keeps the flag set, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	if ("".equals(filename)) saveAfterExpand = false;
	            	
	            	// Checked before any resource work, so a cancel received earlier skips the
	            	// expansion.
	            	if (cancelled)
	            	{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, source.id);
	        			return;
	        		}
	            	else if (source != null)
	            	{
		            	Resources rr = getResources();
		            	if (rr != null)
		            	{
		            		// The new playlist keeps the source id and title and copies its
		            		// metadata. expand(...).build() returns a separate Playlist object.
		            		playlistExpander = new PlaylistExpander(source.id, source.title);
		            		
		            		if (playlistExpander != null)
		            		{
		            			String[] files = rr.getStringArray(filesResId);
		            			String[] titles = rr.getStringArray(titlesResId);
		            			String[] descriptions = rr.getStringArray(descriptionsResId);
		            			String[] trackTypes = rr.getStringArray(trackTypesResId);

		            			// Metadata comes from the source playlist.
		            			playlistExpander.description = source.description;
		            			playlistExpander.author = source.author;
		            			playlistExpander.imageUrl = source.imageUrl;
		            			playlistExpander.link = source.link;
		            			l = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            		}
		            	}
	            	}
	
	            	// A cancel that arrives during expand() wins over any result it returned.
	            	if ((playlistExpander != null) && playlistExpander.isCancelled())
	            	{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, sourceId);
	        		}
	            	else if (l != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	    				if (l != null)
	    				{
	    					// Only the id is broadcast; receivers get the playlist
	    					// through getCurrentPlaylist()
	    					
	    					Intent b = new Intent();
							b.setAction(BROADCAST_PLAYLIST_EXPANDED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a later SAVE or EXPAND works on the
							// expanded list.
							setCurrentPlaylist(l);
							b.putExtra(EXTRA_PLAYLIST_ID, l.id);
							sendBroadcast(b);
	    				}
	    				
	    				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
	    				// and then to SAVED or ERROR_SAVING.
	    				if (saveAfterExpand)
	    				{
	    					savePlaylist(l, filename);
	    				}
	            	}
	            	else {
	            		// Reached when getResources gave null or the expander built no playlist.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, sourceId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// Saves the process-wide playlist. With none loaded, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist l = getCurrentPlaylist();
            	savePlaylist(l, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Each outcome sends exactly one
	 * broadcast: SAVED on success, ERROR otherwise.
	 */
	private void savePlaylist(Playlist l, String filename)
	{
    	if ((l != null) && (filename != null) && (!"".equals(filename)))
    	{
        	// The SAVING status keeps onDestroy from marking this file job as cancelled.
        	setStatus(PlaylistStatus.SAVING);
        	
    		playlistFile = new PlaylistFile(l);
    		if (playlistFile != null)
    		{
	    		try {
					// BROADCAST_PLAYLIST_SAVED is sent only when save returns without an
					// IOException.
					playlistFile.save(Radio183420_PlaylistManager.this, filename);
							
					setStatus(PlaylistStatus.SAVED);
    				Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_SAVED);
					b.addCategory(Intent.CATEGORY_DEFAULT);
					b.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(b);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename, null);
				}
    		}
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences settings = getSharedPreferences(TAG,MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS takes the status field at send time, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);						
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) b.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(b);

	}
	
	/**
	 * Runs on the main thread while onHandleIntent may be busy, so a cancel can reach work already
	 * in progress. The CANCEL intent is still passed to super and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null)
		{
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	
            	if (playlistFile != null) playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
            	if (playlistExpander != null) playlistExpander.cancel();
            	
                // Stopping leads to onDestroy, which cancels any file or expansion work still
                // pending.
                stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
