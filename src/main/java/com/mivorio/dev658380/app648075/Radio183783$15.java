/*
 * Handles a metadata download for one audio item: a result is passed to radio.showTrackInfo for
 * that item, error codes -3 and -1 store the error text in radio.lastBadHtml, and any other code
 * is ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183783$15
	implements MetadataTask.DownloadListener
{

	Radio183783$15(Radio183783 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		default:
			return;

		case -3: 
		case -1: 
			radio.lastBadHtml = s;
			break;
		}
	}

	final Radio183783 radio;
	final AudioItem item;
}
