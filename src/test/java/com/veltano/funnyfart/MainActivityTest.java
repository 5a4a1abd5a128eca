/*
 * Runs the screen against the bound service and checks the bubble text, counter, toasts and player
 * for each mode. Timings are traced with the main looper: each sound lasts 500 ms, and the
 * countdown shows its first value as soon as it starts.
 */
package com.veltano.funnyfart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The modes as the screen drives them. */
public class MainActivityTest extends HostTest {

	@Test
	public void startShowsTheServiceModeInTheBubble() {
		start();
		assertSame(service, activity.serviceBinder);
		assertEquals(activity.getString(R.string.tapme), bubble());
		assertEquals(FartService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void tapPlaysOnceUntilTheSoundCompletes() {
		start();
		tap(activity.poducha);
		assertTrue(playing());
		assertTrue(puffed());
		MediaPlayer first = service.mediaPlayer;
		// Tapping the bubble also plays; during the 500 ms sound it neither makes a new player nor
		// puffs.
		tap(activity.dymek);
		assertSame(first, service.mediaPlayer);
		assertFalse(puffed());
		idle(500);
		tap(activity.dymek);
		assertNotSame(first, service.mediaPlayer);
		assertTrue(playing());
	}

	@Test
	public void modeDialogSwitchesModeLabelAndTouch() {
		start();
		chooseMode(R.id.movemode);
		assertEquals(2, service.fartModeValue);
		assertEquals(activity.getString(R.string.shakeme), bubble());
		tap(activity.poducha);
		// In move mode, a tap on poducha starts no player.
		assertNull(service.mediaPlayer);
		chooseMode(R.id.soundmode);
		assertEquals(3, service.fartModeValue);
		assertEquals(activity.getString(R.string.makesound), bubble());
		click(R.id.optionsbutton);
		// Closing the dialog without pressing a button leaves mode 3 and its label.
		activity.fartModeDialog.dismiss();
		idle(0);
		assertEquals(3, service.fartModeValue);
		assertEquals(activity.getString(R.string.makesound), bubble());
		chooseMode(R.id.tapmode);
		assertEquals(4, service.fartModeValue);
		assertEquals(activity.getString(R.string.tapme), bubble());
		tap(activity.poducha);
		assertTrue(playing());
	}

	@Test
	public void timerCountsDownPlaysAndStopsOnTap() {
		start();
		chooseTimer(0, 3);
		assertEquals(1, service.fartModeValue);
		assertEquals(activity.getString(R.string.launch), bubble());
		tap(activity.poducha);
		assertEquals("STOP", bubble());
		assertEquals(View.VISIBLE, activity.readyCounter.getVisibility());
		// At 0 s the counter shows 3, after 2 s it shows 1, and at 3 s the sound plays and the
		// counter hides.
		assertEquals("0:3", activity.readyCounter.getText().toString());
		idle(2000);
		assertEquals("0:1", activity.readyCounter.getText().toString());
		assertFalse(playing());
		idle(1000);
		assertTrue(playing());
		assertTrue(puffed());
		assertEquals(activity.getString(R.string.restart), bubble());
		assertEquals(View.INVISIBLE, activity.readyCounter.getVisibility());
		idle(500);
		// After a play, one tap starts again (STOP) and a second tap stops it, so nothing plays
		// within 5 s.
		tap(activity.poducha);
		assertEquals("STOP", bubble());
		tap(activity.poducha);
		assertEquals(activity.getString(R.string.restart), bubble());
		idle(5000);
		assertFalse(playing());
	}

	@Test
	public void newTimeStopsTheCountdownAndASecondStartLeavesItRunning() {
		start();
		chooseTimer(0, 5);
		tap(activity.poducha);
		chooseTimer(0, 3);
		// Setting a new time stops the running 5 s countdown and asks for launch again.
		assertFalse(service.timeToFartCounterCounting);
		assertEquals(activity.getString(R.string.launch), bubble());
		tap(activity.poducha);
		assertEquals("STOP", bubble());
		idle(1000);
		// startFartMode(1) while counting does not restart: 1 + 2 = 3 s after the tap, the 3 s
		// timer plays.
		service.startFartMode(1);
		idle(2000);
		assertTrue(playing());
	}

	@Test
	public void zeroTimeShowsTheToastAndKeepsTheMode() {
		start();
		chooseTimer(0, 0);
		assertEquals(activity.getString(R.string.timezero), ShadowToast.getTextOfLatestToast());
		// A zero time is refused, and the mode stays 4.
		assertEquals(4, service.fartModeValue);
		assertEquals(activity.getString(R.string.tapme), bubble());
	}

	@Test
	public void timerCounterShowsMinutesAndSeconds() {
		start();
		chooseTimer(1, 5);
		activity.poducha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Seconds are not padded: 65 s shows 1:5, 60 s shows 1:0 and 59 s shows 0:59.
		assertEquals("1:5", activity.readyCounter.getText().toString());
		idle(5000);
		assertEquals("1:0", activity.readyCounter.getText().toString());
		idle(1000);
		assertEquals("0:59", activity.readyCounter.getText().toString());
	}

	@Test
	public void hideKeepsTheModeRunningInTheService() {
		start();
		click(R.id.fartservicebutton);
		// In tap mode there is nothing to hide, so the activity stays open.
		assertEquals(activity.getString(R.string.nomode), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		chooseTimer(0, 5);
		click(R.id.fartservicebutton);
		assertEquals(activity.getString(R.string.hiddentimer), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertTrue(service.timeToFartCounterCounting);
		// The countdown goes on in the service while no screen exists. After 2 s a new screen
		// picks it up showing STOP, 1 s later it shows 0:2, and at 5 s the sound plays.
		controller.pause().stop().destroy();
		idle(2000);
		start();
		assertEquals("STOP", bubble());
		assertEquals(View.VISIBLE, activity.readyCounter.getVisibility());
		idle(1000);
		assertEquals("0:2", activity.readyCounter.getText().toString());
		idle(2000);
		assertTrue(playing());
		idle(500);
		// Hiding again after the play leaves the service counting from the full 5 s, so one second
		// later 4 are left.
		click(R.id.fartservicebutton);
		idle(1000);
		assertEquals(4, service.timeToFartInService);
	}

	@Test
	public void hideAfterTheServiceIsLostBindsAgain() {
		start();
		shadowOf(app).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(app, FartService.class));
		// With the connection lost, hiding binds again instead of finishing.
		click(R.id.fartservicebutton);
		assertFalse(activity.isFinishing());
		assertSame(service, activity.serviceBinder);
	}

	@Test
	public void hideInMoveModeShowsItsToast() {
		start();
		chooseMode(R.id.movemode);
		click(R.id.fartservicebutton);
		assertEquals(activity.getString(R.string.hiddenmove), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
