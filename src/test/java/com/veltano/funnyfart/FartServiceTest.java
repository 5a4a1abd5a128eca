/*
 * Drives FartService both directly and through the screen. Accelerometer events go straight to
 * onSensorChanged, a scripted microphone source feeds amplitudes to the sound thread, and
 * phone-state changes pause and resume each mode. Reads made on the background thread are awaited
 * by polling a counter before the main looper is idled.
 */
package com.veltano.funnyfart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** What the service runs, shows and pauses. */
public class FartServiceTest extends HostTest {
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/**
	 * Calls onSensorChanged without any registration, so it works in whatever mode the service is
	 * in, then runs what the event posted.
	 */
	void shake(float x, float y) {
		service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x, y, 0}).setTimestamp(1L).build());
		idle(0);
	}

	SensorManager sensors() {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering the sensor with the shadow manager lets the service find an accelerometer
		// when move mode starts.
		shadowOf(sensorManager).addSensor(accelerometer);
		return sensorManager;
	}

	/** Feeds the microphone with one amplitude a read, then silence; returns the read count. */
	static AtomicInteger microphone(final int... amplitudes) {
		final AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
				int read = reads.getAndIncrement();
				// Only the first sample of each read is set and the rest of the buffer stays 0, so
				// each read's peak is the given amplitude; returning size reports a full read.
				audioData[offset] = (short) (read < amplitudes.length ? amplitudes[read] : 0);
				return size;
			}
		});
		return reads;
	}

	/** Idles the main looper until the amplitude thread has made the given number of reads. */
	static void awaitReads(AtomicInteger reads, int count) throws InterruptedException {
		// The reads come from a background thread, so this polls for at most 100 × 50 ms = 5 s and
		// then runs what that thread posted to the main looper.
		for (int i = 0; i < 100 && reads.get() < count; i++) {
			Thread.sleep(50);
		}
		idle(0);
	}

	@Test
	public void moveModePlaysOnShakesAboveTenOnlyOnceAtATime() {
		SensorManager sensorManager = sensors();
		start();
		chooseMode(R.id.movemode);
		assertTrue(shadowOf(sensorManager).hasListener(service));
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {1, 1, 0}).setTimestamp(1L).build());
		// The event (1, 1) set the previous values, so (-5, 7) adds 6 + 6 = 12, which is above 10
		// and plays.
		shake(-5, 7);
		assertTrue(playing());
		assertTrue(puffed());
		MediaPlayer first = service.mediaPlayer;
		// This sums to 24, but the player from the first shake is still running, so no new one is
		// made.
		shake(7, -5);
		assertSame(first, service.mediaPlayer);
		// Each sound lasts 500 ms, so after this the next strong shake starts a new player.
		idle(500);
		shake(-5, 7);
		assertNotSame(first, service.mediaPlayer);
		assertTrue(playing());
	}

	@Test
	public void shakeSumAddsOnlyChangesBetweenNonZeroValues() {
		// Traced: the first event has no previous values, and (6, -6) follows (0, 0), so both sum
		// to 0. (1, -1) gives |1-6| + |-1+6| = 10, which is not above 10. (-3, 2) gives 4 + 3 = 7,
		// so the sum is per event, not running. (5, -5) gives 8 + 7 = 15 and plays.
		shake(11, 11);
		assertEquals(0, service.movePower, 0);
		shake(0, 0);
		shake(6, -6);
		assertEquals(0, service.movePower, 0);
		shake(1, -1);
		assertEquals(10, service.movePower, 0);
		assertNull(service.mediaPlayer);
		shake(-3, 2);
		assertEquals(7, service.movePower, 0);
		shake(5, -5);
		assertEquals(15, service.movePower, 0);
		assertTrue(playing());
	}

	@Test
	public void soundModePlaysOnLoudSound() throws InterruptedException {
		AtomicInteger reads = microphone(5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000);
		start();
		chooseMode(R.id.soundmode);
		idle(200);
		// 5000 is above the resting threshold of 3600, so a play follows once the warm-up reads
		// are over.
		awaitReads(reads, 7);
		assertTrue(playing());
		assertTrue(puffed());
	}

	@Test
	public void soundWarmUpAndRaisedThresholdWhilePlaying() throws InterruptedException {
		AtomicInteger reads = microphone(0, 9000, 9000, 9000, 9000, 3600, 0, 0, 3601, 32767, 32767);
		service.startFartMode(3);
		idle(200);
		awaitReads(reads, 7);
		// The 9000 readings fall in the warm-up, and 3600 equals the threshold without passing it,
		// so nothing plays yet; the 3601 reading does play.
		assertNull(service.mediaPlayer);
		awaitReads(reads, 10);
		assertTrue(playing());
		// While a sound plays, the threshold is 33000, above any 16-bit amplitude, so the 32767
		// readings cannot start another player; after the 500 ms sound it drops back to 3600.
		assertEquals(33000, service.amplitudeThreshold);
		MediaPlayer first = service.mediaPlayer;
		awaitReads(reads, 12);
		assertSame(first, service.mediaPlayer);
		idle(500);
		assertEquals(3600, service.amplitudeThreshold);
	}

	@Test
	public void timerTicksAlsoWithLessThanAnIntervalLeftAndRestartsFromFullTime() {
		final List<Long> ticks = new ArrayList<Long>();
		final AtomicInteger finishes = new AtomicInteger();
		LastTickTimer timer = new LastTickTimer(2500, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				ticks.add(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				finishes.incrementAndGet();
			}
		};
		timer.start();
		// Ticks at 0, 1000 and 2000 ms report 2500, 1500 and 500 left. The finish would fall at
		// 2500, but start() at 2000 cancels it and counts from 2500 again.
		idle(2000);
		timer.start();
		idle(2499);
		assertEquals(Arrays.asList(2500L, 1500L, 500L, 2500L, 1500L, 500L), ticks);
		assertEquals(0, finishes.get());
		idle(1);
		assertEquals(1, finishes.get());
		timer.start();
		// start() ticks at once (the seventh entry); cancel() removes the posted step, so no
		// further tick or finish follows.
		timer.cancel();
		idle(5000);
		assertEquals(7, ticks.size());
		assertEquals(1, finishes.get());
	}

	@Test
	public void startCommandPostsTheOngoingNotification() {
		start();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("hidden mode", shadowOf(note).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void displayTimeNotificationPostsSoundModeReady() {
		service.displayTimeNotification();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Sound Mode Ready.", shadowOf(shadowOf(manager).getNotification(2)).getContentText());
	}

	@Test
	public void ringingCallPausesTheTimerAndIdleResumesIt() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		start();
		chooseTimer(0, 10);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(service.timeToFartCounter);
		tap(activity.poducha);
		idle(3000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ticks at 0, 1, 2 and 3 s read 10, 9, 8 and 7, and 7 is kept as the time to continue.
		assertEquals(7, service.timeToContinue);
		idle(10000);
		assertNull(service.mediaPlayer);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(6000);
		// Resuming counts on from 7: six seconds later 1 is left, and one more second plays the
		// sound.
		assertEquals(1, service.timeToFartInService);
		assertNull(service.mediaPlayer);
		idle(1000);
		assertTrue(playing());
		idle(500);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// After the 500 ms sound, another ring and idle does not start a play.
		assertFalse(playing());
	}

	@Test
	public void ringingCallPausesMoveAndSoundModes() throws InterruptedException {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		SensorManager sensorManager = sensors();
		service.startFartMode(2);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(shadowOf(sensorManager).hasListener(service));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(200);
		assertTrue(shadowOf(sensorManager).hasListener(service));

		AtomicInteger reads = microphone();
		service.startFartMode(3);
		idle(200);
		awaitReads(reads, 1);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing ends the amplitude thread; idle then starts a new, live one in service.t.
		assertFalse(service.t.isAlive());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(200);
		assertNotNull(service.t);
		assertTrue(service.t.isAlive());
	}

	@Test
	public void destroyEndsTheAmplitudeThreadAndTheCallListener() throws InterruptedException {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		AtomicInteger reads = microphone();
		service.startFartMode(3);
		idle(200);
		awaitReads(reads, 1);
		Thread amplitudeThread = service.t;
		service.onDestroy();
		amplitudeThread.join(1000);
		assertFalse(amplitudeThread.isAlive());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(200);
		// After onDestroy, call-state changes no longer reach the service: t is still the ended
		// thread.
		assertSame(amplitudeThread, service.t);
	}
}
