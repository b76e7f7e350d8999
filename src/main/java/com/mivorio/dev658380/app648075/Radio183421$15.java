/*
 * Receives metadata download results for one AudioItem and passes successful ones to
 * Radio183421.showTrackInfo. Errors with code -3 or -1 store the returned content in lastBadHtml,
 * and every other code is ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183421$15 implements MetadataTask.DownloadListener {
    final Radio183421 this$0;
    final AudioItem val$item;

    Radio183421$15(Radio183421 radio183421, AudioItem audioItem) {
        this.this$0 = radio183421;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String content, int code) {
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = content;
            default:
        }
    }
}
