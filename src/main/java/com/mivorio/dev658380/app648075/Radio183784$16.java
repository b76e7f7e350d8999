/*
 * Takes the tag lookup result for one track and fills the screen's track-info fields from it and
 * from the track's own title and description, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183784$16 implements DetailsCallback {

    final Radio183784 this$0;
    final AudioItem val$item;

    Radio183784$16(Radio183784 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null details mean no tags could be read, so artist, album and year are blanked rather
        // than left over from an earlier track.
        if(trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
    }
}
