package com.mivorio.dev658380.app648075;

import android.app.Activity;

/** Radio183428 opened from the launcher's menu: the station screen's jobs (StationScreenTest). */
public class Radio183428Test extends StationScreenTest {
	@Override
	Class<? extends Activity> type() {
		return Radio183428.class;
	}
}
