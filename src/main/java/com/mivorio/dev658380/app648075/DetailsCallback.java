package com.mivorio.dev658380.app648075;

/**
 * Receives the tags read by AssetTrackInfoTask or StreamInfoTask, on the UI thread.
 */
interface DetailsCallback {
	/** details is null when nothing could be read. */
	void onDetails(TrackDetails details);
}
