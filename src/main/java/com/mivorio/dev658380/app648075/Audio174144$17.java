/*
 * Callback for one item's track details. It removes dialog 3, clears and refills the activity's
 * track fields (null details give empty strings), sets ready, resets playback and then shows
 * dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Audio174144$17 implements DetailsCallback {
	final Audio174144 audio;
	final AudioItem item;
	
	Audio174144$17(final Audio174144 $outer,
		final AudioItem item) {
		this.audio = $outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(final TrackDetails detail) {
		audio.removeDialog(3);
		Audio174144.clearTrackInfo(audio);
		audio.currentUrl = item.url;
		if (detail != null) {
			audio.artist = detail.artist;
			audio.album = detail.album;
			audio.genre = detail.genre;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.station = "";
		audio.currentName = item.name;
		Audio174144.updateTrackViews(audio);
		audio.ready = true;
		// Here playback is reset after ready is set.
		Audio174144.resetPlayback(audio);
		audio.showDialog(2);
	}
}
