package com.mivorio.dev658380.app648075;

final class Radio183420$16 implements DetailsCallback {
    final Radio183420 this$0;
    final AudioItem val$track;

    Radio183420$16(Radio183420 radio183420, AudioItem audioitem)
    {
        this.this$0 = radio183420;
        this.val$track = audioitem;
    }

    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed and the details state is reset before the new values are filled in
        // and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetDetailsState();
        // Title and description always come from the track, whether or not details arrived.
        this.this$0.detailTitle = val$track.title;
        if (trackdetails != null)
        {
            this.this$0.detailArtist = trackdetails.artist;
            this.this$0.detailAlbum = trackdetails.album;
            this.this$0.detailGenre = trackdetails.genre;
        } else
        {
            // Null details leave artist, album and genre empty instead of keeping older values.
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailGenre = "";
        }
        // The year is always cleared, because TrackDetails supplies no year here.
        this.this$0.detailYear = "";
        this.this$0.detailDescription = val$track.description;
        this.this$0.updateDetailsView();
        this.this$0.showingTrackInfo = true;
        this.this$0.notifyDetailsChanged();
        this.this$0.showDialog(2);
    }
}
