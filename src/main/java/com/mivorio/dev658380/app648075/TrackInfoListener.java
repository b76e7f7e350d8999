/*
 * MetadataTask.DownloadListener that passes a ShoutcastInfo result, together with its item, to
 * radio.showTrackInfo.
 */
package com.mivorio.dev658380.app648075;

final class TrackInfoListener
    implements MetadataTask.DownloadListener {

    final Radio183424 radio;
    final AudioItem item;

    TrackInfoListener(Radio183424 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(
                                  item,
                                  info);
    }

    @Override
    public final void onError(String description,
                               int resultCode) {
        // Only result codes -3 and -1 store the description in lastBadHtml; any other code leaves
        // it unchanged and shows nothing.
        switch (resultCode) {
            case -3:
            case -1:
                radio.lastBadHtml = description;
                break;
        }
    }

}
