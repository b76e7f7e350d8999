package com.mivorio.dev658380.app648075;

final class TrackDetailsCallback implements DetailsCallback {

    final Radio183784 this$0;
    final AudioItem val$item;

    TrackDetailsCallback(Radio183784 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        Radio183784.access$4800(this$0);
        this$0.title = val$item.c;
        // Null details set artist, album and year to empty strings, so nothing from an earlier
        // track is shown.
        if(trackdetails != null)
        {
            this$0.artist = trackdetails.artist;
            this$0.album = trackdetails.album;
            this$0.year = trackdetails.year;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.shoutcast = "";
        this$0.description = val$item.d;
        Radio183784.access$4500(this$0);
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        this$0.showingTrackInfo = true;
        Radio183784.access$5100(this$0);
        this$0.showDialog(2);
    }
}
