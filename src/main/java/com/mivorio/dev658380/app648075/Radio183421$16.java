/*
 * Fills Radio183421's track-info fields from details fetched for one AudioItem, then replaces
 * dialog 3 with dialog 2. The title and description always come from the item, and the Shoutcast
 * text is cleared.
 */
package com.mivorio.dev658380.app648075;

final class Radio183421$16 implements DetailsCallback {
    final Radio183421 this$0;
    final AudioItem val$item;

    Radio183421$16(Radio183421 radio183421, AudioItem audioItem) {
        this.this$0 = radio183421;
        this.val$item = audioItem;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null details leave artist, album and year as empty strings instead of null.
        if (details != null) {
            this.this$0.trackInfoArtist = details.artist;
            this.this$0.trackInfoAlbum = details.album;
            this.this$0.trackInfoYear = details.year;
        }
        else {
            Radio183421 radio183421 = this.this$0;
            String empty = "";
            this.this$0.trackInfoAlbum = empty;
            radio183421.trackInfoArtist = empty;
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll position is reset so the dialog opens at the top, and trackInfoTask is set to
        // null before the dialog shows.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
