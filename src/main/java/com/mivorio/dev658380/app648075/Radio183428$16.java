/*
 * Fills the owner's track-info fields from a details lookup for one audio item, then opens dialog
 * 2. Before that it removes dialog 3 and clears the owner's pending item and info task.
 */
package com.mivorio.dev658380.app648075;

final class Radio183428$16 implements DetailsCallback {
    final Radio183428 owner;
    final AudioItem item;

    Radio183428$16(Radio183428 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null; the shoutcast field is emptied in both cases.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.infoTask = null;
        // Shown only after every field and the showingTrackInfo flag have been set.
        this.owner.showDialog(2);
    }
}
