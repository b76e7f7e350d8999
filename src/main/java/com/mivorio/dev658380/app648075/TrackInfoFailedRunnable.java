package com.mivorio.dev658380.app648075;

import android.widget.Toast;

/**
 * Hides the progress dialog and reports that the track info could not be retrieved.
 */
final class TrackInfoFailedRunnable implements Runnable
{
	final Radio183671 radio;

	TrackInfoFailedRunnable(final Radio183671 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed even on failure, so it does not stay on screen.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
