/*
 * Listener for one audio item's metadata download: a result is passed to radio.showTrackInfo,
 * error types -3 and -1 store their message in radio.lastBad7Html, and other error types are
 * ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183425$15
implements MetadataTask.DownloadListener {

	final Radio183425 radio;
	final AudioItem audioItem;

	Radio183425$15(final Radio183425 radio,final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final ShoutcastInfo details) {
        this.radio.showTrackInfo(this.audioItem, details);
	}

	@Override
	public final void onError(final String message,final int messageType) {
		switch (messageType) {
		case -3:
		case -1:
		    this.radio.lastBad7Html = message;
		    break;
		default:
			break;
		}
	}

}
