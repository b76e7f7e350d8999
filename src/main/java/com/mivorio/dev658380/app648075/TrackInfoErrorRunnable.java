/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the given Radio183424.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio183424 radio;

    TrackInfoErrorRunnable (Radio183424 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
