/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183672$18 implements Runnable {

	final Radio183672 this$0;

	Radio183672$18(Radio183672 radio183672) {

		this$0 = radio183672;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
