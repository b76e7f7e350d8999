/*
 * Download listener bound to one audio item. Result codes -3 and -1 store the message as the
 * activity's errorMessage, and a loaded track goes to handleTrackLoaded.
 */
package com.mivorio.dev658380.app648075;

final class Audio174144$16 implements MetadataTask.DownloadListener {
	final Audio174144 audio;
	final AudioItem item;
	
	Audio174144$16(final Audio174144 $outer,
		final AudioItem item) {
		this.audio = $outer;
		this.item = item;
	}

	@Override
	public final void onStatusMessage(String message, int resultCode) {
		// Any other result code leaves errorMessage unchanged.
		switch (resultCode) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onTrackLoaded(final ShoutcastInfo trackInfo) {
		Audio174144.handleTrackLoaded(audio, item, trackInfo);
	}
}
