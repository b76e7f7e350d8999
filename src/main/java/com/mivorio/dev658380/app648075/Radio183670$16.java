/*
 * Runs when track details arrive. It removes dialog 3, clears the pending item and fills the outer
 * activity's track info fields from the audio item and details. Artist, album and year are blank
 * when the details are null, and it then resets scrolling and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

// Details callback
final class Radio183670$16 implements DetailsCallback {
	final Radio183670 outer;
	final AudioItem audioItem;

	Radio183670$16(Radio183670 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails trackDetails) {
		this.outer.removeDialog(3);
		this.outer.pendingTrackItem = null;

		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;

		if (trackDetails != null) {
			this.outer.trackInfoArtist = trackDetails.artist;
			this.outer.trackInfoAlbum = trackDetails.album;
			this.outer.trackInfoYear = trackDetails.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Scroll position starts at the top for each newly shown track.
		this.outer.trackInfoScrollY = 0;

		this.outer.showingTrackInfo = true;
		this.outer.infoTask = null;
		this.outer.showDialog(2);
	}
}
