/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio183422 outer;

	TrackInfoErrorToast(Radio183422 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
