/*
 * Shows the info for a captured track with only its title and description. It removes dialog 3,
 * resets and notifies the details state, blanks artist, album, genre and year, refreshes the view,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183420$17 implements Runnable {
    final Radio183420 this$0;
    final AudioItem val$track;

    Radio183420$17(Radio183420 radio183420, AudioItem audioitem)
    {
        this.this$0 = radio183420;
        this.val$track = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetDetailsState();
        this.this$0.notifyDetailsChanged();
        this.this$0.detailTitle = val$track.title;
        this.this$0.detailArtist = "";
        this.this$0.detailAlbum = "";
        this.this$0.detailGenre = "";
        this.this$0.detailYear = "";
        this.this$0.detailDescription = val$track.description;
        this.this$0.updateDetailsView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
