package com.mivorio.dev658380.app648075;

/** Radio183424's jobs (StationScreenTest) as the launcher's menu opens it. */
public class Radio183424Test extends StationScreenTest {
	@Override
	Class<? extends MivorioActivity> type() {
		return Radio183424.class;
	}

	@Override
	String[] titles() {
		return new String[] {"Station One", "Station Three", "Station Ident", "Evening Show"};
	}

	@Override
	int assetRow() {
		return 2;
	}

	@Override
	String sharedText() {
		return "Listening to Station Three http://127.0.0.1:8765/stream/three";
	}
}
