/*
 * Passes a metadata download's outcome to the Radio183784 instance: a result is shown as track
 * info for the captured item, and for error codes -1 and -3 the text is kept in lastHtml.
 */
package com.mivorio.dev658380.app648075;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final Radio183784 this$0;
	final AudioItem val$item;

	TrackInfoDownloadListener(Radio183784 radio183784, AudioItem audioitem)
	{
		this$0 = radio183784;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		default:
			break;

		case -1: 
		case -3: 
			this$0.lastHtml = s;
			break;
		}
	}
}
