package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import stations.StationServer;

/** Radio183422 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183422Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183422.class;
	}

	/** A station whose status page fails shows its own data, and its page is not asked for again. */
	@Test
	public void aStationWhoseStatusPageFailedIsNotLookedUpAgain() throws Exception {
		open();
		StationServer.stop();
		View info = trackInfo(0);
		assertEquals(rows.get(0), text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(service.getPlaylist().getItem(0).uri, ((Radio183422) screen).lastErrorHtml);
		closeTrackInfo();
		StationServer.start();
		assertEquals(View.GONE, trackInfo(0).findViewById(R.id.shoutcast_text).getVisibility());
	}
}
