package com.veltano.funnyfart;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread, used like CountDownTimer, that also delivers the last tick: it
 * ticks at once on start() and then every interval while any time is left, so a 10 s timer at 1 s
 * ticks 10 times and then finishes.
 */
public abstract class LastTickTimer {
	private final long millisInFuture;
	private final long countDownInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long startTime;
	private int ticks;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			long millisLeft = millisInFuture - ticks * countDownInterval;
			if (millisLeft <= 0) {
				onFinish();
				return;
			}
			ticks++;
			handler.postAtTime(this, startTime + Math.min(ticks * countDownInterval, millisInFuture));
			onTick(millisLeft);
		}
	};

	public LastTickTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	/** Starts the countdown, again from the full time if it was started before. */
	public void start() {
		cancel();
		startTime = SystemClock.uptimeMillis();
		ticks = 0;
		step.run();
	}

	public void cancel() {
		handler.removeCallbacks(step);
	}
}
