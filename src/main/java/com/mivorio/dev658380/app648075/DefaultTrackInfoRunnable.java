/*
 * Fills the radio's track info fields from the audio item alone, blanking artist, album, year and
 * Shoutcast text, after removing dialog 3 and cancelling any pending lookup, then refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class DefaultTrackInfoRunnable implements Runnable
{
	final Radio183671 radio;
	final AudioItem item;

	DefaultTrackInfoRunnable(final Radio183671 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
