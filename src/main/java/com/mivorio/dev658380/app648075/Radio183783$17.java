/*
 * Removes dialog 3 and the progress dialog, sets the item's title and description with the other
 * track-info fields blank, refreshes the view, then shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183783$17
	implements Runnable
{

	Radio183783$17(Radio183783 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.updateTrackInfoDisplay();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio183783 radio;
	final AudioItem item;
}
