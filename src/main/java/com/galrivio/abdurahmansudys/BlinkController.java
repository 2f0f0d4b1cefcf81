/*
 * Calls the task at once and then every 500 milliseconds on the main thread, from start until
 * stop, whichever thread calls them.
 */
package com.galrivio.abdurahmansudys;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkController(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// The tick reposts itself after each run, which keeps the cycle going until stop
				// removes it.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// The flag keeps a second start from posting a second tick, which would double the rate.
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
