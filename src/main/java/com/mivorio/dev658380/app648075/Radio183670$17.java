/*
 * Shows dialog 2 with only the audio item's title and description, leaving artist, album, year and
 * stream fields blank. Before that it removes dialog 3 and runs the outer activity's helper calls.
 */
package com.mivorio.dev658380.app648075;

final class Radio183670$17 implements Runnable {
	final Radio183670 outer;
	final AudioItem audioItem;

	Radio183670$17(Radio183670 radio, AudioItem audioItem) {
		this.outer = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Radio183670.access$4800(this.outer);
		Radio183670.access$5100(this.outer);

		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		Radio183670.access$4500(this.outer);

		// The flag is set before showDialog so the shown state is already recorded when the dialog
		// opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
