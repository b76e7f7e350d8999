package com.mivorio.dev658380.app648075;

/**
 * Application-wide singleton, created on first use of Holder.INSTANCE.
 */
final class ServiceHolder {
	static final class Holder {
		static final ServiceHolder INSTANCE = new ServiceHolder();
	}

	private ServiceHolder() {
	}
}
