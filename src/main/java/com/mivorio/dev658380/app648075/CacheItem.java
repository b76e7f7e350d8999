package com.mivorio.dev658380.app648075;

/** One file of the audio cache map. */
public class CacheItem {
	/**
	 * Download states set by AudioCacheService, and the playback states the
	 * screens mirror into the row of the track being played.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	String path = "";
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
