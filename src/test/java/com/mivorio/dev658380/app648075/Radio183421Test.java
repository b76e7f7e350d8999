package com.mivorio.dev658380.app648075;

import android.app.Activity;

import org.junit.Test;

/** Radio183421 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183421Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183421.class;
	}

	@Test
	public void itsManagerExpandsSavesRefreshesAndLoadsTheList() throws Exception {
		itsManagerExpandsSavesRefreshesAndLoads();
	}
}
