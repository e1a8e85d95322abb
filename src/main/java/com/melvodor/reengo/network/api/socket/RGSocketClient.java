/*
 * Keeps one long-lived TCP connection to a streaming server and turns the MessagePack messages it
 * receives into app broadcasts. connect() first calls close() to cancel any running worker, then
 * submits the client task to a single-thread executor. The task gets host and port from a one-day
 * datastore cache or from an HTTP lookup, connects, and queues a register message. It then
 * alternates between reading incoming data and writing one queued message. Outgoing messages from
 * sendKeepAlive and __sendDeviceId all pass through the shared write queue that the worker drains.
 * If the connection fails for any reason other than cancellation, the task broadcasts a request to
 * start the background service, passing whether a call is in progress.
 */
package com.melvodor.reengo.network.api.socket;

import android.content.Context;
import android.content.Intent;

import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.exception.RGNotExistDeviceIdException;
import com.melvodor.reengo.exception.RGNotExistFacebookIdException;
import com.melvodor.reengo.exception.RGSocketClientException;
import com.melvodor.reengo.exception.RGUpdataRequiredException;
import com.melvodor.reengo.messagepack.RGMessagePackUtil;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.value.RGJson2Value;
import com.melvodor.reengo.value.RGServerInfoValue;
import com.melvodor.reengo.version.RGVersion;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.msgpack.Unpacker;

/**
 * Eager singleton; init must supply a Context before connect, because the worker and every
 * broadcast use _context.
 */
public class RGSocketClient {
	// バッファサイズ
	private static final int BUFFER_SIZE = 1024;
	// instance
	private static RGSocketClient _instance = new RGSocketClient();
	// context
	private Context _context;
	// fixed thread pool
	private final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);
	// task queue
	private Queue<Future<Void>> _taskQueue = new LinkedBlockingQueue<Future<Void>>();
	// write data queue
	private Queue<byte[]> _writeDataQueue = new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Worker body that runs on the single executor thread; it ends only by an exception, and the
	 * one-thread pool means a new worker cannot start until the previous run has returned.
	 */
	private Runnable __clientTask = new Runnable() {
		@Override
		public void run() {
			Socket socket = null;

			try {
				while (true) {
					// wait until the task is queued
					if (_taskQueue.peek() == null) {
						// connect adds the future only after submit returns, so the task may start
						// before its own future is in the queue; it polls every 100 ms until the
						// future appears.
						TimeUnit.MILLISECONDS.sleep(100);
						continue;
					}
					RGServerInfoValue serverInfoValue = null;
					try {
						// Every failure to get server info becomes an RGSocketClientException, so
						// it reaches the restart broadcast below; in the update-required case the
						// app is told first.
						serverInfoValue = __getServerInfoValue();
					} catch (RGNotExistFacebookIdException e) {
						throw new RGSocketClientException(e);
					} catch (RGNotExistDeviceIdException e) {
						throw new RGSocketClientException(e);
					} catch (RGUpdataRequiredException e) {
						_context.sendBroadcast(new Intent("com.melvodor.reengo.intent.action.UPDATE_REQUIRED"));
						throw new RGSocketClientException(e);
					}
					try {
						socket = new Socket();
						socket.setTcpNoDelay(true);
						socket.connect(new InetSocketAddress(serverInfoValue.getHost(), serverInfoValue.getPort()));
						DataInputStream socketInputStream = new DataInputStream(socket.getInputStream());
						DataOutputStream socketOutputStream = new DataOutputStream(socket.getOutputStream());

						// 書き込み用データをキューをクリア
						if (_writeDataQueue != null) {
							// Drops messages left over from an earlier connection, so register is
							// the first message written on this one.
							_writeDataQueue.clear();
						}

						// デバイスIDの送信
						__sendDeviceId();
						
						// keeps a message that one read cut short until the next read
						Unpacker unpacker = new Unpacker();
						byte[] buf = new byte[BUFFER_SIZE];
						while (true) {
							// Checking available() keeps the loop from blocking in read, so queued
							// writes still go out; reads have no timeout.
							if (socketInputStream.available() != 0) {
								// input data
								int size = socketInputStream.read(buf);
								if (size > 0) {
									ByteArrayInputStream readBuf = new ByteArrayInputStream(buf, 0, size);
									// Copies only the bytes actually read; a 300-byte read yields
									// a 300-element array, so leftover bytes at the end of buf are
									// never dispatched.
									byte[] data = new byte[size];
									readBuf.read(data, 0, size);
									// dispach
									__dispachMessage(unpacker, data);
									readBuf.close();
								} else if (size == -1) {
									// End of stream counts as a connection failure and leads to
									// the restart broadcast.
									throw new RGSocketClientException();
								}
							} else {
								// send data
								byte[] data = _writeDataQueue.poll();
								if (data != null) {
									socketOutputStream.write(data);
								}
								// The sleep is where cancel(true) from close surfaces as an
								// InterruptedException, which ends the task without a restart
								// request.
								TimeUnit.MILLISECONDS.sleep(100);
							}
						}
					} catch (IOException e) {
						throw new RGSocketClientException(e);
					}
				}
			} catch (RGSocketClientException e) {
				// A wrapped InterruptedException means cancellation, so no restart is requested;
				// any other cause asks for the background service, and extra_start_calling carries
				// whether a call is ongoing.
				if (!((e.getCause() != null) && (e.getCause() instanceof InterruptedException))) {
					Intent intent = new Intent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY");
					boolean reengguing = RGTalkStateManager.getInstance().isReengging();
					intent.putExtra("extra_start_calling", reengguing);
					_context.sendBroadcast(intent);
				}
			} catch (InterruptedException e) {
				// cancelled by close() or connect(): no restart
			} catch (Exception e) {
				// Unexpected runtime errors, for example from a malformed message in dispatch,
				// also lead to the restart request.
				Intent intent = new Intent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY");
				boolean reengguing = RGTalkStateManager.getInstance().isReengging();
				intent.putExtra("extra_start_calling", reengguing);
				_context.sendBroadcast(intent);
			} finally {
				// The socket is closed on every exit path, including cancellation.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						// nop
					}
				}
			}
		}
	};

	private RGSocketClient() {
	}

	public static RGSocketClient getInstance() {
		return _instance;
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// context
	//
	// ///////////////////////////////////////////////////////////////////////////
	public void init(Context context) {
		_context = context;
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Public method
	//
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * 接続のクローズ。
	 */
	public synchronized void close() {
		// Drains each queued future and cancels it with interruption, then waits in 10 ms steps
		// until the future reports done.
		while (true) {
			Future<Void> future = _taskQueue.poll();
			if (future == null) {
				break;
			}
			future.cancel(true);
			while (true) {
				if (future.isDone()) {
					break;
				}
				try {
					TimeUnit.MILLISECONDS.sleep(10);
				} catch (InterruptedException e) {
					// nop
				}
			}
		}
		// 後処理
		if (_writeDataQueue != null) {
			// Clears pending writes so they are not sent later; the worker also clears the queue
			// after it connects.
			_writeDataQueue.clear();
		}
	}

	/**
	 * 接続を開始。 <br />
	 * <color="red">※readに対してはタイムアウトの設定を行っていない。必要があれば追加すること</color>
	 */
	public synchronized void connect() {
		// connect and close are both synchronized, so the cancel and the new submit happen as one
		// step, and the queue holds at most one future afterwards.
		close();
		// submit(Runnable) returns Future<?>; the cast to Future<Void> fits because the runnable
		// produces no result.
		Future<Void> f = (Future<Void>) EXECUTOR.submit(__clientTask);
		_taskQueue.add(f);
	}
	
	/**
	 * Queues the message ["keepalive", ""]; the worker writes it on its next idle tick, and it is
	 * also queued after each ok from the server.
	 */
	public void sendKeepAlive() {
		List<Object> sendData = new ArrayList<Object>();
		sendData.add("keepalive");
		sendData.add("");
		byte[] sendByte = null;
		try {
			sendByte = RGMessagePackUtil.getInstance().pack(sendData);
		} catch (IOException e) {
			// nop
		}
		_writeDataQueue.add(sendByte);
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Private method
	//
	// ///////////////////////////////////////////////////////////////////////////
	private RGServerInfoValue __getServerInfoValue() throws RGNotExistFacebookIdException,
			RGNotExistDeviceIdException, RGUpdataRequiredException, RGSocketClientException {
		
		// The cache lives in the datastore; a missing host, port or expiration, or an expiration
		// at or before now, forces an HTTP lookup.
		RGServerInfoValue value = null;
		Long expirationDate = (Long) RGDatastoreManager
				.getInstance().getValue("streaming_server_expiration_date");
		String host = (String) RGDatastoreManager.getInstance().getValue("streaming_server_host");
		Integer port = (Integer) RGDatastoreManager.getInstance().getValue(
				"streaming_server_port");
				
		if ((host == null) || (port == null) || (expirationDate == null) ||
				System.currentTimeMillis() >= expirationDate) {
		
			try {
				// Serverに問い合わせてStreamingServerの情報をもらう
				Map<Object, Object> param = new HashMap<Object, Object>();

				Long facebookId = (Long) RGDatastoreManager.getInstance().getValue(
						"facebook_user_id");
				// A missing Facebook ID or device ID is thrown unwrapped, so the caller can map
				// each one separately.
				if (facebookId == null) {
					throw new RGNotExistFacebookIdException();
				}
				byte[] deviceId = (byte[]) RGDatastoreManager.getInstance().getValue(
						"device_id");
				if (deviceId == null) {
					throw new RGNotExistDeviceIdException();
				}
				String droidver = RGVersion.getInstance().getVersionName();
				param.put("fb_user_id", String.valueOf(facebookId));
				param.put("device_id", deviceId);
				param.put("droidver", droidver);

				String res = RGHttpClient.getInstance().connect(param);
				// When the response says an update is needed, the current version name is stored
				// under update_required and nothing is cached.
				boolean isUpdateRequired = RGJson2Value.getInstance().updateRequired(res);
				if (isUpdateRequired) {
					RGDatastoreManager.getInstance().setValue("update_required", droidver);
					throw new RGUpdataRequiredException();
				}
				value = RGJson2Value.getInstance().toStreamingServerInfo(res);
				RGDatastoreManager.getInstance().setValue("streaming_server_host",
						value.getHost());
				RGDatastoreManager.getInstance().setValue("streaming_server_port",
						value.getPort());
				// The cache lasts one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, so a lookup made
				// at time T is reused until T + 86,400,000.
				expirationDate = System.currentTimeMillis() + (1000L * 60 * 60 * 24);
				RGDatastoreManager.getInstance().setValue("streaming_server_expiration_date",
						expirationDate);
			} catch (RGHttpClientException e) {
				// HTTP, JSON, certificate and null-pointer failures are all wrapped in
				// RGSocketClientException, the type the worker reacts to.
				throw new RGSocketClientException(e);
			} catch (JSONException e) {
				throw new RGSocketClientException(e);
			} catch (NullPointerException e) {
				throw new RGSocketClientException(e);
			} catch (RGInvalidCertificateException e) {
				throw new RGSocketClientException(e);
			}
		}
		else {
			// Cache hit: the stored host and port are used without any network call.
			value = new RGServerInfoValue(host, port);
		}
		return value;
	}

	private void __sendDeviceId() throws IOException {
		byte[] deviceId = (byte[]) RGDatastoreManager.getInstance().getValue("device_id");
		List<Object> sendData = new ArrayList<Object>();
		sendData.add("register");
		sendData.add(deviceId);
		// The message is ["register", deviceId]; the device ID is read from the datastore again
		// here, not passed in.
		byte[] sendByte = RGMessagePackUtil.getInstance().pack(sendData);
		_writeDataQueue.add(sendByte);
	}

	private void __sendAppBroadcast(Intent intent) {
		// Restricts delivery to receivers inside this app's package.
		intent.setPackage(_context.getPackageName());
		_context.sendBroadcast(intent);
	}

	private void __dispachMessage(Unpacker unpacker, byte[] data) {
		// One chunk may complete several messages, or none when it ends mid-message; each message
		// is a list whose first element is the command as bytes and whose second is its argument.
		List<List<Object>> list = RGMessagePackUtil.getInstance().unpack(unpacker, data);
		for (List<Object> l : list) {
			// Commands are decoded with the platform default charset; any command that matches no
			// branch is ignored.
			String command = new String((byte[]) l.get(0));
			if (command.equals("ok")) {
				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_OK");
				__sendAppBroadcast(intent);

				// Each ok answer queues a keepalive.
				sendKeepAlive();
			} else if (command.equals("calling")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				String fromFacebookId = new String((byte[]) arg.get("caller_fb_id"));
				String callId = new String((byte[]) arg.get("call_id"));
				byte[] fromDeviceId = (byte[]) arg.get("target_device_id");

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_CALLING");
				intent.putExtra("extra_call_id", callId);
				intent.putExtra("extra_friend_facebook_id", fromFacebookId);
				intent.putExtra("extra_friend_device_id", fromDeviceId);
				__sendAppBroadcast(intent);
			} else if (command.equals("answer")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				String callId = new String((byte[]) arg.get("call_id"));
				byte[] fromDeviceId = (byte[]) arg.get("target_device_id");
				byte[] addressData = (byte[]) arg.get("address");
				String address = null;
				// Here address is optional; when it is absent, the network-info extra is set to
				// null.
				if(addressData != null){
					address = new String(addressData);
				}
				
				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_ANSWER");
				intent.putExtra("extra_call_id", callId);
				intent.putExtra("extra_friend_device_id", fromDeviceId);
				intent.putExtra("extra_friend_network_info", address);
				__sendAppBroadcast(intent);
			} else if (command.equals("me")) {
				// For me, the argument is a plain byte string rather than a map.
				String myUDPNetWorkInfo = new String((byte[]) l.get(1));

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_ME");
				intent.putExtra("extra_my_udp_network_info", myUDPNetWorkInfo);
				__sendAppBroadcast(intent);
			} else if (command.equals("update")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				String callId = new String((byte[]) arg.get("call_id"));
				byte[] fromDeviceId = (byte[]) arg.get("target_device_id");
				String address = new String((byte[]) arg.get("address"));

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_UPDATE");
				intent.putExtra("extra_call_id", callId);
				intent.putExtra("extra_friend_device_id", fromDeviceId);
				intent.putExtra("extra_friend_udp_network_info", address);
				__sendAppBroadcast(intent);
			} else if (command.equals("fallback")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				String callId = new String((byte[]) arg.get("call_id"));
				byte[] fromDeviceId = (byte[]) arg.get("target_device_id");
				Boolean status = (Boolean) arg.get("status");

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_FALLBACK");
				intent.putExtra("extra_call_id", callId);
				intent.putExtra("extra_friend_device_id", fromDeviceId);
				intent.putExtra("extra_fallback_status", status);
				__sendAppBroadcast(intent);
			} else if (command.equals("end")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				String callId = new String((byte[]) arg.get("call_id"));
				byte[] fromDeviceId = (byte[]) arg.get("target_device_id");

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_END");
				intent.putExtra("extra_call_id", callId);
				intent.putExtra("extra_friend_device_id", fromDeviceId);
				__sendAppBroadcast(intent);
			} else if (command.equals("busy")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = (Map<String, Object>) l.get(1);
				// busy carries only the call ID.
				String callId = new String((byte[]) arg.get("call_id"));

				Intent intent = new Intent("com.melvodor.reengo.intent.action.TCP_BUSY");
				intent.putExtra("extra_call_id", callId);
				__sendAppBroadcast(intent);
			}
		}
	}
}
