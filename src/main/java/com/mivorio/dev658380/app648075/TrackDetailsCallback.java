package com.mivorio.dev658380.app648075;

final class TrackDetailsCallback implements DetailsCallback {

    final Radio183424 radio;
    final AudioItem item;

    TrackDetailsCallback (Radio183424 radio,
                                AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    /**
     * Without details, artist, album and year are blanked rather than left from an earlier track.
     * All fields are set before the dialog is shown.
     */
    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        radio.removeDialog(3);
        Radio183424.stopProgress(radio);
        
        radio.trackInfoTitle = item.title;
        if (details != null) {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio183424.updateTrackInfoFields(radio);
        
        radio.showingTrackInfo = true;
        Radio183424.refreshTrackInfo(radio);
        radio.showDialog(2);
    }

}
