/*
 * Shows dialog 2 for one AudioItem using only its title and description, with the other fields
 * blank. It clears the old values first and prepares the dialog before showing it.
 */
package com.mivorio.dev658380.app648075;

final class Radio183421$17 implements Runnable {
    final Radio183421 this$0;
    final AudioItem val$item;

    Radio183421$17(Radio183421 radio183421, AudioItem audioItem) {
        this.this$0 = radio183421;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
