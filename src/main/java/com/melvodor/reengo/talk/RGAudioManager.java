/*
 * Runs both halves of a voice call. One thread records 8 kHz mono 16-bit PCM from the microphone
 * and hands each buffer to the current IAudioInOut; the other pulls buffers from it and plays them
 * on the voice-call stream. setAudioInOut swaps the transport, and start always resets it to a
 * null transport that drops recorded audio and returns silence. init must run first, because stop
 * and the write loop use the stored Context. stop ends the transport, cancels both loops so they
 * exit on their next pass, and puts the device audio mode back to normal.
 */
package com.melvodor.reengo.talk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

// 音のin/outを取り扱う
public class RGAudioManager {
	
	private static final RGAudioManager _instance = new RGAudioManager();
	
	private static final int SAMPLE_RATE = 8000;
	
	private ExecutorService _executor;
	private Future<?> _audioRecordFuture;
	private Future<?> _audioWriteFuture;
	private Context _context;
	
	/**
	 * Both audio threads read this on every loop pass, and setAudioInOut swaps it from another
	 * thread.
	 */
	private IAudioInOut _audioInOut = new AudioInOutNull();
	
	/**
	 * The contract for a call transport: out receives recorded samples, in supplies samples to
	 * play, and start and stop bracket its use.
	 */
	public interface IAudioInOut {
		
		abstract void start();
		
		abstract void stop();
		
		abstract void out(short[] src, int length);
		
		abstract short[] in(int length);
	}
	
	private static class AudioInOutNull implements IAudioInOut {
		
		@Override
		public void start() {
			// do nothing
		}

		@Override
		public void stop() {
			// do nothing
		}

		@Override
		public void out(short[] src, int length) {
			// do nothing
		}

		@Override
		public short[] in(int length) {
			// Returns a zero-filled array, which is length samples of silence.
			return new short[length];
		}
		
	}
	
	private RGAudioManager() {
		// do nothing
	}
	
	public static RGAudioManager getInstance() {
		return _instance;
	}
	
	public void init(Context context) {
		_context = context;
	}
	
	/**
	 * The old transport is stopped before the new one starts, so only one is active through this
	 * method.
	 */
	public void setAudioInOut(IAudioInOut audioInOut) {
		// 一旦停止して
		_audioInOut.stop();
		
		_audioInOut = audioInOut;
		
		// 開始
		_audioInOut.start();
	}
	
	public void start() {
		// デフォはヌル
		_audioInOut = new AudioInOutNull();
		
		// Two threads, one for each loop, and a new pool on every start.
		_executor = Executors.newFixedThreadPool(2);
		
		// The futures are set before their tasks run, so each loop finds its own.
		_audioRecordFuture = new FutureTask<Object>(__audioRecordTask, null);
		_audioWriteFuture = new FutureTask<Object>(__audioWriteTask, null);
		_executor.execute((Runnable) _audioRecordFuture);
		_executor.execute((Runnable) _audioWriteFuture);
	}
	
	public void stop() {
		_audioInOut.stop();
		
		if (_audioRecordFuture != null && !_audioRecordFuture.isCancelled()) {
			// cancel(false) does not interrupt anything: each loop sees isCancelled on its next
			// pass, exits, and releases its audio device in finally.
			_audioRecordFuture.cancel(false);
		}
		if (_audioWriteFuture != null && !_audioWriteFuture.isCancelled()) {
			_audioWriteFuture.cancel(false);
		}
		
		if (_executor != null && !_executor.isShutdown() && !_executor.isTerminated()) {
			_executor.shutdown();
			// shutdownNow also interrupts any pool thread that is still running.
			_executor.shutdownNow();
		}
		
		// the call is over: the device's audio leaves call mode
		((AudioManager) _context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
	}
	
	Runnable __audioRecordTask = new Runnable() {

		@Override
		public void run() {
			// this session's future: a later start sets the field anew
			final Future<?> future = _audioRecordFuture;
			AudioRecord recorder = null;
			try {
				int minBufSize = AudioRecord.getMinBufferSize(
						SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				recorder = new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
						minBufSize);
				
				// 録音開始
				recorder.startRecording();
				
				// The minimum buffer size is reused as the number of samples asked for in each
				// read.
				short[] buff = new short[minBufSize];
				while (!future.isCancelled()) {
					int readed = recorder.read(buff, 0, buff.length);
					_audioInOut.out(buff, readed);
				}
			} finally {
				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}
				
				if (!future.isCancelled()) {
					// If the loop ended early, for example by a thrown exception, this marks its
					// own future cancelled so that stop skips it.
					future.cancel(false);
				}
			}
		}
	};
	
	Runnable __audioWriteTask = new Runnable() {

		@Override
		public void run() {
			final Future<?> future = _audioWriteFuture;
			AudioTrack track = null;
			try {
				// Twice the minimum playback buffer, and the same number is the sample count
				// requested from in on each pass.
				int minBufSize = 2 * AudioTrack.getMinBufferSize(
						SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				// モードを通話にして通話の音声設定
				track = new AudioTrack(
						AudioManager.STREAM_VOICE_CALL,
						SAMPLE_RATE,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufSize,
						AudioTrack.MODE_STREAM);
				track.play();
				
				// Sets call mode after play has started; stop restores the normal mode.
				AudioManager amanager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
				// スピーカーフォンOFF
				amanager.setSpeakerphoneOn(false);
				// モードセット
				amanager.setMode(AudioManager.MODE_IN_CALL);
				
				while (!future.isCancelled()) {
					// With the null transport this is silence, which keeps the track fed until a
					// real transport is set.
					short[] buff = _audioInOut.in(minBufSize);
					track.write(buff, 0, buff.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (track != null) {
					track.stop();
					track.release();
				}
				
				if (!future.isCancelled()) {
					future.cancel(false);
				}
			}
		}
	};
}
