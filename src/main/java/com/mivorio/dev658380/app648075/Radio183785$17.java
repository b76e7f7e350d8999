/*
 * Runnable for a station item: closes dialog 3 and calls two helpers on the radio.
 */
package com.mivorio.dev658380.app648075;

final class Radio183785$17 implements Runnable {
	final Radio183785 radio;
	final AudioItem item;
	
	Radio183785$17(Radio183785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
    	Radio183785.access$4800(this.radio);
    	Radio183785.access$5100(this.radio);
    	// Takes station name and URL from the item and clears artist, title, album and comment.
    	// Track info is then marked available and dialog 2 is shown.
    	this.radio.stationName = this.item.name;
    	this.radio.trackArtist = "";
		this.radio.trackTitle = "";
		this.radio.trackAlbum = "";
    	this.radio.trackComment = "";
    	this.radio.stationUrl = this.item.url;
    	Radio183785.access$4500(this.radio);
    	this.radio.trackInfoAvailable = true;
    	this.radio.showDialog(2);
	}
}
