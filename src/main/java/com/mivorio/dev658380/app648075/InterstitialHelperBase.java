/*
 * Holds static state that persists across instances of its subclasses, and a broadcast receiver
 * for playback state changes. When a state change reports the Paused state while capturePending is
 * set, the receiver stores the broadcast's current item in currentItem and clears the flag, so at
 * most one item is captured per request.
 */
package com.mivorio.dev658380.app648075;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
	static AudioServiceReceiver receiver;
	static boolean capturePending;
	static AudioItem currentItem;
	
	static public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null)
			{
				String action = intent.getAction();
				if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant, so the broadcast must always carry a valid state name.
					final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
					switch (newState) {
					case Paused:
						// If a capture is pending, and this new state is for a paused state,
						// then do it now
						if (capturePending) {
					    	currentItem = intent.getParcelableExtra("com.mivorio.dev658380.app648075.extra.CURRENT_ITEM");
					    	
					    	capturePending = false;
						}
						break;
					}
				}
			}			
		}
	}	
}
