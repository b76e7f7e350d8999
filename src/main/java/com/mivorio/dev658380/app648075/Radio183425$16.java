/*
 * Callback that fills the radio's track-info fields when a details lookup ends and then replaces
 * dialog 3 with dialog 2. Artist, album and year come from the details, or are set to empty
 * strings when details is null. The title and description always come from the audio item, and
 * both task references are cleared.
 */
package com.mivorio.dev658380.app648075;

final class Radio183425$16
implements DetailsCallback {

	final Radio183425 radio;
	final AudioItem audioItem;

	Radio183425$16(final Radio183425 radio,final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDetails(final TrackDetails details) {
        this.radio.removeDialog(3);
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.audioItem.title;
	    if (details != null) {
	        this.radio.trackInfoArtist = details.artist;
	        this.radio.trackInfoAlbum = details.album;
	        this.radio.trackInfoYear = details.year;
	    } else {
	        this.radio.trackInfoArtist = "";
	        this.radio.trackInfoAlbum = "";
	        this.radio.trackInfoYear = "";
	    }
	    // The Shoutcast text is always cleared and description always comes from the item, whether or not
	    // details arrived.
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.audioItem.description;
	    // The scroll position goes back to the top, so the dialog does not open at an earlier
	    // track's scroll offset.
	    this.radio.trackInfoScrollY = 0;
	    this.radio.showingTrackInfo = true;
	    this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
	}

}
