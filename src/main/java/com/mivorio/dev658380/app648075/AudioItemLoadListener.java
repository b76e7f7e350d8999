/*
 * Passes the results of a metadata lookup for one audio item on to the radio object: Shoutcast
 * info is applied to that item, and text arriving with code -3 or -1 is stored in the radio's
 * downloadedText.
 */
package com.mivorio.dev658380.app648075;

/**
 * Receives the results of the metadata lookup for an audio item.
 */
final class AudioItemLoadListener implements MetadataTask.DownloadListener
{
	final Radio183671 radio;
	final AudioItem audioItem;

	AudioItemLoadListener(final Radio183671 radio, final AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo)
	{
		radio.applyShoutcastInfo(this.audioItem, shoutcastInfo);
	}

	@Override
	public final void onData(String string, int i)
	{
		// Text with any other code is dropped, so downloadedText keeps its earlier value.
		switch (i)
		{
			case -3:
			case -1:
			{
				radio.downloadedText = string;
				break;
			}
			default:
				break;
		}
	}

}
