/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183785$18 implements Runnable {
	final Radio183785 radio;
	
	Radio183785$18(Radio183785 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
