/*
 * When track details arrive, fills the outer activity's track-info fields, using empty strings for
 * artist, album and year if details is null. It then resets scroll position and task state,
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183786$16 implements DetailsCallback {
    final Radio183786 this$0;
    final AudioItem val$item;
    
    Radio183786$16(final Radio183786 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onDetails(final TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (details != null) {
            this.this$0.trackInfoArtist = details.artist;
            this.this$0.trackInfoAlbum = details.album;
            this.this$0.trackInfoYear = details.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Scroll is reset so the dialog opens at the top for the new track.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
