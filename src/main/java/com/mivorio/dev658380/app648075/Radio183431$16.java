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
     * Dialog 3 is dismissed and the track fields are reset before filling. With null details,
     * artist, album and year are blank rather than left over from a previous track.
     */
    @Override
    public final void onDetailsLoaded(TrackDetails details)
    {
        this.owner.removeDialog(3);
        Radio183431.resetTrackInfoState(this.owner);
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
        this.owner.trackInfoNotes = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields are filled first so the refreshed view shows them before dialog 2 opens.
        Radio183431.refreshTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        Radio183431.prepareTrackInfoView(this.owner);
        this.owner.showDialog(2);
    }
}
