/*
 * DetailsCallback that fills the track-info fields on the given Radio183424 from a TrackDetails
 * result, keeps the item's own title and description, clears the pending item and task, and shows
 * dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class TrackDetailsCallback implements DetailsCallback {

    final Radio183424 radio;
    final AudioItem item;

    TrackDetailsCallback (Radio183424 radio,
                                AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onDetails(TrackDetails details) {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null, the same
        // values the reset path uses.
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
        radio.trackInfoScrollY = 0;
        
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }

}
