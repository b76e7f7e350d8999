/*
 * Receives the metadata download result for one track and passes it to showTrackInfo; for error
 * codes -3 and -1 it keeps the returned content in lastBad7Html and ignores others.
 */
package com.mivorio.dev658380.app648075;

final class Radio183672$15 implements MetadataTask.DownloadListener {

	final Radio183672 this$0;
	final AudioItem val$track;

	Radio183672$15(Radio183672 radio183672, AudioItem audioitem) {

		this$0 = radio183672;
		val$track = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {

		this$0.showTrackInfo(val$track, shoutcastinfo);
	}

	@Override
	public final void onError(String content, int resultCode) {

		switch (resultCode) {
		case -3:
		case -1:
			this$0.lastBad7Html = content;
			break;
		default:
			break;
		}
	}
}
