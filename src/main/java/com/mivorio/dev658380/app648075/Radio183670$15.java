/*
 * Passes a successful track info download to the outer activity's showTrackInfo and keeps the
 * error text in lastBadHtml for status codes -3 and -1 only.
 */
package com.mivorio.dev658380.app648075;

// Listener for the track info download.
final class Radio183670$15 implements MetadataTask.DownloadListener {
	final Radio183670 outer;
	final AudioItem audioItem;

	Radio183670$15(Radio183670 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.outer.showTrackInfo(this.audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String str, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = str;
				break;
			default:
				break;
		}
	}
}
