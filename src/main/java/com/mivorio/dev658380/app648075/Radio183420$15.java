/*
 * Passes a metadata download result for one captured track to the owning Radio183420. A result
 * goes to showTrackInfo with that track; an error with code -3 or -1 stores its text in lastHtml;
 * other codes are ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183420$15 implements MetadataTask.DownloadListener {
    final Radio183420 this$0;
    final AudioItem val$track;

    Radio183420$15(Radio183420 radio183420, AudioItem audioitem)
    {
        this.this$0 = radio183420;
        this.val$track = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        this.this$0.showTrackInfo(this.val$track, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this.this$0.lastHtml = s;
            return;
        }
    }
}
