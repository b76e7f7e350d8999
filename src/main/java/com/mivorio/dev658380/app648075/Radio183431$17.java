/*
 * Replaces dialog 3 with dialog 2 for one audio item. It resets and prepares the owner's
 * track-info view, fills in the item's title and description with artist, album, year and notes
 * left blank, and refreshes the view before showing the dialog.
 */
package com.mivorio.dev658380.app648075;

final class Radio183431$17
        implements Runnable
{
    private final Radio183431 owner;
    private final AudioItem item;

    Radio183431$17(Radio183431 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Radio183431.resetTrackInfoState(this.owner);
        Radio183431.prepareTrackInfoView(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoNotes = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio183431.refreshTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
