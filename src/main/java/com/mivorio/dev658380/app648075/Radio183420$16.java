/*
 * Receives the details looked up for one captured AudioItem and copies them, with the track's own
 * title and description, into the owning Radio183420's track info fields. It then replaces dialog
 * 3 with dialog 2.
 */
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
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        // The title and description always come from the captured track, whatever the details
        // hold.
        this.this$0.trackInfoTitle = val$track.title;
        if (trackdetails != null)
        {
            this.this$0.trackInfoArtist = trackdetails.artist;
            this.this$0.trackInfoAlbum = trackdetails.album;
            this.this$0.trackInfoYear = trackdetails.year;
        } else
        {
            // Null details leave artist, album and year empty instead of keeping older values.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Stream data is always cleared, because a tag lookup has none.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$track.description;
        // The scroll offset restarts at 0 for each new set of info.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
