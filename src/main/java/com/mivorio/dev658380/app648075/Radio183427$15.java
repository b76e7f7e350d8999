/*
 * Receives the metadata task's outcome for a live item: a result goes to showTrackInfo, and error
 * codes -3 and -1 store the returned html in lastBadHtml; other codes do nothing.
 */
package com.mivorio.dev658380.app648075;

final class Radio183427$15 implements MetadataTask.DownloadListener
{
    final Radio183427 radio;
    final AudioItem item;

    Radio183427$15(Radio183427 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
