/*
 * Plays call-progress tones built as 8 kHz sine waves: a calling tone, an end tone and a waiting
 * tone. Each start method stops the current tone, writes one period of samples into a static
 * AudioTrack and queues a Task on a single-thread executor. Because of that, a new tone begins
 * only after the previous Task has seen its stop flag and released its track. A Task replays its
 * buffer every sec seconds until it is stopped.
 */
package com.melvodor.reengo.talk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RGRingToneManager {

	private static RGRingToneManager _instance = new RGRingToneManager();

	private final int SAMPLE_RATE = 8000;
	private final float MAX_LEVEL = 20000.0f;

	/**
	 * Shared by every Task, which uses it as its sleep length; each start method sets it to the
	 * length in seconds of the buffer it builds.
	 */
	private int sec = 1;
	private ExecutorService _executor;
	/**
	 * The tone started last; every tone before it was stopped by the start that followed it.
	 */
	private Task _task;
	
	public static RGRingToneManager getInstance() {
		return _instance;
	}

	private RGRingToneManager() {
		_executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Only sets the flag of the tone started last, playing or still queued; the playing task
	 * notices it after its current sleep, up to sec seconds later.
	 */
	public synchronized void stop() {
		if (_task != null) {
			_task._isStop = true;
		}
	}

	public synchronized void startCallingSound() {
		stop();

		sec = 3;
		// The static buffer is sized at 2 * sec * SAMPLE_RATE, which is 48000 for the three-second
		// period, twice the sample count.
		AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_VOICE_CALL,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_DEFAULT,
				2 * sec * SAMPLE_RATE,
				AudioTrack.MODE_STATIC);

		int invert = 0;
		int freq = 400;
		float angle = 0;
		short[] samples = new short[sec * SAMPLE_RATE];
		// invert counts samples within a 3 s cycle. Samples 1 to 8000 (1 s) are tone, 8001 to
		// 24000 are silence, and it resets at 24000. Every 200 samples (25 ms) the pitch switches
		// between 400 and 385 Hz.
		for(int i = 0; i < samples.length; i++) {
			invert++;
			if (invert <= SAMPLE_RATE) {
				if((invert % 200 == 0) ) {
					if(freq == 400 ) freq = 385;
					else   freq = 400;
				}

				// ラジアン
				angle += 2 * Math.PI * freq / SAMPLE_RATE;
				// At 400 Hz each sample moves the phase forward by 2π·400/8000 ≈ 0.314 rad, and
				// the sine is scaled to ±20000.
				samples[i] = (short) (Math.sin(angle) * MAX_LEVEL);
			}else {
				samples[i] = 0;
				if(3*SAMPLE_RATE == invert)
					invert= 0;
			}
		}
		audioTrack.write(samples, 0, samples.length);

		Task task = new Task();
		task.setAudioTrack(audioTrack);
		_task = task;
		_executor.execute(task);
	}

	public synchronized void startEndSound() {
		stop();

		sec=1;
		AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_VOICE_CALL,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_DEFAULT,
				2 * sec * SAMPLE_RATE,
				AudioTrack.MODE_STATIC);

		int invert = 0;
		int freq = 400;
		float angle = 0;
		short[] samples = new short[sec * SAMPLE_RATE];
		for(int i = 0; i < samples.length; i++) {
			invert++;
			// Gives half a second of 400 Hz (4000 samples) followed by half a second of silence,
			// and the cycle resets at 8000.
			if (invert <= SAMPLE_RATE/2) {
				// ラジアン
				angle += 2 * Math.PI * freq / SAMPLE_RATE;
				samples[i] = (short) (Math.sin(angle) * MAX_LEVEL);
			}else {
				samples[i] = 0;
				if(SAMPLE_RATE == invert)
					invert= 0;
			}
		}
		audioTrack.write(samples, 0, samples.length);

		Task task = new Task();
		task.setAudioTrack(audioTrack);
		_task = task;
		_executor.execute(task);
	}
	
	public synchronized void startWaitingSound() {
		stop();

		sec=1;
		AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_VOICE_CALL,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_DEFAULT,
				AudioFormat.ENCODING_DEFAULT,
				2 * sec * SAMPLE_RATE,
				AudioTrack.MODE_STATIC);

		int invert = 0;
		int freq = 400;
		float angle = 0;
		short[] samples = new short[sec * SAMPLE_RATE];
		for(int i = 0; i < samples.length; i++) {
			invert++;
			// A 250 ms cycle: 1000 samples (125 ms) of 400 Hz with a peak of 20000/2.5 = 8000,
			// then 1000 samples of silence, resetting at 2000. That makes four beeps per second.
			if (invert <= SAMPLE_RATE/8) {
				// ラジアン
				angle += 2 * Math.PI * freq / SAMPLE_RATE;
				samples[i] = (short) (Math.sin(angle) * (MAX_LEVEL/2.5f));
			}else {
				samples[i] = 0;
				if(SAMPLE_RATE/4 == invert)
					invert= 0;
			}
		}
		audioTrack.write(samples, 0, samples.length);

		Task task = new Task();
		task.setAudioTrack(audioTrack);
		_task = task;
		_executor.execute(task);
	}

	private class Task implements Runnable {

		private AudioTrack _track = null;
		private volatile boolean _isStop = false;

		public void setAudioTrack(AudioTrack track) {
			_track = track;
		}

		@Override
		public void run() {
			_track.play();
			
			// The flag is this task's own, so a stop issued before it runs still ends it.
			try {
				// Every sec seconds the track is stopped, rewound with reloadStaticData and played
				// again, so the one-period buffer loops until the flag is set.
				while(!_isStop) {
					TimeUnit.SECONDS.sleep(sec);
					_track.stop();
					_track.reloadStaticData();
					_track.play();
				}
			} catch (InterruptedException e) {
				// 止まった
			} finally {
				// Runs after an interrupt as well as after a stop, and it always releases the
				// track.
				_track.stop();
				_track.release();
			}
		}
		
	}
}
