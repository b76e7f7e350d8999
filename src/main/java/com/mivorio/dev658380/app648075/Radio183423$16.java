/*
 * Callback that closes dialog 3 and then opens dialog 2 with track info for one item. The title
 * and description come from the item, and artist, album and year come from the details; all three
 * are empty when the details are null. It also clears the pending item and info task, resets the
 * scroll position and blanks the Shoutcast field.
 */
package com.mivorio.dev658380.app648075;

final class Radio183423$16 implements DetailsCallback
{
    final Radio183423 radio;
    final AudioItem item;
    
    Radio183423$16(Radio183423 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onDetails(final TrackDetails s) {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (s != null) {
            this.radio.trackInfoArtist = s.artist;
            this.radio.trackInfoAlbum = s.album;
            this.radio.trackInfoYear = s.year;
        }
        else {
            this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.infoTask = null;
        this.radio.showDialog(2);
    }
}
