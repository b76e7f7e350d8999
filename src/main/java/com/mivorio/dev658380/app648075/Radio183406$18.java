/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183406$18 implements Runnable {
	final Radio183406 radio;
	Radio183406$18(final Radio183406 parent) {
		this.radio = parent;
	}
	
	@Override
	public final void run() {	    						
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();											
	}
}
