/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183420$18 implements Runnable {
    final Radio183420 this$0;

    Radio183420$18(Radio183420 radio183420)
    {
        this.this$0 = radio183420;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
