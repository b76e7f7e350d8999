/*
 * Runnable that shows the track-info dialog for an item using only its title and description. It
 * blanks the artist, album, year and Shoutcast fields, resets the scroll position and clears the
 * pending item and task on the given Radio183424.
 */
package com.mivorio.dev658380.app648075;

final class ResetTrackInfoRunnable implements Runnable {

    final Radio183424 radio;
    final AudioItem item;

    ResetTrackInfoRunnable (Radio183424 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTask = null;
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
