package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** Radio183431 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183431Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183431.class;
	}

	/** Its list is there before the service connects; it starts its first station only on a stopped service. */
	@Test
	public void leavesAnotherStationPlaying() throws Exception {
		open(false);
		assertEquals("Radio183406/radio_playlist_648075_658380_183406", service.getPlaylist().id);
		assertTrue(service.isPlaying());
	}
}
