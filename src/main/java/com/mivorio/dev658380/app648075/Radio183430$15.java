/*
 * Download listener for one track. A metadata result is passed to the radio's track-info display.
 * For error codes -1 and -3 the status text is kept in lastStatusHtml; other codes are ignored.
 */
package com.mivorio.dev658380.app648075;

final class Radio183430$15 implements MetadataTask.DownloadListener {
   
   final Radio183430 radio;
   final AudioItem track;
   
   Radio183430$15(Radio183430 radio, AudioItem track)
   {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void onResult(ShoutcastInfo info)
   {
      radio.showTrackInfo(track, info);
   }

   @Override
   public final void onError(String status, int flags)
   {
      switch (flags)
      {
      default:
         break;
      
      case -1:
      case -3:
         radio.lastStatusHtml = status;
         break;
      }
   }
}
