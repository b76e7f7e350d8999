/*
 * A Runnable that removes dialog 3, runs outer-class helper methods, and then shows dialog 2 with
 * only the item's title and description; artist, album, year and shoutcast fields are set to
 * empty.
 */
package com.mivorio.dev658380.app648075;

final class Radio183786$17 implements Runnable {
    final Radio183786 this$0;
    final AudioItem val$item;
    
    Radio183786$17(final Radio183786 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio183786.access$4800(this.this$0);
        Radio183786.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio183786.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
