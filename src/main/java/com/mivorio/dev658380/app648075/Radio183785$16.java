/*
 * Track-details callback for one item. It closes dialog 3, fills the radio's track-info fields and
 * shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183785$16 implements DetailsCallback {
	final Radio183785 radio;
	final AudioItem item;
	
	Radio183785$16(Radio183785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDetails(final TrackDetails track) {
		radio.removeDialog(3);
    	this.radio.pendingTrackInfoItem = null;
    	this.radio.trackInfoTitle = this.item.title;
    	// Null details leave artist, album and year as empty strings instead of nulls.
    	if (track != null) {
    		this.radio.trackInfoArtist = track.artist;
    		this.radio.trackInfoAlbum = track.album;
    		this.radio.trackInfoYear = track.year;
    	} else {
    		this.radio.trackInfoArtist = "";
    		this.radio.trackInfoAlbum = "";
    		this.radio.trackInfoYear = "";
    	}
    	this.radio.trackInfoShoutcast = "";
    	this.radio.trackInfoDescription = this.item.description;
    	this.radio.trackInfoScrollY = 0;
    	this.radio.showingTrackInfo = true;
    	this.radio.trackInfoTask = null;
    	this.radio.showDialog(2);
	}

}
