/*
 * Runnable that removes dialog 3, shows the player error, fills the info fields with the item's
 * title and description (leaving artist, album, genre and comment empty), shows the info views,
 * marks the track info as shown and opens dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183425$17
implements Runnable {

	final Radio183425 radio;
	final AudioItem audioItem;

	Radio183425$17(final Radio183425 radio,final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
        this.radio.removeDialog(3);
        this.radio.preparePlayerInfoViews();
        this.radio.showPlayerError();
        this.radio.infoTitle = this.audioItem.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoGenre = "";
        this.radio.infoComment = "";
        this.radio.infoDescription = this.audioItem.description;
        this.radio.showPlayerInfoViews();
		this.radio.trackInfoShown = true;
        this.radio.showDialog(2);
	}

}
