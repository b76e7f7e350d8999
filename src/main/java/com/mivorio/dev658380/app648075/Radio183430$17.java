/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the track's title and description,
 * with artist, album, year and stream info blank. It calls helpers on the radio before and after
 * filling these fields.
 */
package com.mivorio.dev658380.app648075;

final class Radio183430$17 implements Runnable {
   
   final Radio183430 radio;
   final AudioItem track;
   
   Radio183430$17(Radio183430 radio, AudioItem track)
   {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Radio183430.access$4800(radio);
      Radio183430.access$5100(radio);
      radio.trackInfoTitle = track.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = track.description;
      Radio183430.access$4500(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
