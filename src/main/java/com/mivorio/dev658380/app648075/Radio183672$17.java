/*
 * Shows track info with only the track's own title and description, blanking the other fields. It
 * first closes dialog 3 and removes the metadata executor and ad container, then rebuilds the view
 * before showing dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183672$17 implements Runnable {

	final Radio183672 this$0;
	final AudioItem val$track;

	Radio183672$17(Radio183672 radio183672, AudioItem audioitem) {

		this$0 = radio183672;
		val$track = audioitem;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		this$0.removeMetadataTaskExecutor();
		this$0.removeAdviewContainer();
		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.initTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
