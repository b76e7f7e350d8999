/*
 * Posted when the progress dialog has no item to fetch for: closes that dialog and shows a long
 * failure toast.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183427$18 implements Runnable
{
    final Radio183427 radio;

    Radio183427$18(Radio183427 radio)
    {
        this.radio = radio;

    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
