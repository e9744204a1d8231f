/*
 * Repeats a task on the main thread every 500 ms: the first run happens as soon as start()'s post
 * runs, and tick reschedules itself after each run until stop() removes it.
 */
package com.mivorio.dev781143.app1043837;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the UI thread every 500 ms between start() and stop().
 */
public class Blinker
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			Blinker.this.task.run();
			// Rescheduled after the task, so the 500 ms gap counts from the end of one run.
			Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Starting again restarts the cycle instead of adding a second one.
	 */
	public void start()
	{
		this.handler.removeCallbacks(this.tick);
		this.handler.post(this.tick);
	}

	public void stop()
	{
		this.handler.removeCallbacks(this.tick);
	}
}
