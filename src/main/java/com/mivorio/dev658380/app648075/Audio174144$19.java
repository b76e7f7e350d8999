/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Audio174144$19 implements Runnable {
	final Audio174144 audio;

	Audio174144$19(final Audio174144 $outer) {
		this.audio = $outer;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
