/*
 * Runs the outgoing-call screen for one friend. onCreate switches audio to in-call mode, starts
 * the calling tone, wakes and unlocks the screen, watches the proximity sensor and registers
 * receivers for the call's broadcast actions. onResume fills in the friend's picture and name and
 * broadcasts a request to start the background service. The receiver for the "TCP OK" action sends
 * the call request on a worker thread and, unless the call has ended by then, stores the call id
 * and streaming server in the shared talk state. Later broadcasts change the status text, tones
 * and audio, and START_TALKING runs a one-second talk timer. __endTask runs once per activity: it
 * restores the screen, tells the server the call ended, resets the talk state and finishes.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.exception.RGNoTargetFoundException;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.talk.RGAudioManager;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.talk.RGUdpInOut;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGJson2Value;
import com.melvodor.reengo.value.RGTalkStateValue;
import com.melvodor.reengo.view.RGAsyncImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The activity is also its own proximity listener; it is registered in onCreate and unregistered
 * on the end task's worker thread.
 */
public class RGCallingActivity extends RGAbstructActivity implements
		SensorEventListener {
	/**
	 * Used as the tag for both the wake lock and the keyguard lock.
	 */
	private static final String WAKE_LOCK_TAG = "REENGO_CALLING";

	/**
	 * A no-argument Handler binds to the looper of the thread that first loads this class. The
	 * timer posts its text through it so that setText runs on that thread and not on the timer
	 * thread.
	 */
	private static final Handler HANDLER = new Handler();

	/**
	 * Holds the single thread that runs the talk timer. It stays null until START_TALKING arrives,
	 * and __stopTimer interrupts it.
	 */
	private ExecutorService _timerExecutor = null;
	/**
	 * Set by the first "TCP OK" broadcast, so the call request goes out only once even if that
	 * broadcast repeats.
	 */
	private volatile boolean _isCalled = false;
	/**
	 * Once true, __endTask returns at once, and the worker thread and error dialogs skip their
	 * work. It is volatile because worker threads read it.
	 */
	private volatile boolean _isEnd = false;

	/**
	 * Comes from the intent; -1 means the extra was absent.
	 */
	private long _friendFacebookId;

	private SensorManager _sensorManager = null;

	/**
	 * Released and set to null in __endTask.
	 */
	private PowerManager.WakeLock _wakeLock;
	private KeyguardManager.KeyguardLock _keyguardLock;
	/**
	 * True only when onCreate disabled the keyguard, so __endTask re-enables it only in that case.
	 */
	private boolean _isScreenLock;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rg_calling);

		final Intent intent = getIntent();
		// The activity finishes before acquiring anything. onDestroy still runs, and its
		// unregister calls throw IllegalArgumentException, which is caught.
		if (intent == null) {
			finish();
			return;
		}

		_friendFacebookId = intent.getLongExtra(
				"extra_friend_facebook_id", -1);
		if (_friendFacebookId == -1) {
			finish();
			return;
		}

		final AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
		// Sets in-call mode with the earpiece before the calling tone starts, so the tone is
		// routed like call audio.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);

		RGRingToneManager.getInstance().startCallingSound();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
		// keeps it lit for a short while after __endTask releases it.
		_wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
		_wakeLock.acquire();

		final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		_keyguardLock = keyguardManager.newKeyguardLock(WAKE_LOCK_TAG);
		// The keyguard is disabled only while the lock screen is showing, and the flag records
		// that this happened.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			_keyguardLock.disableKeyguard();
			_isScreenLock = true;
		} else {
			_isScreenLock = false;
		}

		_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		final List<Sensor> sensors = _sensorManager
				.getSensorList(Sensor.TYPE_PROXIMITY);
		// Only the first proximity sensor is used. On a device without one, onSensorChanged is
		// never called.
		if (sensors != null && sensors.size() > 0) {
			final Sensor sensor = sensors.get(0);
			_sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_UI);
		}

		// The receivers are registered before onResume sends its start broadcast, so a reply to
		// that broadcast cannot be missed.
		__initBroadcastReceiver();
		__initUserAction();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The lookup result is used without a null check, so the friend must already be in the
		// datastore.
		final RGFacebookUserValue user = RGDatastoreManager.getInstance()
				.getFacebookUser(_friendFacebookId);

		final RGAsyncImageView icon = (RGAsyncImageView) findViewById(R.id.rg_calling_icon);
		icon.setImageFromURI(user.getPicBig());

		final TextView name = (TextView) findViewById(R.id.rg_calling_name);
		name.setText(user.getName());

		// The broadcast runs on every resume. Repeated "TCP OK" replies are ignored because of
		// _isCalled.
		final Intent broadcastIntent = new Intent(
				"com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY");
		broadcastIntent.putExtra("extra_start_calling", true);
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		__endTask();
	}

	@Override
	protected void onDestroy() {
		// After the end button, onUserLeaveHint or a dialog's finish, this call returns at once
		// because _isEnd is already set.
		super.onDestroy();
		__endTask();

		// Each unregister sits in its own try block. A receiver that was never registered throws
		// IllegalArgumentException, and catching it lets the remaining receivers still be removed.
		try {
			unregisterReceiver(__backgroundServiceStartedReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__incomingTcpBusyReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__incomingTcpAnswerReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__incomingTcpUpdateReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__incomingTcpFallbackReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__incomingTcpEndReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__startTalkingReceiver);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__sameGlobalIp);
		} catch (final IllegalArgumentException e) {
		}

		try {
			unregisterReceiver(__networkError);
		} catch (final IllegalArgumentException e) {
		}
	}

	// Hide the window while something is close to the proximity sensor
	@Override
	public void onSensorChanged(final SensorEvent event) {
		final float[] value = event.values;
		// Only an exact 0 reading counts as near; any other distance shows the window again.
		if (value[0] == 0) {
			setVisible(false);
		} else {
			setVisible(true);
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/**
	 * Registers nine receivers, each matched by an unregister in onDestroy.
	 */
	private void __initBroadcastReceiver() {
		registerReceiver(__backgroundServiceStartedReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.IMCOMING_TCP_OK"));

		registerReceiver(__incomingTcpBusyReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_BUSY"));

		registerReceiver(__incomingTcpAnswerReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_ANSWER"));

		registerReceiver(__incomingTcpUpdateReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_UPDATE"));

		registerReceiver(__incomingTcpFallbackReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_FALLBACK"));

		registerReceiver(__incomingTcpEndReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.INCOMING_TCP_END"));

		registerReceiver(__startTalkingReceiver, new IntentFilter(
				"com.melvodor.reengo.intent.action.START_TALKING"));

		registerReceiver(__sameGlobalIp, new IntentFilter(
				"com.melvodor.reengo.intent.action.SAME_GLOBAL_IP"));

		registerReceiver(__networkError, new IntentFilter(
				"com.melvodor.reengo.intent.action.NETWORK_ERROR"));
	}

	private void __initUserAction() {
		final Button end = (Button) findViewById(R.id.rg_calling_end);
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
				// Saves the current voice-call volume under "talk_volume"; the START_TALKING
				// receiver restores it on the next call.
				RGDatastoreManager.getInstance().setValue("talk_volume",
						audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

				__endTask();
			}
		});
	}

	/**
	 * Every end path calls this method: the end button, onUserLeaveHint and onDestroy. The
	 * synchronized modifier and the _isEnd check make its body run once. Window flags and locks
	 * are handled on the calling thread. The server notice, the state reset, the sensor
	 * unregister, the stop broadcast and finish run on a new single thread.
	 */
	private synchronized void __endTask() {
		if (_isEnd) {
			return;
		}
		_isEnd = true;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The isHeld check prevents a second release, and setting the field to null marks the lock
		// as gone.
		if (_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
			_wakeLock = null;
		}

		if (_isScreenLock) {
			_keyguardLock.reenableKeyguard();
		}

		// The timer is stopped before the worker starts, so it cannot keep writing to the status
		// text after the end.
		__stopTimer();

		final ExecutorService executor = Executors
				.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					RGRingToneManager.getInstance().stop();
					RGAudioManager.getInstance().stop();

					final RGTalkStateValue talkState = RGTalkStateManager
							.getInstance().getTalkStateValue();

					// A call id exists only after the call request succeeded and the state was
					// recorded under the activity lock. A failed end request is ignored, so the
					// reset below still runs.
					if (talkState.getCallId() != null) {
						final Map<Object, Object> params = new HashMap<Object, Object>();

						final long myId = ((Long) RGDatastoreManager
								.getInstance().getValue("facebook_user_id"));
						final byte[] deviceId = (byte[]) RGDatastoreManager
								.getInstance().getValue("device_id");

						params.put("fb_user_id", String.valueOf(myId));
						params.put("device_id", deviceId);
						params.put("call_id", talkState.getCallId());

						try {
							RGHttpClient.getInstance().end(params);
						} catch (final RGHttpClientException e) {
						} catch (final RGInvalidCertificateException e) {
						}
					}

					// Returns the shared talk state to idle so that the next call starts clean.
					RGTalkStateManager.getInstance().initState();
					RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);

					if (_sensorManager != null) {
						_sensorManager.unregisterListener(RGCallingActivity.this);
					}

					sendBroadcast(new Intent(
							"com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));

					finish();
				} finally {
					// Shuts down this executor's own thread once its single task is done.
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
	 * shutdown stops new tasks, and shutdownNow interrupts the running timer. The interrupt makes
	 * its sleep throw InterruptedException, which breaks the loop. The method does nothing before
	 * the first START_TALKING or after an earlier stop.
	 */
	private synchronized void __stopTimer() {
		if (_timerExecutor != null && !_timerExecutor.isShutdown()
				&& !_timerExecutor.isTerminated()) {
			_timerExecutor.shutdown();
			_timerExecutor.shutdownNow();
		}
	}

	private BroadcastReceiver __backgroundServiceStartedReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(final Context context,
				final Intent intent) {
			// The method is synchronized on the receiver and guarded by _isCalled, so a repeated
			// broadcast does not place a second call.
			if (_isCalled) {
				return;
			}
			_isCalled = true;

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.calling));

			// The caller's id, device id and access token come from the datastore, and the friend
			// id is added as the target.
			final long facebookUserId = (Long) RGDatastoreManager.getInstance()
					.getValue("facebook_user_id");
			final byte[] deviceId = (byte[]) RGDatastoreManager.getInstance()
					.getValue("device_id");
			final String fbAccessToken = (String) RGDatastoreManager
					.getInstance().getValue("access_token");

			final Map<Object, Object> params = new HashMap<Object, Object>();

			params.put("fb_user_id", String.valueOf(facebookUserId));
			params.put("device_id", deviceId);
			params.put("target_fb_id", String.valueOf(_friendFacebookId));
			params.put("fb_access_token", fbAccessToken);

			// The request runs on its own thread; the screen is updated on the UI thread.
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					final String callId;
					try {
						// The server reply is JSON; toCallId extracts the call id, and a
						// JSONException from it is handled like a network failure.
						final String json = RGHttpClient.getInstance().call(params);

						callId = RGJson2Value.getInstance().toCallId(json);

						// The call is logged as soon as the server returns an id, before the
						// friend answers, with the values "ME" and "MISS" as shown.
						final RGCallLogValue callLog = new RGCallLogValue(callId,
								System.currentTimeMillis(), facebookUserId,
								_friendFacebookId, "ME", "MISS");
						RGDatastoreManager.getInstance().setCallLog(callLog);
					} catch (final RGHttpClientException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// nothing to show once the call was ended meanwhile
								if (_isEnd) {
									return;
								}
								RGRingToneManager.getInstance().stop();
								RGRingToneManager.getInstance().startEndSound();

								__stopTimer();
								status.setText(getString(R.string.network_error));

								final AlertDialog.Builder builder = new AlertDialog.Builder(
										RGCallingActivity.this);
								builder.setTitle(android.R.string.dialog_alert_title);
								builder.setMessage(R.string.network_error);
								builder.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int which) {
												// finish leads to onDestroy, which runs __endTask.
												finish();
											}
										});
								builder.create().show();
							}
						});
						return;
					} catch (final RGInvalidCertificateException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// nothing to show once the call was ended meanwhile
								if (_isEnd) {
									return;
								}
								RGRingToneManager.getInstance().stop();
								RGRingToneManager.getInstance().startEndSound();

								__stopTimer();
								status.setText(getString(R.string.network_error));

								final AlertDialog.Builder builder = new AlertDialog.Builder(
										RGCallingActivity.this);
								builder.setTitle(android.R.string.dialog_alert_title);
								builder.setMessage(R.string.network_error);
								builder.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int which) {
												finish();
											}
										});
								builder.create().show();
							}
						});
						return;
					} catch (final JSONException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// nothing to show once the call was ended meanwhile
								if (_isEnd) {
									return;
								}
								RGRingToneManager.getInstance().stop();
								RGRingToneManager.getInstance().startEndSound();

								__stopTimer();
								status.setText(getString(R.string.network_error));

								final AlertDialog.Builder builder = new AlertDialog.Builder(
										RGCallingActivity.this);
								builder.setTitle(android.R.string.dialog_alert_title);
								builder.setMessage(R.string.network_error);
								builder.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int which) {
												finish();
											}
										});
								builder.create().show();
							}
						});
						return;
					} catch (final RGNoTargetFoundException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// nothing to show once the call was ended meanwhile
								if (_isEnd) {
									return;
								}
								RGRingToneManager.getInstance().stop();
								RGRingToneManager.getInstance().startEndSound();

								__stopTimer();
								status.setText(getString(R.string.end));

								final RGFacebookUserValue user = RGDatastoreManager
										.getInstance().getFacebookUser(_friendFacebookId);

								final AlertDialog.Builder builder = new AlertDialog.Builder(RGCallingActivity.this);
								builder.setTitle(android.R.string.dialog_alert_title);
								final String message = getString(R.string.target_offline, user.getName());
								builder.setMessage(message);
								builder.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog,
													final int which) {
												finish();
											}
										});
								builder.create().show();
							}
						});
						return;
					}
					// The streaming server address is read here so that it can be stored in the
					// talk state together with the call id.
					final String streamingServerHost = (String) RGDatastoreManager
							.getInstance().getValue("streaming_server_host");
					final Integer streamingServerPort = (Integer) RGDatastoreManager
							.getInstance().getValue("streaming_server_port");

					// This block takes the same monitor as __endTask. Either the state is recorded
					// first, and the end task later finds the call id and notifies the server, or
					// the end task ran first and this thread sends the end request itself.
					synchronized (RGCallingActivity.this) {
						if (!_isEnd) {
							RGTalkStateManager.getInstance().initState();
							RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_RINGING);
							RGTalkStateManager.getInstance().setCaller(true);
							RGTalkStateManager.getInstance().setCallId(callId);
							RGTalkStateManager.getInstance().setFriendFacebookId(
									String.valueOf(_friendFacebookId));
							RGTalkStateManager.getInstance().setMyDeviceId(deviceId);
							RGTalkStateManager.getInstance().setStreamingServerIpAddress(
									streamingServerHost);
							RGTalkStateManager.getInstance().setStreamingServerPort(
									streamingServerPort);
							return;
						}
					}
					// ended while the call was being made: it ends at the server too
					params.put("call_id", callId);
					try {
						RGHttpClient.getInstance().end(params);
					} catch (final RGHttpClientException e) {
					} catch (final RGInvalidCertificateException e) {
					}
				}
			});
			// shutdown still lets the queued task run, and the thread exits when the task
			// finishes.
			executor.shutdown();
		}
	};

	private BroadcastReceiver __incomingTcpBusyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The friend is busy. The status changes, but the screen stays open until the user
			// ends the call.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.connection_busy));
		}
	};

	private BroadcastReceiver __incomingTcpAnswerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			RGRingToneManager.getInstance().stop();
			// After the answer, the waiting tone plays until START_TALKING stops it.
			RGRingToneManager.getInstance().startWaitingSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.connecting));

			final RGUdpInOut udpInOut = RGUdpInOut.getInstance();

			// Audio starts first and then receives the shared UDP input/output, as in this order.
			RGAudioManager.getInstance().start();
			RGAudioManager.getInstance().setAudioInOut(udpInOut);
		}
	};

	private BroadcastReceiver __incomingTcpUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	};

	private BroadcastReceiver __incomingTcpFallbackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The connection fallback failed. The end tone plays and the status shows the failure.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.failed_to_connect));
		}
	};

	private BroadcastReceiver __incomingTcpEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.end));

			// The other side ended. Audio stops, but the screen stays open until the user ends the
			// call.
			RGAudioManager.getInstance().stop();
		}
	};

	private BroadcastReceiver __startTalkingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			RGRingToneManager.getInstance().stop();

			// Makes the volume keys adjust the voice-call stream during the talk.
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

			final Integer talkVolume = (Integer) RGDatastoreManager
					.getInstance().getValue("talk_volume");
			if (talkVolume != null) {
				final AudioManager audioManager = (AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
				final int maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				// The saved volume is restored only if it fits the current maximum; for example, a
				// saved 7 with a maximum of 5 is skipped.
				if (talkVolume <= maxVolume) {
					audioManager.setStreamVolume(
							AudioManager.STREAM_VOICE_CALL, talkVolume, 0);
				}
			}

			// Any earlier timer is stopped first so that two timers never write to the status at
			// the same time.
			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);

			// Show the elapsed talk time, updated every second
			_timerExecutor = Executors.newSingleThreadExecutor();
			_timerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// i counts elapsed seconds, and sec holds a final copy for the posted
					// runnable. For example, i = 75 shows "01:15".
					int i = 0;
					while (true) {
						final int sec = i;
						try {
							HANDLER.post(new Runnable() {
								@Override
								public void run() {
									final String str = String.format("%02d:%02d",
											sec / 60, sec % 60);
									status.setText(str);
								}
							});
							i++;

							TimeUnit.SECONDS.sleep(1);

							// The ring tone is stopped again on every tick.
							RGRingToneManager.getInstance().stop();
						} catch (final InterruptedException e) {
							break;
						}
					}
				}
			});
		}
	};

	private BroadcastReceiver __sameGlobalIp = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A "same global IP" report is handled like a network error: the end tone plays, audio
			// stops and a dialog opens whose OK button finishes the activity.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.network_error));

			RGAudioManager.getInstance().stop();

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					RGCallingActivity.this);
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

	private BroadcastReceiver __networkError = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The end tone plays, audio stops and a dialog opens. Its OK button finishes the
			// activity, and onDestroy then runs __endTask.
			RGRingToneManager.getInstance().stop();
			RGRingToneManager.getInstance().startEndSound();

			__stopTimer();

			final TextView status = (TextView) findViewById(R.id.rg_calling_title);
			status.setText(getString(R.string.network_error));

			RGAudioManager.getInstance().stop();

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					RGCallingActivity.this);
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
