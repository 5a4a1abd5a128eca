/*
 * Each test starts with a created FartService whose binder the shadow application returns to any
 * bind call. Helpers tap, click, choose modes and set timers, then run the main looper so posted
 * work happens before the checks. tearDownHost resets the static purchase and microphone fakes and
 * puts the service back in mode 4.
 */
package com.veltano.funnyfart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The host set up as the system would: FartService created and bound, MainActivity started. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	Application app;
	FartService service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// Every sound reports 500 ms, which is why tests idle 500 ms to let a sound finish.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		service = Robolectric.buildService(FartService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FartService.class), service.onBind(null));
	}

	@After
	public void tearDownHost() {
		IabHelper.setBoughtForTests(null);
		ShadowAudioRecord.clearSource();
		service.setFartMode(4);
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(0);
		return activity;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void tap(View view) {
		// A single ACTION_UP at (0, 0) makes up the whole tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(0);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	void chooseMode(int modeButton) {
		click(R.id.optionsbutton);
		activity.fartModeDialog.findViewById(modeButton).performClick();
		idle(0);
	}

	void chooseTimer(int minutes, int seconds) {
		// Choosing the timer opens the time dialog, whose pickers are set before Set is clicked.
		chooseMode(R.id.timemode);
		activity.fartModeDialog.timeDialog.minutes.setValue(minutes);
		activity.fartModeDialog.timeDialog.seconds.setValue(seconds);
		activity.fartModeDialog.timeDialog.findViewById(R.id.settime).performClick();
		idle(0);
	}

	String bubble() {
		return activity.dymek.getText().toString();
	}

	boolean playing() {
		return service.mediaPlayer != null
				&& shadowOf(service.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED;
	}

	boolean puffed() {
		// Calling setStartTime clears hasStarted, so each call reports only a puff started since
		// the previous call.
		boolean puffed = activity.fartAnim.hasStarted();
		activity.fartAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
		return puffed;
	}
}
