/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since a duration
 * of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183783$18
	implements Runnable
{

	Radio183783$18(Radio183783 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio183783 radio;
}
