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
	public final void onTrackDetails(TrackDetails trackDetails) {
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		this.outer.removeDialog(3);
		Radio183670.access$4800(this.outer);

		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;

		// Null details leave artist, album and year empty rather than null. The Shoutcast text is
		// always cleared.
		if (trackDetails != null) {
			this.outer.trackInfoArtist = trackDetails.artist;
			this.outer.trackInfoAlbum = trackDetails.album;
			this.outer.trackInfoYear = trackDetails.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		Radio183670.access$4500(this.outer);

		this.outer.showingTrackInfo = true;
		Radio183670.access$5100(this.outer);
		this.outer.showDialog(2);
	}
}
