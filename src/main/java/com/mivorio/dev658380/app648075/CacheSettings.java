package com.mivorio.dev658380.app648075;

import android.os.Environment;

/** Static cache settings read by the screens and the cache service. */
public final class CacheSettings {
	/** The audio cache lives on external storage (AudioCacheMap): available while it is mounted. */
	static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
