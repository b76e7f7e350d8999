/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183421$18 implements Runnable {
    final Radio183421 this$0;

    Radio183421$18(Radio183421 radio183421) {
        this.this$0 = radio183421;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
