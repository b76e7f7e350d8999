/*
 * Posted when the asset file for an item cannot be opened: closes the progress dialog and opens
 * the info dialog with only the item's title and description, every other field blank.
 */
package com.mivorio.dev658380.app648075;

final class Radio183427$17 implements Runnable
{
    final Radio183427 radio;
    final AudioItem item;

    Radio183427$17(Radio183427 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
