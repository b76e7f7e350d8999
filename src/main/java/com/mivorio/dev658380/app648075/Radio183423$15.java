/*
 * Forwards a metadata download's result for one audio item to the radio screen's showTrackResult;
 * on error codes -1 or -3 it keeps the returned HTML in lastBadHtml, and it ignores any other
 * error code.
 */
package com.mivorio.dev658380.app648075;

final class Radio183423$15 implements MetadataTask.DownloadListener
{
    final Radio183423 radio;
    final AudioItem item;
    
    Radio183423$15(Radio183423 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo info) {
        this.radio.showTrackResult(this.item, info);
    }
    
    @Override
    public final void onError(String html, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3: {
            	this.radio.lastBadHtml = html;
                break;
            }
        }
    }
}
