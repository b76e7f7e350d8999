/*
 * Runnable that removes the owner's dialog 3 and shows a long toast (duration 1,
 * Toast.LENGTH_LONG) saying track info could not be obtained.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183429$18 implements Runnable {
    final Radio183429 owner;

    Radio183429$18(Radio183429 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
