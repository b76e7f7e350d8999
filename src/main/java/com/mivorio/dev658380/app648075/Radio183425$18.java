/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183425$18
implements Runnable {

	final Radio183425 radio;

	Radio183425$18(final Radio183425 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
