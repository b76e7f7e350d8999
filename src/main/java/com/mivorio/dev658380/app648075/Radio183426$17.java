/*
 * Runnable that dismisses dialog 3 and rebuilds the track-info state, filling only the item's
 * title and description. It blanks artist, album, year and shoutcast, refreshes the views, then
 * shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183426$17 implements Runnable {
	final Radio183426 radio;
	final AudioItem item;

	Radio183426$17(final Radio183426 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		final Radio183426 r = this.radio;
		r.removeDialog(3);
		r.clearTrackInfo();
		r.prepareTrackInfoDialog();
		r.trackInfoTitle = this.item.title;
		r.trackInfoArtist = "";
		r.trackInfoAlbum = "";
		r.trackInfoYear = "";
		r.trackInfoShoutcast = "";
		r.trackInfoDescription = this.item.description;
		r.refreshTrackInfoViews();
		r.showingTrackInfo = true;
		r.showDialog(2);
	}
}
