/*
 * Metadata download listener for one item: a result is passed to the radio's showTrackInfo, and
 * error types -3 and -1 store the message in lastBadHtml; other types are ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183785$15 implements MetadataTask.DownloadListener {
	final Radio183785 radio;
	final AudioItem item;
	
	Radio183785$15(Radio183785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo data) {
		this.radio.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(final String message, final int type) {
		switch (type) {
		case -3:
		case -1:
			this.radio.lastBadHtml = message;
			break;
		}
	}
	
}
