/*
 * Passes the result of one audio item's metadata download back to its Radio183431 owner: a result
 * shows the track info, and error codes -1 and -3 fall through to keep the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev658380.app648075;

final class Radio183431$15
        implements MetadataTask.DownloadListener
{
    private final Radio183431 owner;
    private final AudioItem item;

    Radio183431$15(Radio183431 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String onhtml, int code)
    {
        switch (code)
        {
            default:
                return;
            case -1:
            case -3:
        }
        this.owner.lastBadHtml = onhtml;
    }
}
