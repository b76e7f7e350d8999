package com.mivorio.dev658380.app648075;

/** Radio183425's jobs (StationScreenTest) as the launcher's menu opens it. */
public class Radio183425Test extends StationScreenTest {
	@Override
	Class<? extends MivorioActivity> type() {
		return Radio183425.class;
	}

	@Override
	String[] titles() {
		return new String[] {"Station One", "Station Two", "Station Ident", "Station three"};
	}

	@Override
	int assetRow() {
		return 2;
	}

	@Override
	String sharedText() {
		return "Listening to Station Two http://127.0.0.1:8765/stream/two";
	}
}
