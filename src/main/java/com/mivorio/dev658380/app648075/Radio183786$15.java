/*
 * Receives the result of a metadata download for one audio item and hands it to the outer activity
 * to show track info; on error codes -3 and -1 it stores the returned HTML in lastBadHtml, and
 * ignores other codes.
 */
package com.mivorio.dev658380.app648075;

final class Radio183786$15 implements MetadataTask.DownloadListener {
    final Radio183786 this$0;
    final AudioItem val$item;
    
    Radio183786$15(final Radio183786 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
            default:
                break;
        }
    }
}
