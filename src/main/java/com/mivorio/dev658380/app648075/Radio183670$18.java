/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183670$18 implements Runnable {
	final Radio183670 outer;

	Radio183670$18(Radio183670 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
