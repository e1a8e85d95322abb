/*
 * Carries call audio to and from the peer through a native RTMP library. start opens the session
 * on a background thread, using the peer IP from the current talk state and port 8080. out and in
 * pass sample buffers to and from native code. When this object is set as the transport,
 * RGAudioManager calls out from its recording loop and in from its playback loop.
 */
package com.melvodor.reengo.talk;

import com.melvodor.reengo.value.RGTalkStateValue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RGRtmpClientInOut implements RGAudioManager.IAudioInOut {

	private static final int RTMP_PORT = 8080;
	
	private static RGRtmpClientInOut _instance;
	
	private ExecutorService _executor;
	
	static {
		// The native library and nativeInit run at class load, before the singleton is built.
		System.loadLibrary("rtmpclienttalk");
		nativeInit();
		
		_instance = new RGRtmpClientInOut();
	}
	
	private RGRtmpClientInOut() {
		// do nothing
	}
	
	public static RGRtmpClientInOut getInstance() {
		return _instance;
	}
	
	private native static void nativeInit();
	private native void rtmpStart(String address, int port);
	private native void rtmpStop();
	private native void sendSound(short[] buff, int length);
	private native short[] receiveSound(int length);
	
	
	@Override
	public void start() {
		// Kept in a local variable so that the finally block below shuts down the executor of this
		// run.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		_executor = executor;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					RGTalkStateValue talkStateValue = RGTalkStateManager.getInstance().getTalkStateValue();
					rtmpStart(talkStateValue.getTargetIpAddress(), RTMP_PORT);
				} finally {
					// Interrupts this thread once rtmpStart returns; a later start's executor is left
					// running.
					if (!executor.isShutdown() && !executor.isTerminated()) {
						executor.shutdown();
						executor.shutdownNow();
					}
				}
			}
		});
	}

	@Override
	public void stop() {
		// Ends the native session first, then shuts the executor and interrupts the thread that
		// ran the session.
		rtmpStop();
		
		if (_executor != null && !_executor.isShutdown() && !_executor.isTerminated()) {
			_executor.shutdown();
			_executor.shutdownNow();
		}
	}

	@Override
	public void out(short[] src, int length) {
		// Called from RGAudioManager's recording thread with each buffer it reads.
		sendSound(src, length);
	}

	@Override
	public short[] in(int length) {
		return receiveSound(length);
	}
}
