package com.mivorio.dev658380.app648075;

/**
 * Application-wide singleton, created on first use of Holder.INSTANCE.
 */
final class SettingsHolder {
	static final class Holder {
		static final SettingsHolder INSTANCE = new SettingsHolder();
	}

	private SettingsHolder() {
	}
}
