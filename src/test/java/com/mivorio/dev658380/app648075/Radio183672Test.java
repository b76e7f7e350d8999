package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

/** Radio183672 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183672Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183672.class;
	}

	@Test
	public void itsManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		itsManagerExpandsSavesRefreshesAndLoads();
	}

	/** Its own order of a station's tags in the shared text. */
	@Test
	public void sharesTheTagsInItsOrder() throws Exception {
		open();
		assertEquals("(Artist, Album, 1999)", sharedTags());
	}
}
