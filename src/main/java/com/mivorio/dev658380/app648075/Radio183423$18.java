/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183423$18 implements Runnable
{
    final Radio183423 radio;
    
    Radio183423$18(Radio183423 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
