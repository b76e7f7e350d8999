/*
 * Passes a downloaded metadata result, together with the audio item it was made for, to the
 * owner's showTrackInfo.
 */
package com.mivorio.dev658380.app648075;

final class Radio183429$15 implements MetadataTask.DownloadListener {
    final Radio183429 owner;
    final AudioItem item;

    Radio183429$15(Radio183429 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Codes -3 and -1 keep the returned html in the owner's lastBadHtml; any other code is
        // dropped.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }

    }
}
