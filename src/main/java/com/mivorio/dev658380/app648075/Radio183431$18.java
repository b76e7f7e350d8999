/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183431$18
        implements Runnable
{
    private final Radio183431 owner;

    Radio183431$18(Radio183431 radio)
    {
        this.owner = radio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
