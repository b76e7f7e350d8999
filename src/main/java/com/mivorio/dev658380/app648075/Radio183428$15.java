/*
 * Receives the outcome of a metadata download for one audio item: a result is handed, together
 * with that item, to the owner's showTrackInfo for display.
 */
package com.mivorio.dev658380.app648075;

final class Radio183428$15 implements MetadataTask.DownloadListener {
    final Radio183428 owner;
    final AudioItem item;

    Radio183428$15(Radio183428 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html in the owner's lastHtml; every other
        // code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
