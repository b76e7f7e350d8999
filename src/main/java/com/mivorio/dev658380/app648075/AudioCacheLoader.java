package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's file named by extra.FILENAME and
 * answers LOADED with it (an empty map while no such file was saved yet), or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.FILENAME");
		Intent broadcast = new Intent("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.ERROR");
		if (filename != null) {
			AudioCacheMap cache = null;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				// An unreadable file leaves cache null and is answered with ERROR.
			}
			if (cache != null) {
				broadcast.setAction("com.mivorio.dev658380.app648075.AudioCacheLoader.broadcast.LOADED");
				broadcast.putExtra("com.mivorio.dev658380.app648075.extra.AUDIO_CACHE", cache);
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev658380.app648075.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
