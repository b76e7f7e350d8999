package com.mivorio.dev658380.app648075;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset file, opened by the screen with AssetManager.openFd, and hands
 * them to the callback on the UI thread (null when none could be read). The task closes the file.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final DetailsCallback callback;

	AssetTrackInfoTask(DetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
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
