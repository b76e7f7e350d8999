/*
 * Download listener tied to one Radio183426 and AudioItem: a result goes to showTrackInfo for that
 * item. On error, htmlSrc is stored in lastBadHtml only for status -3 or -1, and other statuses
 * are ignored.
 */
package com.mivorio.dev658380.app648075;

import com.mivorio.dev658380.app648075.MetadataTask.DownloadListener;

final class Radio183426$15 implements DownloadListener {
	final Radio183426 radio;
	final AudioItem item;

	Radio183426$15(final Radio183426 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(final String htmlSrc, final int status) {
		switch (status) {
			case -3:
			case -1:
				this.radio.lastBadHtml = htmlSrc;
			default:
		}
	}
}
