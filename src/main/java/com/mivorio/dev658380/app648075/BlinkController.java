package com.mivorio.dev658380.app648075;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, e.g. to blink a view.
 * Starting it again while it runs keeps the one tick chain.
 */
final class BlinkController {
	private static final long PERIOD_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
