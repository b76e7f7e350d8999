/*
 * Handles the details fetched for a non-live item: closes the progress dialog, fills the
 * activity's track-info fields (blank when details are null, never stream stats) and opens the
 * info dialog.
 */
package com.mivorio.dev658380.app648075;

final class Radio183427$16 implements DetailsCallback
{
    final Radio183427 radio;
    final AudioItem item;

    Radio183427$16(Radio183427 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onDetails(TrackDetails info)
    {
        radio.removeDialog(3);
        // Clearing the item and task marks the fetch as finished, so onSaveInstanceState no longer
        // saves it as pending.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTask = null;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
