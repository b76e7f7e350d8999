/*
 * Fallback that shows track info with only the track's title and description. It dismisses dialog
 * 3, hides the progress indicator, and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183406$17 implements Runnable {
	final Radio183406 radio;
	final AudioItem track;
	Radio183406$17(final Radio183406 parent, final AudioItem track) {
		this.radio = parent;
		this.track = track;
	}
	
	@Override
	public final void run() {	    						
		radio.removeDialog(3);
		Radio183406.hideProgressIndicator(radio);
		
        Radio183406.updateTrackInfoViews(radio);

		// All fields are assigned before refreshTrackInfoFields runs, with artist, album, year and
		// Shoutcast set to empty strings.
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;

		Radio183406.refreshTrackInfoFields(radio);

		radio.showingTrackInfo = true;						
		radio.showDialog(2);	
	}
}
