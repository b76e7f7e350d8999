package com.mivorio.dev658380.app648075;

import android.os.Environment;

/**
 * When the audio cache may keep and fetch files: only while the shared storage that holds it is
 * mounted.
 */
final class CacheSettings {
	/** A downloaded mark is kept only while the cached files can be read. */
	static boolean isCacheEnabled() {
		return isCacheAvailable();
	}

	/** Queued downloads resume only while files can be written. */
	static boolean isAutoDownloadEnabled() {
		return isCacheAvailable();
	}

	/** New downloads and deletes need the storage mounted. */
	static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
