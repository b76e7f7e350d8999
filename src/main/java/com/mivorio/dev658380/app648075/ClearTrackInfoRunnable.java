/*
 * Runs on the Radio183784 instance to swap dialog 3 for dialog 2, showing the item's c as title
 * and d as description.
 */
package com.mivorio.dev658380.app648075;

final class ClearTrackInfoRunnable
    implements Runnable
{

    final Radio183784 this$0;
    final AudioItem val$currentItem;

    ClearTrackInfoRunnable(Radio183784 radio183784, AudioItem audioitem)
    {
        this$0 = radio183784;
        val$currentItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio183784.access$4800(this$0);
        Radio183784.access$5100(this$0);
        this$0.title = val$currentItem.c;
        // The other fields are blanked so no earlier track's artist, album, year or shoutcast text
        // is shown.
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.shoutcast = "";
        this$0.description = val$currentItem.d;
        Radio183784.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
