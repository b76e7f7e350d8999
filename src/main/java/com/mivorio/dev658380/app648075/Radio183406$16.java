/*
 * Handles a track details lookup. It dismisses dialog 3, clears the pending item and task, fills
 * the track info fields from the track and its details, and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183406$16 implements DetailsCallback {
	final Radio183406 radio;
	final AudioItem track;
	Radio183406$16(final Radio183406 parent, final AudioItem track) {
		this.radio = parent;
		this.track = track;
	}

	@Override
	public final void onDetails(TrackDetails details) {
		radio.removeDialog(3);
		radio.gettingTrackInfoItem = null;

		radio.trackInfoTitle = track.title;
		// When no details arrive, artist, album and year become empty strings rather than null.
		// The Shoutcast field is cleared and the scroll position reset in both cases.
		if (null != details) {	
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;					
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";				
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;

		radio.showDialog(2);
	}
}
