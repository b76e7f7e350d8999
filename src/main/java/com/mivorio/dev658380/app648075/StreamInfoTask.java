package com.mivorio.dev658380.app648075;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file by its address and hands them to the callback on the
 * UI thread (null when none could be read).
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackDetails> {
	private final DetailsCallback callback;

	StreamInfoTask(DetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onDetails(details);
	}
}
