/*
 * Fills the track-info fields once details arrive: artist, album and year come from the details or
 * are blanked if none came, and title and description come from the track. It also resets
 * scrolling and clears the pending item and task before showing dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183672$16 implements DetailsCallback {

	final Radio183672 this$0;
	final AudioItem val$track;

	Radio183672$16(Radio183672 radio183672, AudioItem audioitem) {

		this$0 = radio183672;
		val$track = audioitem;
	}

	@Override
	public final void onDetails(TrackDetails trackdetails) {

		this$0.removeDialog(3);
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$track.title;
		if (trackdetails != null) {
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}
}
