/*
 * Routes the result of a metadata download for one track back to the Radio183406 activity.
 */
package com.mivorio.dev658380.app648075;

final class Radio183406$15 implements MetadataTask.DownloadListener {
	final Radio183406 radio;
	final AudioItem track;
	Radio183406$15(final Radio183406 parent, final AudioItem track) {
		this.radio = parent;
		this.track = track;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(track, info);
	}

	@Override
	public final void onError(final String html, final int result) {
		switch (result) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
		// ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;				
		}
	}
}
