/*
 * Runnable that applies an item without details: it removes dialog 3, clears track info, resets
 * playback and blanks artist, album, genre and station. It then takes the item's URL and name,
 * sets ready and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Audio174144$18 implements Runnable {
	final Audio174144 audio;
	final AudioItem item;
	
	Audio174144$18(final Audio174144 $outer,
		final AudioItem item) {
		this.audio = $outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio174144.clearTrackInfo(audio);
		Audio174144.resetPlayback(audio);
		audio.currentUrl = item.url;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.station = "";
		audio.currentName = item.name;
		Audio174144.updateTrackViews(audio);
		audio.ready = true;
		audio.showDialog(2);
	}
}
