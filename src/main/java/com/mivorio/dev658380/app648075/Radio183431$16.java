package com.mivorio.dev658380.app648075;

final class Radio183431$16
        implements DetailsCallback
{
    private final Radio183431 owner;
    private final AudioItem item;

    Radio183431$16(Radio183431 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is dismissed and its pending item cleared before filling. With null details,
     * artist, album and year are blank rather than left over from a previous track.
     */
    @Override
    public final void onDetails(TrackDetails details)
    {
        this.owner.removeDialog(3);
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        if (details != null)
        {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        }
        else{
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields are filled first; dialog 2 then opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        this.owner.showDialog(2);
    }
}
