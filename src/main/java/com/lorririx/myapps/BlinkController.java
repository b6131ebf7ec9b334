/*
 * Runs a tick on the main thread every 500 ms while started; the screens use it to flash the
 * elapsed time while paused. start is idempotent and stop is safe when idle.
 */
package com.lorririx.myapps;

import android.os.Handler;
import android.os.Looper;

public class BlinkController {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	// Removes pending ticks; callers restore the blinking view themselves.
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
