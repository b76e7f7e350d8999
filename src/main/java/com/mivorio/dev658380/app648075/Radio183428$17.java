/*
 * Runnable that opens the owner's track-info dialog for one item, filled with only its title and
 * description, and with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev658380.app648075;

final class Radio183428$17 implements Runnable {
    final Radio183428 owner;
    final AudioItem item;

    Radio183428$17(Radio183428 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clearing and preparing come before the fields are written; refreshTrackInfoViews runs
        // after them and before showDialog(2).
        this.owner.clearTrackInfoState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
