package com.mivorio.dev658380.app648075;

/**
 * The audio cache map: per downloaded file (keyed by its URL) whether it is
 * downloaded, its cache status, its path in the cache directory and its
 * stored progress. Implemented by AudioCacheMap and by AudioCacheService,
 * which delegates to its map.
 */
public interface PlaylistLoader {
	CacheItem getItem(String file);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String file, int progress);

	void setProgressAndStatus(String file, int progress, CacheItem.CacheState status);

	void setStatus(String file, CacheItem.CacheState status);

	void setPath(String file, String path);

	void setDownloaded(String file, boolean downloaded);

	boolean hasItem(String file);

	boolean isDownloaded(String file);

	CacheItem.CacheState getStatus(String file);

	String getPath(String file);

	String getFileName(String file);

	String generatePath(String file);
}
