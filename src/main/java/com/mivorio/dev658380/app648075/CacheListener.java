package com.mivorio.dev658380.app648075;

/** Hears the status changes of the items of a cache map. */
public interface CacheListener {
	void onStatusChange(String file, CacheItem.CacheState status);
}
