package com.melvodor.reengo.talk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDPの送信受信を取り扱うクラス<br />
 * 
 * UDPの実装には自前でネイティブのコードを使う
 */
public class RGUdpInOut implements RGAudioManager.IAudioInOut {

	static {
		System.loadLibrary("reengotalk");
		RGUdpInOut.nativeInit();
	}

	private static RGUdpInOut _instance = new RGUdpInOut();
	private ExecutorService _executor;

	private RGUdpInOut() {
	}

	public static RGUdpInOut getInstance() {
		return _instance;
	}

	/**
	 * UDP通信開始メソッド<br />
	 * UI処理をブロッキングしないようにするため別スレッドで起動する
	 * 
	 * @{inheritDoc}
	 */
	@Override
	public void start() {

		// A new executor is made on every start, so start must not be called again before stop.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		_executor = executor;
		executor.execute(new Runnable() {
			public void run() {
				try {
					// native processでUDP送信開始
					udpStart();
				}
				finally {
					// Once the native loop returns, its own executor shuts down so its thread does
					// not linger; a later start's executor is left running.
					if (!executor.isShutdown() && !executor.isTerminated()) {
						executor.shutdown();
						executor.shutdownNow();
					}
				}
			}
		});
	}

	/**
	 * UDP通信停止メソッド
	 * 
	 * @{inheritDoc}
	 */
	@Override
	public void stop() {
		// UDP停止
		udpStop();

		if (_executor != null && !_executor.isShutdown() && !_executor.isTerminated()) {
			_executor.shutdown();
			_executor.shutdownNow();
		}
	}

	/**
	 * nativeの送信メソッドをコールする
	 * 
	 * @{inheritDoc}
	 */
	@Override
	public void out(short[] src, int len) {
		sendSound(src, len);
	}

	/**
	 * nativeの受信メソッドをコールする
	 * 
	 * @{inheritDoc}
	 */
	@Override
	public short[] in(int len) {
		return receiveSound(len);
	}

	/**
	 * 初期化メソッド<br />
	 * クラスロード時に一度のみ行う
	 */
	private static native void nativeInit();

	/**
	 * UDP通信を開始するメソッド
	 */
	private native void udpStart();

	/**
	 * UDP通信を停止するメソッド
	 */
	private native void udpStop();

	/**
	 * 音声送信を直接行うメソッド
	 * 
	 * @param buffer
	 * @param size
	 */
	private native void sendSound(short[] buffer, int size);

	/**
	 * 音声を受信するメソッド
	 * 
	 * @param size
	 */
	private native short[] receiveSound(int size);
}
