package com.mivorio.dev658380.app648075;

final class Radio183785$16 implements DetailsCallback {
	final Radio183785 radio;
	final AudioItem item;
	
	Radio183785$16(Radio183785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDetailsReceived(final TrackDetails track) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
    	Radio183785.access$4800(this.radio);
    	this.radio.stationName = this.item.name;
    	if (track != null) {
    		this.radio.trackArtist = track.artist;
    		this.radio.trackTitle = track.title;
    		this.radio.trackAlbum = track.album;
    	} else {
    		this.radio.trackArtist = "";
    		this.radio.trackTitle = "";
    		this.radio.trackAlbum = "";
    	}
    	this.radio.trackComment = "";
    	this.radio.stationUrl = this.item.url;
    	Radio183785.access$4500(this.radio);
    	// Set before showDialog so that the dialog is built from these fields.
    	this.radio.trackInfoAvailable = true;
    	Radio183785.access$5100(this.radio);
    	this.radio.showDialog(2);
	}

}
