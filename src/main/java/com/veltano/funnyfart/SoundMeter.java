/*
 * Opens a mono, 16-bit, 8 kHz microphone recording on start(), reads up to 800 samples per
 * getAmplitude() call and releases the recorder on stop(). All three methods share one lock, so
 * stop() cannot release the recorder in the middle of a read.
 */
package com.veltano.funnyfart;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The microphone level for sound mode: the largest absolute 16-bit sample read since the last call.
 */
public class SoundMeter {
	private static final int SAMPLE_RATE = 8000;
	// 100 ms of samples, the amplitude thread's pace.
	private final short[] buffer = new short[SAMPLE_RATE / 10];
	private AudioRecord recorder;

	public synchronized void start() {
		if (recorder != null) {
			return;
		}
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), buffer.length * 4);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		recorder.startRecording();
	}

	public synchronized int getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		int read = recorder.read(buffer, 0, buffer.length);
		int max = 0;
		// A negative error code from read skips the loop and yields 0.
		for (int i = 0; i < read; i++) {
			max = Math.max(max, Math.abs(buffer[i]));
		}
		// Math.abs of -32768 as an int is 32768, so the cap keeps the result at 32767.
		return Math.min(max, Short.MAX_VALUE);
	}

	public synchronized void stop() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}
}
