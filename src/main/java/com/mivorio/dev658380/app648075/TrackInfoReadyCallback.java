/*
 * Handles a finished details lookup for one audio item: removes dialog 3, cancels the lookup,
 * copies artist, album and year from the details into the radio's track info fields, then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

/**
 * Shows the track info dialog once the details for the selected track are available.
 */
final class TrackInfoReadyCallback implements DetailsCallback
{
	final Radio183671 radio;
	final AudioItem audioItem;

	TrackInfoReadyCallback(final Radio183671 radio, final AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails details)
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();

		radio.trackInfoTitle = this.audioItem.title;
		// A null details object blanks artist, album and year instead of failing.
		if (details != null)
		{
			radio.trackInfoArtist = details.artist;
			radio.trackInfoAlbum = details.album;
			radio.trackInfoYear = details.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is cleared in both branches; the description always comes from the audio
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
