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
        // Removes dialog 3 before dialog 2 is shown with the fetched details.
        this.radio.removeDialog(3);
        this.radio.preparePlayerInfoViews();
        this.radio.infoTitle = this.audioItem.title;
	    if (details != null) {
	        this.radio.infoArtist = details.artist;
	        this.radio.infoAlbum = details.album;
	        this.radio.infoGenre = details.genre;
	    } else {
	        this.radio.infoArtist = "";
	        this.radio.infoAlbum = "";
	        this.radio.infoGenre = "";
	    }
	    // Comment is always cleared and description always comes from the item, whether or not
	    // details arrived.
	    this.radio.infoComment = "";
	    this.radio.infoDescription = this.audioItem.description;
	    this.radio.showPlayerInfoViews();
	    // Set before the dialog opens, so its content is treated as current.
	    this.radio.trackInfoShown = true;
	    this.radio.showPlayerError();
        this.radio.showDialog(2);
	}

}
