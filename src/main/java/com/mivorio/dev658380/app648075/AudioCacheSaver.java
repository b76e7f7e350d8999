/*
 * Writes the AudioCacheMap from the intent into a private app file, replacing any earlier file of
 * that name. It then broadcasts SAVED or ERROR with the file name, so receivers can tell which
 * save finished.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra.AUDIO_CACHE into the app's file named by
 * extra.FILENAME and answers SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev658380.app648075.extra.AUDIO_CACHE");
		String result = "ERROR";
		// A missing name or map skips the write and leaves the answer at ERROR.
		if (filename != null && cache != null) {
			try (DataOutputStream out = new DataOutputStream(
					new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
				cache.write(out);
				result = "SAVED";
			} catch (IOException e) {
				// Deleting the partial file makes AudioCacheLoader find no file and start from an
				// empty map.
				deleteFile(filename);
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev658380.app648075.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
