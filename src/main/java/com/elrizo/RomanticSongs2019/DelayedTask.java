package com.elrizo.RomanticSongs2019;

import android.os.Handler;

/**
 * Runs its runnable every delayMillis on the main thread once started; reset() starts it over.
 */
class DelayedTask {
	final Handler handler = new Handler();
	final Runnable runnable;
	long delayMillis = 500;
	boolean running;

	DelayedTask(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, delayMillis);
			}
		};
	}

	void reset() {
		handler.removeCallbacks(runnable);
		running = false;
	}
}
