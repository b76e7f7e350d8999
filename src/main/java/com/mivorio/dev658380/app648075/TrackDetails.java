package com.mivorio.dev658380.app648075;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the file doesn't hold is null.
 */
final class TrackDetails {
	final String title;
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the retriever's data source. */
	TrackDetails(MediaMetadataRetriever retriever) {
		this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
