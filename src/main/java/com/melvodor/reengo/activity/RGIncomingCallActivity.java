/*
 * Shows an incoming call and then the call in progress, as the two pages of a view flipper.
 * onCreate needs the caller's Facebook id, call id and device id as intent extras. It then starts
 * a looping ringtone and vibration and arms a 30-second unanswered timeout. Answering saves the
 * volume, cancels the timeout and asks the server to answer on a background thread, after which
 * audio starts over UDP. Later call progress arrives as broadcasts: start-talking runs a seconds
 * counter, while the end, same-IP and network-error broadcasts stop the audio and the counter.
 * Leaving by a button, by the user leaving the screen or by destruction runs __endTask, which
 * undoes the screen and keyguard changes, ends the call on the server and resets the talk state.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.notification.RGNotificationUtil;
import com.melvodor.reengo.talk.RGAudioManager;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.talk.RGUdpInOut;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGTalkStateValue;
import com.melvodor.reengo.view.RGAsyncImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 着信及び通話中の画面クラスです.
 */
public class RGIncomingCallActivity extends RGAbstructActivity implements
		SensorEventListener {
	/**
	 * Used as the tag for both the wake lock and the keyguard lock.
	 */
	private static final String WAKE_LOCK_TAG = "REENGO_INCOMING";
	/**
	 * Carries the per-second duration label updates from the counter thread to the view.
	 */
	private static final Handler HANDLER = new Handler();

	/**
	 * Runs the 30-second unanswered timeout; __stopNotificationExecutor sets it back to null.
	 */
	private ExecutorService _notificationExecutor;
	/**
	 * Runs the call-duration counter that the start-talking broadcast starts; __stopTimer
	 * interrupts it.
	 */
	private ExecutorService _timerExecutor = null;

	private String _friendFacebookId = null;
	private String _callId = null;
	private byte[] _friendDeviceId = null;
	private Vibrator _vibrator;
	/**
	 * Plays the looping ringtone; __stopRingTone releases it and sets it to null, but only while
	 * it is playing.
	 */
	private MediaPlayer _mediaPlayer;
	private SensorManager _sensorManager = null;
	private PowerManager.WakeLock _wakeLock;
	private KeyguardManager.KeyguardLock _keyguardLock;
	/**
	 * True only when onCreate disabled the keyguard, so __endTask re-enables only what this screen
	 * disabled.
	 */
	private boolean _isScreenLock;

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rg_incoming_call);

		final Intent intent = getIntent();
		// Each required extra is checked in turn. A missing one finishes the screen before any
		// audio, sensor, lock or receiver is set up, which is why onDestroy tolerates
		// unregistering receivers that were never registered.
		if (intent == null) {
			finish();
			return;
		}
		_friendFacebookId = intent.getStringExtra("extra_friend_facebook_id");
		if (_friendFacebookId == null) {
			finish();
			return;
		}
		_callId = intent.getStringExtra("extra_call_id");
		if (_callId == null) {
			finish();
			return;
		}
		_friendDeviceId = intent.getByteArrayExtra("extra_friend_device_id");
		if (_friendDeviceId == null) {
			finish();
			return;
		}

		// 受信中ステート
		final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Puts audio into call mode on the earpiece rather than the speaker before the saved
		// volume is applied.
		manager.setMode(AudioManager.MODE_IN_CALL);
		manager.setSpeakerphoneOn(false);
		final Integer lastRingVolume = (Integer) RGDatastoreManager
				.getInstance().getValue("ringtone_volume");
		// Restores the voice-call volume saved when a previous call was answered or declined. Only
		// values up to the stream maximum are applied; a saved value above it leaves the current
		// volume unchanged.
		if (lastRingVolume != null) {
			final int maxRingVolume = manager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			if (lastRingVolume.intValue() <= maxRingVolume) {
				manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						lastRingVolume, 0);
			}
		}

		// If the asset cannot be opened or prepared, the IOException is swallowed and the phone
		// rings by vibration only.
		try {
			if (_mediaPlayer != null) {
				_mediaPlayer.stop();
			}

			_mediaPlayer = new MediaPlayer();
			final AssetFileDescriptor fd = getAssets().openFd("ringtone.mp3");
			// the ringtone is the asset's part of the package file
			_mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			// The ringtone goes to the ring stream, so the ring volume controls its loudness, not
			// the voice-call volume restored above.
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			_mediaPlayer.prepare();
			// Looping keeps the tone going until __stopRingTone runs, either from a button or from
			// the 30-second timeout.
			_mediaPlayer.setLooping(true);
			_mediaPlayer.start();
		} catch (final IOException e) {
		}

		if (_vibrator != null) {
			_vibrator.cancel();
		}
		// In Vibrator terms this is 500 ms off and then 500 ms on; repeat index 0 loops the whole
		// pattern until cancel() is called.
		final long[] pattern = { 500, 500 };
		_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		_vibrator.vibrate(pattern, 0);

		// Cancels any earlier timeout before a new one is armed.
		__stopNotificationExecutor();
		_notificationExecutor = Executors.newSingleThreadExecutor();
		// Unanswered timeout: after 30 seconds the ringing stops, a notification is posted for the
		// caller and the state is set back to idle. Shutting the executor down interrupts the sleep,
		// which skips all of this.
		_notificationExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					TimeUnit.SECONDS.sleep(30);
					// 条件通知
					__stopRingTone();
					// Posts a notification for the caller; _friendFacebookId must parse as a
					// decimal long, both here and in onResume.
					RGNotificationUtil.getInstance().notifiy(
							Long.valueOf(_friendFacebookId));

					RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);
					// finish() leads to onDestroy, which runs __endTask and unregisters the
					// receivers.
					finish();
				} catch (final InterruptedException e) {
				}
			}
		});

		_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		final List<Sensor> sensors = _sensorManager
				.getSensorList(Sensor.TYPE_PROXIMITY);
		// On a device without a proximity sensor no listener is registered, so the window is never
		// hidden.
		if (sensors != null && sensors.size() > 0) {
			final Sensor sensor = sensors.get(0);
			_sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
		}

		// The window flag, the wake lock and the keyguard change made here are all undone at the
		// start of __endTask.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on even if it was off.
		// ON_AFTER_RELEASE keeps it on briefly after __endTask releases the lock.
		_wakeLock = powerManager
				.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						WAKE_LOCK_TAG);
		_wakeLock.acquire();
		final KeyguardManager keyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		_keyguardLock = keyGuardManager.newKeyguardLock(WAKE_LOCK_TAG);
		// The keyguard is disabled only when it is currently restricting input, and _isScreenLock
		// records whether that happened.
		if (keyGuardManager.inKeyguardRestrictedInputMode()) {
			_keyguardLock.disableKeyguard();
			_isScreenLock = true;
		} else {
			_isScreenLock = false;
		}

		// Receivers are registered before the buttons are wired; onDestroy removes all five.
		__initBroadcastReceiver();
		__initUserAction();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.melvodor.reengo.activity.RGAbstructActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the caller's stored profile on each resume and fills both flipper pages, the
		// ringing page and the calling page.
		final RGFacebookUserValue value = RGDatastoreManager.getInstance()
				.getFacebookUser(Long.parseLong(_friendFacebookId));

		final RGAsyncImageView friendImage = (RGAsyncImageView) findViewById(R.id.rg_incoming_call_icon);
		friendImage.setImageFromURI(value.getPicBig());
		final TextView friendName = (TextView) findViewById(R.id.rg_incoming_call_name);
		friendName.setText(value.getName());

		final TextView title = (TextView) findViewById(R.id.rg_calling_title);
		// The calling page title starts as "connecting"; the counter, the end receiver or the
		// error paths overwrite it later.
		title.setText(getString(R.string.connecting));
		final RGAsyncImageView callingIcon = (RGAsyncImageView) findViewById(R.id.rg_calling_icon);
		callingIcon.setImageFromURI(value.getPicBig());
		final TextView callingName = (TextView) findViewById(R.id.rg_calling_name);
		callingName.setText(value.getName());
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving the screen, for example with Home, ends the call instead of leaving it running.
		__endTask();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because __endTask also runs here, finishing through a dialog or the timeout still tears
		// the call down.
		__endTask();
		// Each receiver is removed in its own try, so an unregistered one, for instance after an
		// early finish in onCreate, does not stop the rest from being removed.
		try {
			unregisterReceiver(__incomingTcpUpdateReceiver);
		} catch (final IllegalArgumentException ex) {

		}
		try {
			unregisterReceiver(__incomingTcpEndReceiver);
		} catch (final IllegalArgumentException ex) {

		}
		try {
			unregisterReceiver(__startTalkingReceiver);
		} catch (final IllegalArgumentException ex) {

		}
		try {
			unregisterReceiver(__sameGlobalIp);
		} catch (final IllegalArgumentException ex) {

		}
		try {
			unregisterReceiver(__networkError);
		} catch (final IllegalArgumentException ex) {

		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
	 * .Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public void onSensorChanged(final SensorEvent event) {
		final float[] value = event.values;
		// A proximity reading of 0 is the nearest distance, so the window is hidden then; any
		// other reading shows it again.
		if (value[0] == 0) {
			setVisible(false);
		} else {
			setVisible(true);
		}

	}

	/**
	 * BroadcastReceiverを初期化します.
	 */
	private void __initBroadcastReceiver() {
		// Registers five actions; the update receiver ignores what it gets.
		registerReceiver(__incomingTcpUpdateReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_UPDATE"));
		registerReceiver(__incomingTcpEndReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_END"));
		registerReceiver(__startTalkingReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.START_TALKING"));
		registerReceiver(__sameGlobalIp, new IntentFilter(
				"com.melvodor.reengo.intent.action.SAME_GLOBAL_IP"));
		registerReceiver(__networkError, new IntentFilter(
				"com.melvodor.reengo.intent.action.NETWORK_ERROR"));
	}

	/**
	 * イベントを登録します.
	 */
	private void __initUserAction() {

		final Button answerButton = (Button) findViewById(R.id.rg_incoming_call_answer);
		answerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Saves the current voice-call volume under ringtone_volume, which onCreate
				// restores on the next incoming call.
				final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				final int volume = manager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				RGDatastoreManager.getInstance().setValue("ringtone_volume",
						volume);

				__stopRingTone();
				// Stops the ring and cancels the timeout before the request, so the 30-second task
				// cannot finish the screen while answering.
				__stopNotificationExecutor();

				RGRingToneManager.getInstance().stop();
				RGRingToneManager.getInstance().startWaitingSound();

				// The answer request blocks, so it runs on its own single-use thread, which shuts
				// its executor down in finally.
				final ExecutorService executor = Executors
						.newSingleThreadExecutor();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Requires the user's own Facebook id and device id to be stored; they
							// are sent with the call id taken from the intent.
							final long facebookId = (Long) RGDatastoreManager
									.getInstance().getValue("facebook_user_id");
							final byte[] deviceId = (byte[]) RGDatastoreManager
									.getInstance().getValue("device_id");
							final Map<Object, Object> params = new HashMap<Object, Object>();
							params.put("fb_user_id", String.valueOf(facebookId));
							params.put("device_id", deviceId);
							params.put("call_id", _callId);

							try {
								// The audio engine is started and given the UDP channel only after
								// the server accepts the answer; an HTTP failure skips both and
								// shows the error instead.
								RGHttpClient.getInstance().answer(params);
								// UDP接続で受信の電話はこれを再生
								RGRingToneManager.getInstance()
										.startWaitingSound();
								final RGUdpInOut udp = RGUdpInOut.getInstance();

								RGAudioManager.getInstance().start();
								// UDP接続に渡す
								RGAudioManager.getInstance().setAudioInOut(udp);
							} catch (final RGHttpClientException ex) {
								// 画面の更新はUIスレッドで行う
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final TextView title = (TextView) findViewById(R.id.rg_calling_title);
										title.setText(getString(R.string.network_error));

										// エラーダイアログ
										final AlertDialog.Builder builder = new AlertDialog.Builder(
												RGIncomingCallActivity.this);
										builder.setTitle(android.R.string.dialog_alert_title);
										builder.setMessage(R.string.network_error);
										builder.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															final DialogInterface dialog,
															final int which) {
														// OK finishes the screen, and onDestroy then ends
														// the call.
														finish();
													}
												});
										final AlertDialog dialog = builder.create();
										dialog.show();
									}
								});
							} catch (final RGInvalidCertificateException ex) {
							}
						} finally {
							// shutdownNow here interrupts this executor's own thread, which is
							// already leaving run, so nothing further is cut short.
							if (executor != null && !executor.isShutdown()
									&& !executor.isTerminated()) {
								executor.shutdown();
								executor.shutdownNow();
							}
						}
					}
				});

				// Flips to the calling page at once, without waiting for the answer request to
				// finish.
				final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.rg_incoming_call_view_flipper);
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						RGIncomingCallActivity.this, R.anim.rg_fade_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						RGIncomingCallActivity.this, R.anim.rg_fade_out));
				viewFlipper.showNext();
			}
		});

		final Button declineButton = (Button) findViewById(R.id.rg_incoming_call_decline);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				final int volume = manager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				// Declining saves the volume just as answering does, then leaves everything to
				// __endTask.
				RGDatastoreManager.getInstance().setValue("ringtone_volume",
						volume);

				__endTask();
			}
		});

		final Button endButton = (Button) findViewById(R.id.rg_calling_end);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// 音量の値を保存
				final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				final int volume = manager
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				// Saved under talk_volume, which the start-talking receiver restores on a later
				// call.
				RGDatastoreManager.getInstance().setValue("talk_volume", volume);

				__endTask();
			}
		});
	}

	/**
	 * 画面のクローズ及び、全ての処理を終了します。
	 */
	private synchronized void __endTask() {
		// 各Activityに終了するように伝える
		// broadcastする
		sendBroadcast(new Intent(
				"com.melvodor.reengo.intent.action.TO_CALL_HOST_ACTIVITY"));
		// The screen flag, wake lock and keyguard are undone synchronously on the caller's thread
		// before the slower teardown is handed to a worker.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Set to null after release, so a second __endTask, for example from onDestroy after a
		// button, skips it.
		if (_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
			_wakeLock = null;
		}
		if (_isScreenLock) {
			_keyguardLock.reenableKeyguard();
		}
		__stopTimer();

		// The remaining steps wait on audio and network shutdown, so they run on a new single-use
		// thread.
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					__stopRingTone();

					// 通話を終了する
					RGAudioManager.getInstance().stop();

					RGRingToneManager.getInstance().stop();
					__stopNotificationExecutor();

					final RGTalkStateValue value = RGTalkStateManager
							.getInstance().getTalkStateValue();
					// The server is told about the end only when the talk state holds a call id.
					// Errors from that request are ignored, so local teardown continues either
					// way.
					if (value.getCallId() != null) {

						final Map<Object, Object> params = new HashMap<Object, Object>();
						final long facebookUserId = (Long) RGDatastoreManager
								.getInstance().getValue("facebook_user_id");
						final byte[] deviceId = (byte[]) RGDatastoreManager
								.getInstance().getValue("device_id");
						params.put("fb_user_id", String.valueOf(facebookUserId));
						params.put("device_id", deviceId);
						params.put("call_id", value.getCallId());

						try {
							RGHttpClient.getInstance().end(params);
						} catch (final RGHttpClientException ex) {
						} catch (final RGInvalidCertificateException ex) {
						}
					}

					// The talk state is cleared only after the end request, because that request
					// reads the call id from it.
					RGTalkStateManager.getInstance().initState();
					// すべての接続をやめる
					// 状態を変更
					RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);

					if (_sensorManager != null) {
						_sensorManager.unregisterListener(RGIncomingCallActivity.this);
					}
					// Serviceに終了するようにそれぞれのハンドラーに
					sendBroadcast(new Intent(
							"com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));

					// If the screen is not already finishing, onDestroy follows and runs __endTask
					// again.
					finish();
				} finally {
					if (executor != null && !executor.isShutdown()
							&& !executor.isTerminated()) {
						executor.shutdown();
						executor.shutdownNow();
					}
				}
			}
		});
	}

	/**
	 * 着信音の再生を停止します.
	 */
	private synchronized void __stopRingTone() {
		// Synchronized because it is reached from the UI thread, the timeout thread and the
		// __endTask worker.
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.stop();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		if (_vibrator != null) {
			// The vibrator is cancelled whether or not the player was playing, and is set to null
			// so a second call does not cancel it again.
			_vibrator.cancel();
			_vibrator = null;
		}
	}

	/**
	 * タイマーを停止します.
	 */
	private synchronized void __stopTimer() {
		if (_timerExecutor != null && !_timerExecutor.isShutdown()
				&& !_timerExecutor.isTerminated()) {
			// shutdownNow interrupts the counter's one-second sleep, and the loop then returns.
			_timerExecutor.shutdown();
			_timerExecutor.shutdownNow();
		}
	}

	/**
	 * 通知用のタイマーを停止します.
	 */
	private synchronized void __stopNotificationExecutor() {
		if (_notificationExecutor != null && !_notificationExecutor.isShutdown()
				&& !_notificationExecutor.isTerminated()) {
			_notificationExecutor.shutdown();
			// Interrupting the 30-second sleep makes the timeout task return without notifying,
			// resetting the state or finishing.
			_notificationExecutor.shutdownNow();
		}
		// Set to null in every case, so the next check starts from no executor.
		_notificationExecutor = null;
	}

	/**
	 * 着信情報を更新するブロードキャストレシーバです.
	 */
	private BroadcastReceiver __incomingTcpUpdateReceiver = new BroadcastReceiver() {
		// Broadcasts of this action are received and ignored.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// 何もしない
		}
	};

	/**
	 * 着信をやめるブロードキャストレシーバです.
	 */
	private BroadcastReceiver __incomingTcpEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Plays the end sound, freezes the duration label by stopping the counter, shows the
			// end title and stops audio. The screen stays open until the user presses end.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();
			__stopTimer();
			final TextView title = (TextView) findViewById(R.id.rg_calling_title);
			title.setText(getString(R.string.end));
			RGAudioManager.getInstance().stop();
		}
	};

	/**
	 * UDPが接続し、音声通話を始めるブロードキャストレシーバです.
	 */
	private BroadcastReceiver __startTalkingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Switches the volume keys to the voice-call stream and restores the talk volume saved
			// by the end button, but only if it is within that stream's maximum.
			RGRingToneManager.getInstance().stop();

			final int streamType = AudioManager.STREAM_VOICE_CALL;
			setVolumeControlStream(streamType);
			final Integer lastTalkVolume = (Integer) RGDatastoreManager
					.getInstance().getValue("talk_volume");
			if (lastTalkVolume != null) {
				final AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
				final int maxTalkVolume = manager.getStreamMaxVolume(streamType);
				if (lastTalkVolume.intValue() <= maxTalkVolume) {
					manager.setStreamVolume(streamType, lastTalkVolume, 0);
				}
			}

			final TextView title = (TextView) findViewById(R.id.rg_calling_title);

			// Counts whole seconds on a background thread and posts each label update through
			// HANDLER.
			_timerExecutor = Executors.newSingleThreadExecutor();
			_timerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					int sec = 0;
					while (true) {
						// The count is copied to a final so the posted runnable shows this tick's
						// value. For example, i = 75 reads 01:15, and i = 3600 reads 60:00 because
						// minutes are never wrapped into hours.
						final int i = sec;
						try {
							HANDLER.post(new Runnable() {
								@Override
								public void run() {
									title.setText(String.format("%02d:%02d", i
											/ 60, i % 60));
								}
							});
							sec++;
							TimeUnit.SECONDS.sleep(1);
							RGRingToneManager.getInstance().stop();
						} catch (final InterruptedException e) {
							// An interrupt from __stopTimer is the only way this loop ends.
							return;
						}
					}
				}
			});
		}
	};

	/**
	 * 同一グローバルIPの場合に発動するブロードキャストレシーバです.
	 */
	private BroadcastReceiver __sameGlobalIp = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Same teardown as the end receiver, but it shows the network error and a dialog whose
			// OK finishes the screen.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();
			__stopTimer();
			final TextView title = (TextView) findViewById(R.id.rg_calling_title);
			title.setText(getString(R.string.network_error));
			RGAudioManager.getInstance().stop();

			// ダイアログ表示
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					RGIncomingCallActivity.this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.network_error);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							finish();
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * ネットワークエラーの場合に発動するブロードキャストレシーバです.
	 */
	private BroadcastReceiver __networkError = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Identical to the same-global-IP receiver: error title, stopped audio and counter,
			// and a dialog that finishes the screen on OK.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();
			__stopTimer();
			final TextView title = (TextView) findViewById(R.id.rg_calling_title);
			title.setText(getString(R.string.network_error));
			RGAudioManager.getInstance().stop();

			// ダイアログ表示
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					RGIncomingCallActivity.this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.network_error);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							finish();
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	};
}
