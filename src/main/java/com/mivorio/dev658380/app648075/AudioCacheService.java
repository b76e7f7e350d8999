/*
 * Android service that holds the map of cached audio files and answers the PlaylistLoader calls by
 * forwarding them to that map. Callers reach it by binding or through onStartCommand actions;
 * download, deleteItem, selectFile and the cache save/load paths then start FileDownloader,
 * FileDeleteTask, AudioCacheLoader or AudioCacheSaver. Their result broadcasts come back to three
 * inner receivers registered in onCreate, which update the map and send matching AudioCache
 * broadcasts. The fields loadingFilename, savingFilename and pendingFilename track work in flight,
 * so switching cache files saves the loaded map before the next one is loaded. Status changes
 * reported by the map go out both as STATUS_CHANGE broadcasts and to the optional listener.
 */
package com.mivorio.dev658380.app648075;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev658380.app648075.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps track of cached audio downloads. Loads and saves the cache map through
 * AudioCacheLoader and AudioCacheSaver, starts and cancels downloads through
 * FileDownloader, deletes cached files and relays all of these events as
 * AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	private final Handler handler = new Handler();
	/**
	 * Name of the cache file whose contents are in cache. It stays empty until the first LOADED
	 * broadcast, and selectFile treats empty as "load straight away, nothing to save first".
	 */
	private String loadedFilename = "";
	/**
	 * File requested from AudioCacheLoader and not yet answered. Loader broadcasts for any other
	 * name are ignored, and loadCache uses it to drop a repeated request; it is reset to "" in
	 * onCreate, onDestroy and after each loader result.
	 */
	private String loadingFilename;
	private boolean loading;
	/**
	 * File chosen through selectFile while another cache was loaded. It waits for the save of the
	 * loaded cache to finish, and then the saver receiver loads it; empty means nothing is
	 * waiting.
	 */
	private String pendingFilename = "";
	/**
	 * Typed as the interface, but saveCache and the loader receiver cast it to AudioCacheMap, so
	 * only that class may be stored here. onDestroy sets it to null, which is why every forwarding
	 * method below checks for null.
	 */
	private PlaylistLoader cache = new AudioCacheMap();
	/**
	 * Cache file handed to AudioCacheSaver and not yet answered; saver broadcasts for other names
	 * are ignored.
	 */
	private String savingFilename;
	private boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Single in-process callback that receives the same status changes that are sent as
	 * STATUS_CHANGE broadcasts.
	 */
	private CacheListener listener;

	@Override
	public final CacheItem getItem(String file) {
		// When the map is gone (after onDestroy), getters return neutral values such as an empty
		// item, "", false or NONE instead of throwing, and setters drop the write.
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}
	 
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String file, int progress) {
		if (cache != null) {
			cache.setProgress(file, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String file, int progress,
			CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(file, progress, status);
		}
	}

	@Override
	public final void setStatus(String file, CacheState status) {
		if (cache != null) {
			cache.setStatus(file, status);
		}
	}

	@Override
	public final void setPath(String file, String path) {
		if (cache != null) {
			cache.setPath(file, path);
		}
	}

	@Override
	public final void setDownloaded(String file, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(file, downloaded);
		}
	}

	/**
	 * Starts a FileDownloader download of the file into the cache directory.
	 * Unless overwrite is set, a file that is already cached and present on
	 * disk is reported as already in cache instead.
	 * 
	 * @return true if the file was already cached or a download was started
	 */
	public final boolean download(String file, boolean overwrite,
			boolean autoplay) {
		// Example: with overwrite false, a file already flagged downloaded whose path exists on
		// disk only gets status READY and an ALREADY_IN_CACHE broadcast carrying its path and
		// autoplay, and the method returns true without starting FileDownloader.
		if (cache == null || file == null || file.length() <= 0) {
			return false;
		}

		// If the downloaded flag is set but the file is gone from disk, the code falls through and
		// downloads it again.
		if (!overwrite && cache.isDownloaded(file)) {
			String path = cache.getPath(file);
			if (new File(path).exists()) {
				cache.setStatus(file, CacheState.READY);

				Intent i = new Intent();
				i.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
				i.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", path);
				i.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);

				return true;
			}
		}
		// When cache storage is unavailable, the method returns false before any status or path is
		// changed.
		if (!CacheSettings.isCacheAvailable()) {
			return false;
		}

		// QUEUED lasts until FileDownloader reports DOWNLOADING; cancelDownload only acts once
		// that later status is set.
		cache.setStatus(file, CacheState.QUEUED);

		File out = new File(cache.getCacheDirectory());
		// Creates the cache directory and any missing parents; the result is not checked.
		out.mkdirs();

		// A new path is generated on every download and replaces the item's earlier path, so the
		// TO_PATH sent below is the freshly stored one.
		String path = cache.generatePath(file);
		cache.setPath(file, path);

		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
		i.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", cache.getPath(file));
		i.putExtra("com.mivorio.dev658380.app648075.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", autoplay);
		i.putExtra("com.mivorio.dev658380.app648075.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra(
				"com.mivorio.dev658380.app648075.extra.UNACCEPTABLE_MIME_TYPES",
				unacceptableMimeTypes);
		// Returning true means the download was started, not finished; the outcome arrives later
		// through FileDownloaderReceiver.
		startService(i);
		return true;
	}

	/**
	 * Generic failure broadcast with an empty FILE and no message, used when no error text is
	 * available and for failed loads and saves.
	 */
	final void sendError() {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev658380.app648075.extra.FILE", "");
		sendBroadcast(i);
	}

	/**
	 * The status travels as the enum constant's name string. The map's listener calls this for
	 * every status change it reports.
	 */
	final void sendStatusChange(String file, CacheState status) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev658380.app648075.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev658380.app648075.extra.FILE", file);
		sendBroadcast(i);
	}

	/**
	 * Turns FileDownloader results into map updates and AudioCache broadcasts. Events for files
	 * with no item in the map are ignored, so a download whose item is missing changes nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& cache.hasItem(file)) {
					String path = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.TO_PATH");
					cache.setStatus(file,
							CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
					broadcast.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
			}
			if ("com.mivorio.dev658380.app648075.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& cache.hasItem(file)) {
					String path = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.TO_PATH");
					// Marking the item downloaded is what lets a later download call without
					// overwrite take the already-in-cache shortcut.
					cache.setDownloaded(file, true);
					cache.setStatus(file,
							CacheState.DOWNLOADED);
					// The autoplay value makes a round trip: download put it in the FileDownloader
					// intent, the downloader's broadcast returns it, and it is passed on here.
					boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
					broadcast.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", path);
					broadcast.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev658380.app648075.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& cache.hasItem(file)) {
					cache.setStatus(file,
							CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev658380.app648075.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
				if (file != null && file.length() > 0
						&& cache.hasItem(file)) {
					cache.setStatus(file,
							CacheState.ERROR);
					// When the downloader supplies a message, the ERROR broadcast carries it
					// together with the file. Without a message, sendError is used instead, whose
					// FILE extra is empty, so that broadcast does not name the file.
					String error = intent
							.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE", error);
						broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILE", file);
						sendBroadcast(broadcast);
					} else {
						sendError();
					}
				}
			}
		}
	}

	@Override
	public final boolean hasItem(String file) {
		return cache != null ? cache.hasItem(file) : false;
	}

	@Override
	public final boolean isDownloaded(String file) {
		return cache != null ? cache.isDownloaded(file) : false;
	}

	@Override
	public final CacheState getStatus(String file) {
		return cache != null ? cache.getStatus(file) : CacheState.NONE;
	}

	@Override
	public final String getPath(String file) {
		return cache != null ? cache.getPath(file) : "";
	}

	@Override
	public final String getFileName(String file) {
		return cache != null ? cache.getFileName(file) : "";
	}

	@Override
	public final String generatePath(String file) {
		return cache != null ? cache.generatePath(file) : "";
	}

	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra. A second request for the file
	 * already being saved is dropped. A different name starts another save and replaces
	 * savingFilename, so the result of the earlier save is then ignored by the saver receiver.
	 */
	private void saveCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}

		// Ignore Save requests if they're already in progress
		if (filename.equals(savingFilename)) {
			return;
		}

		Intent service = new Intent(AudioCacheService.this,
				AudioCacheSaver.class);

		// Throws ClassCastException unless cache holds an AudioCacheMap.
		AudioCacheMap c = (AudioCacheMap) cache;
		service.putExtra("com.mivorio.dev658380.app648075.extra.AUDIO_CACHE", c);
		service.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
		saving = true;
		savingFilename = filename;
		startService(service);
	}
	
	/*
	 * Loads the selected cache file right away if nothing is loaded yet.
	 * Otherwise the loaded cache is saved first and the selected file is
	 * loaded once the save has finished.
	 */
	public final void selectFile(String filename) {
		// Example: with a.dat loaded, selecting b.dat sets pending to b.dat and saves a.dat, and
		// the SAVED, CANCELLED or ERROR result for a.dat then loads b.dat. Selecting a.dat again
		// before that clears pending, so the switch is dropped.
		if (filename.length() <= 0) {
			return;
		}

		if (loadedFilename == null || loadedFilename.length() == 0) {
			loadCache(filename);
		} else if (!filename.equals(loadedFilename)) {
			pendingFilename = filename;
			// If a save of the same file is already running, saveCache returns early, but pending
			// is still set, so that running save's result triggers the load.
			saveCache(loadedFilename);
		} else {
			pendingFilename = "";
		}
	}

	/**
	 * Starts AudioCacheLoader; the in-memory map is swapped only when the LOADED broadcast
	 * arrives. Requesting a different name replaces loadingFilename, so the older load's result is
	 * ignored.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		// Ignore load requests of a file that's already being loaded
		else if (filename.equals(loadingFilename)) {
			return;
		}

		Intent service = new Intent(AudioCacheService.this,
				AudioCacheLoader.class);
		service.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
		loading = true;
		loadingFilename = filename;
		startService(service);
		// The pending file is being loaded now, so it is no longer pending
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Only an item in DOWNLOADING state gets a CANCEL action sent to FileDownloader; QUEUED and
	 * all other states are left unchanged. The status becomes CANCELLED only when FileDownloader
	 * broadcasts CANCELLED.
	 */
	public final void cancelDownload(String file) {
		if (cache == null || file == null || file.length() <= 0) {
			return;
		}

		CacheState status = cache.getStatus(file);
		if (status != CacheState.QUEUED) {
			if (status == CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.mivorio.dev658380.app648075.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
				startService(intent);
			}
		}
	}
 

	/**
	 * Returns true whenever the item is flagged downloaded, even if its path is empty and nothing
	 * is done, and before any background delete finishes. Items that are not downloaded return
	 * false.
	 */
	public final boolean deleteItem(final String file) {
		if (cache == null || file == null || file.length() <= 0
				|| !CacheSettings.isCacheAvailable()) {
			return false;
		}

		if (cache.isDownloaded(file)) {
			final String path = cache.getPath(file);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					// Delete file on worker thread
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean result) {
							// On success the item goes back to not downloaded and READY, like a
							// file never fetched, and a DELETED broadcast names the file and the
							// removed path.
							if (result == true) {
								setDownloaded(file, false);
								setStatus(file,
										CacheState.READY);
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.DELETED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", file);
								broadcast.putExtra("com.mivorio.dev658380.app648075.extra.TO_PATH", path);
								sendBroadcast(broadcast);
							} else {
								// The error text comes from a string resource filled in with the
								// path that could not be deleted.
								String error = getString(R.string.unable_to_delete_file, path);
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.ERROR");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE", error);
								broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILE", file);
								sendBroadcast(broadcast);
							}
						}
					}).execute(path);
				} else {
					// The file is already missing from disk, so only the flags are reset,
					// synchronously, and no DELETED broadcast is sent.
					cache.setDownloaded(file, false);
					cache.setStatus(file, CacheState.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Shared by the loader and saver receivers; FILENAME here is the cache data file, not an audio
	 * file.
	 */
	final void sendCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
		sendBroadcast(i);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance, which gives clients direct calls to
		// the public methods above.
		return new AudioServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind instead of onBind when clients bind again
		// later.
		return true;
	}

	@Override
	public void onCreate() {
		// The field initializer already supplies a map; the EMPTY check keeps status writes from
		// going into the shared AudioCacheMap.EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		// Relays every status change of the map. The listener field is read at call time, so a
		// later setListener takes effect without re-registering.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChange(String file, CacheState status) {
				sendStatusChange(file, status);
				if (listener != null) {
					listener.onStatusChange(file, status);
				}
			}

		});
		// Each receiver is created and registered once per service instance, and its in-flight
		// name is cleared at the same time, so no stale loading or saving state survives a
		// restart.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.mivorio.dev658380.app648075.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev658380.app648075.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev658380.app648075.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev658380.app648075.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering first also clears savingFilename, so the final saveCache below is not
		// dropped as a duplicate; its result broadcast is no longer received by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		saveCache(loadedFilename);

		// Detaching the listener and clearing cache after starting the save stops further
		// broadcasts from the old map and sends later calls to the null-safe defaults.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions START and SET_ITEM do nothing beyond creating the service if it is not running.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the same default cache file name when none is
			// given.
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev658380.app648075_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev658380.app648075_cache.dat";
			} 
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD")) {
			// FROM_URI holds the audio file's URI, which is also its key in the map.
			final String path = intent
					.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.mivorio.dev658380.app648075.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
			download(path, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev658380.app648075.AudioCache.action.DELETE")) {
			final String filename = intent
					.getStringExtra("com.mivorio.dev658380.app648075.extra.FROM_URI");
			deleteItem(filename);
		}

		// With START_NOT_STICKY, Android does not recreate the service after killing it unless
		// start intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}
	
	/**
	 * Each of the three saver outcomes clears the saving state and then loads any pending file, so
	 * a cache switch goes ahead even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				saving = false;
				savingFilename = "";
				// Load the file that was waiting for this save to finish
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					// loadCache clears pending itself when it starts a load; this assignment also
					// clears it when loadCache returns early, for example because that file is
					// already loading.
					pendingFilename = "";
				}
			} else if ("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				sendCancelled(filename);
				saving = false;
				savingFilename = "";
				// Load the file that was waiting for this save to finish
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			} else if ("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) {
					return;
				}
				sendError();
				saving = false;
				savingFilename = "";
				// Load the file that was waiting for this save to finish
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}

		}
	}

	/**
	 * Only results for loadingFilename are used. A successful load replaces the whole in-memory
	 * map with the one the loader sent back, and it becomes the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) {
					return;
				}
				loadedFilename = filename;
				cache = (AudioCacheMap) intent
						.getParcelableExtra("com.mivorio.dev658380.app648075.extra.AUDIO_CACHE");
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}

				// The new map object has no listener yet, so the relay to STATUS_CHANGE broadcasts
				// and the bound listener is attached again here; without it, status changes of the
				// loaded map would go unreported.
				cache.setListener(new CacheListener() {
					@Override
					public void onStatusChange(String file, CacheState status) {
						sendStatusChange(file, status);
						if (listener != null) {
							listener.onStatusChange(file, status);
						}
					}
				});
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev658380.app648075.AudioCache.broadcast.LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				loading = false;
				loadingFilename = "";
			} else if ("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) {
					return;
				}
				// A cancelled or failed load keeps the previous map and loadedFilename as they
				// were, and the file is not retried.
				sendCancelled(filename);
				loading = false;
				loadingFilename = "";
			} else if ("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) {
					return;
				}
				sendError();
				loading = false;
				loadingFilename = "";
			}

		}
	}

}
