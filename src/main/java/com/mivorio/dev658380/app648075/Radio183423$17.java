/*
 * Runnable that closes dialog 3, hides progress and refreshes the display, then fills the track
 * info with only the item's title and description and opens dialog 2; artist, album, year and
 * Shoutcast stay empty.
 */
package com.mivorio.dev658380.app648075;

final class Radio183423$17 implements Runnable
{
    final Radio183423 radio;
    final AudioItem item;
    
    Radio183423$17(Radio183423 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio183423.hideProgress(this.radio);
        Radio183423.updateDisplay(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio183423.updateTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
