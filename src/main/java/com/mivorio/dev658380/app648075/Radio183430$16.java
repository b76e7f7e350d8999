/*
 * Callback for a track-details lookup. It closes dialog 3, fills the radio's track-info fields
 * from the details and the track, resets the scroll position, clears the pending item and task,
 * then shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class Radio183430$16 implements DetailsCallback {
   
   final Radio183430 radio;
   final AudioItem track;
   
   Radio183430$16(Radio183430 radio, AudioItem track)
   {
      this.radio = radio;
      this.track = track;
   }
   
   @Override
   public final void onDetails(TrackDetails details)
   {
      radio.removeDialog(3);
      radio.pendingTrackInfoItem = null;
      radio.trackInfoTitle = track.title;
      // A null result still opens the dialog, with artist, album and year left empty.
      if (details != null) {
         radio.trackInfoArtist = details.artist;
         radio.trackInfoAlbum = details.album;
         radio.trackInfoYear = details.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = track.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.trackInfoTask = null;
      radio.showDialog(2);
   }
}
