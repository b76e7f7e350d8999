/*
 * Receives track details for one audio item. It removes dialog 3, fills the radio's track-info
 * fields from the details (blank artist, album and year when the details are null), sets scroll to
 * zero, clears trackInfoTask, then shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183783$16
	implements DetailsCallback
{

	Radio183783$16(Radio183783 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onDetails(TrackDetails trackdetails)
	{
		radio.removeDialog(3);
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if(trackdetails != null)
		{
			radio.trackInfoArtist = trackdetails.artist;
			radio.trackInfoAlbum = trackdetails.album;
			radio.trackInfoYear = trackdetails.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		radio.showDialog(2);
	}

	final Radio183783 radio;
	final AudioItem item;
}
