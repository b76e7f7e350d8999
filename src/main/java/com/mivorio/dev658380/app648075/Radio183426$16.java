/*
 * Details callback for one AudioItem: it dismisses dialog 3, fills the activity's track-info
 * fields from the item and the returned details, and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183426$16 implements DetailsCallback {
	final Radio183426 radio;
	final AudioItem item;

	Radio183426$16(final Radio183426 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackDetails fullTrackDetails) {
		final Radio183426 r = this.radio;
		r.removeDialog(3);
		// pendingTrackItem and trackInfoTask are cleared here, which ends the pending request.
		r.pendingTrackItem = null;
		r.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year as empty strings rather than null.
		if (fullTrackDetails != null) {
			r.trackInfoArtist = fullTrackDetails.artist;
			r.trackInfoAlbum = fullTrackDetails.album;
			r.trackInfoYear = fullTrackDetails.year;
		} else {
			r.trackInfoArtist = "";
			r.trackInfoAlbum = "";
			r.trackInfoYear = "";
		}
		r.trackInfoShoutcast = "";
		r.trackInfoDescription = this.item.description;
		r.trackInfoScrollY = 0;
		r.showingTrackInfo = true;
		r.trackInfoTask = null;
		r.showDialog(2);
	}
}
