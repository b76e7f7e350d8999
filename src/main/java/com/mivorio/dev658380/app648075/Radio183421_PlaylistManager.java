/*
 * Runs playlist work as a background service that handles one intent at a time on a worker thread
 * and reports each outcome by broadcast. LOAD reads a playlist file and keeps it only if it is
 * fresh enough. EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Results live in the static
 * currentPlaylist, shared across the process. Each status change is also committed to private
 * preferences so other components can poll it through the static helpers, while CANCEL is handled
 * on the calling thread and the worker checks for it once its step returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183421_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance; it is replaced only after a
     * successful load or expand, read by EXPAND and SAVE, and exposed through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these fields.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; the NOT_LOADED and ERROR broadcasts report this
     * value, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio183421_PlaylistManager() {
        super("Radio183421_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here instead of being queued, since a queued intent would only
            // reach onHandleIntent after the work it is meant to stop; the intent still goes on to
            // super, where no branch in onHandleIntent matches it.
            if ("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.action.CANCEL".equals(action)) {
            	// Nothing in this class clears the flag, so any later LOAD or EXPAND handled by
            	// this same instance also takes its cancelled branch.
            	cancelled = true;
            	if (playlistFile != null) {
            		// Stop the running file operation
            		playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels any loader or expander
            	// that is still pending or running.
            	stopSelf();
            }
	    }

	    return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            boolean saveAfterExpanding = false;
            final String action = intent.getAction();
            if ("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
            	// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
            	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);       

            	// A missing or empty filename skips loading entirely and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            		// Cancellation is tested after loadPlaylist returns, so a load cancelled late
            		// reports CANCELLED_LOADING even if a playlist was read; the status left by
            		// loadPlaylist on success stays FRESH.
            		if (cancelled || (playlistFile != null && playlistFile.isCancelled() || 
            				(playlistExpander != null && playlistExpander.isCancelled()))) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
			        	if (playlist != null) {
		                	// Broadcast loaded intent
		                    Intent mBroadcastIntent = new Intent();
		                    mBroadcastIntent.setAction("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The broadcast carries only the filename, so receivers fetch the
		                    // playlist itself through getCurrentPlaylist.
		                    currentPlaylist = playlist;
		                    mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
		                    sendBroadcast(mBroadcastIntent);            	
			        	}
            		} else {
	                	// Broadcast load failed intent
	                    Intent mBroadcastIntent = new Intent();
	                    mBroadcastIntent.setAction("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
	                    mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
	                    sendBroadcast(mBroadcastIntent);            	
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            	
            } else if ("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Reading the static once into a local keeps one playlist for the whole expansion
            	// even if setCurrentPlaylist is called meanwhile.
            	final Playlist playlistToExpand = currentPlaylist;

            	if (playlistToExpand != null) {
            		String playlistId = playlistToExpand.id;

            		// An absent extra yields 0, which is not a valid resource id, so
            		// getStringArray below throws Resources.NotFoundException for it.
            		final int filesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int groupsResId = intent.getIntExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");

            		// Saving after expansion is only requested when the filename is not empty;
            		// savePlaylist itself also rejects null or empty names.
            		if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		}

		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistToExpand.id);
		        	} else if (playlistToExpand != null) {
		        		final Resources resources = this.getResources();
		        		if (resources != null) {
		                	// The expander starts from the source playlist's id and title and gets
		                	// its other metadata copied below, so the expanded playlist carries
		                	// the same id in the broadcasts.
		                	playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		                	if (playlistExpander != null) {	
		                		
		                	    final String[] fileNames = resources.getStringArray(filesResId);
		                	    final String[] titles = resources.getStringArray(titlesResId);
		                	    final String[] descriptions = resources.getStringArray(descriptionsResId);
		                	    final String[] trackTypeNames = resources.getStringArray(groupsResId);
		                	    
		                		playlistExpander.description = playlistToExpand.description;
		                		playlistExpander.link = playlistToExpand.link;
		                		playlistExpander.author = playlistToExpand.author;
		                		playlistExpander.imageUrl = playlistToExpand.imageUrl;
		                		// The four arrays are passed side by side to expand, and build
		                		// produces the new playlist.
		                		playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypeNames).build();	                		
		                	}
		        		}
		        	}
		        	
		        	// Catches a cancel that arrived during expansion; the inner status test avoids
		        	// a second error broadcast when the earlier cancelled branch already sent one.
		        	if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
		        		if (status != PlaylistStatus.CANCELLED_EXPANDING) {
		        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        			broadcastError(null, playlistId);
		        		}
		        	} else if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
			        	if (playlist != null) {
			        		
		                    // Broadcast expanded intent
		                    Intent mBroadcastIntent = new Intent();
		                    mBroadcastIntent.setAction("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The shared playlist is replaced before broadcasting so receivers
		                    // calling getCurrentPlaylist see the expanded version.
		                    currentPlaylist = playlist;
		                    mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    sendBroadcast(mBroadcastIntent);
			        	}
			        	
		        		// Saving runs after the EXPANDED broadcast, so the status then moves on to
		        		// SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			savePlaylist(playlist, filename);		        		
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
            	} else {
            		// With no current playlist there is nothing to expand, and the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	final String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME");
            	// Saves whatever is current; a null playlist or an empty filename ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
		// During a save the file object is left to finish writing; only a pending or running load
		// is cancelled, while the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
    	
    	super.onDestroy();
    }

    /**
     * Wraps the playlist in a PlaylistFile, writes it and broadcasts SAVED; invalid arguments and
     * an IOException both fall through to the single ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					// Set only once save returns without throwing.
					success = true;

	            	setStatus(PlaylistStatus.SAVED);
					
                	// Broadcast saved intent
                    Intent saveBroadcastIntent = new Intent();
                    saveBroadcastIntent.setAction("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saveBroadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Returns the file's playlist only when the load was neither cancelled nor failed and the file
     * is within maxAgeMillis; otherwise it returns null and the status says why, except that a
     * cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
		playlistFile = new PlaylistFile();
    	if (playlistFile != null) {
    		try {
        		// The time is taken before loading, so time spent reading the file does not count
        		// toward its age.
        		final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
	    		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
	    			final long ageMillis = now - playlistFile.timestamp;
	    			// A maxAgeMillis of zero or less turns off the age check. For example, with a
	    			// limit of 86,400,000 and a timestamp 90,000,000 ms ago, the age is over the
	    			// limit, so the status is STALE and null is returned; a timestamp in the
	    			// future gives a negative age and is also STALE.
	    			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	    				// Use the playlist contained in the file
	    				playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
	    			} else {
                        setStatus(PlaylistStatus.STALE);
	    			}
	    		} else if (playlistFile.hasFailed()) {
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

    /**
     * Updates both the field and preferences; commit writes synchronously, so other components
     * reading the status see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

    	final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	final SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Sends the ERROR broadcast with the current status, adding the filename and playlist id only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	// Broadcast error intent
        Intent mBroadcastIntent = new Intent();
        mBroadcastIntent.setAction("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager.broadcast.ERROR");
        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", filename);
        }
		if (playlistId != null) {
        	mBroadcastIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        sendBroadcast(mBroadcastIntent);
    }

    /**
     * These static checks read the persisted status, so components outside the service can query
     * it without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev658380.app648075.Radio183421.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null  && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	
        return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio183421_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
