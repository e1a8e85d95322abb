/*
 * Test helper that acts as a second phone. post sends API calls over HTTP in the same msgpack form
 * the app uses. connect opens the signalling socket, registers the device, and starts a daemon
 * thread that queues every incoming message. next takes messages from that queue by command name
 * and throws away the others. field reads a string value from a message's map argument. connect
 * must come before next, and close ends the socket and with it the reader thread.
 */
package com.melvodor.reengo;

import com.melvodor.reengo.messagepack.RGMessagePackUtil;
import com.melvodor.reengo.network.api.http.RGHttpClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * Plays another phone against the server replacement, as a second device would: its API calls
 * and its signalling socket.
 */
public final class RGPhone {
	public final String facebookId;
	public final byte[] deviceId;
	/**
	 * Filled by the reader thread and drained by next. The blocking queue makes that handoff
	 * across threads safe.
	 */
	private final BlockingQueue<List<Value>> _messages = new LinkedBlockingQueue<List<Value>>();
	private Socket _socket;

	public RGPhone(long facebookId, byte[] deviceId) {
		this.facebookId = String.valueOf(facebookId);
		this.deviceId = deviceId;
	}

	/** Posts one API method with fb_user_id and device_id and the given pairs; returns the JSON. */
	public String post(String method, Object... keyValues) throws Exception {
		// fb_user_id and device_id go in first, so a later pair with the same key overrides them.
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("fb_user_id", facebookId);
		params.put("device_id", deviceId);
		// keyValues alternates key and value. For example, ("status", 0, "call_id", "c1") adds two
		// entries, and an odd count throws at the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(RGHttpClientUtil.getInstance().getApiUrl() + method).openConnection();
		// Setting doOutput and writing a body makes HttpURLConnection send a POST; no Content-Type
		// header is sent.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(RGMessagePackUtil.getInstance().pack(params));
		out.close();
		// getInputStream throws for an error status, so a failed answer fails the calling test.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		in.close();
		return body.toString("UTF-8");
	}

	/** Opens the signalling socket and registers the device on it. */
	public RGPhone connect() throws Exception {
		_socket = new Socket("127.0.0.1", RGTestSupport.SIGNALLING_PORT);
		MessagePacker packer = MessagePack.newDefaultPacker(_socket.getOutputStream());
		// The register message is a two-element array: the command string, then the raw device id
		// as a binary value.
		packer.packArrayHeader(2).packString("register").packBinaryHeader(deviceId.length).writePayload(deviceId);
		packer.flush();
		final MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(_socket.getInputStream());
		// Reads until the stream ends or the socket closes. Each message must be an array, since
		// asArrayValue throws otherwise, and any exception ends the thread quietly.
		Thread reader = new Thread(() -> {
			try {
				while (unpacker.hasNext()) {
					_messages.add(unpacker.unpackValue().asArrayValue().list());
				}
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon thread, so a socket left open does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Waits for the server's "ok" to the register, so the socket is registered before connect
		// returns.
		next("ok");
		return this;
	}

	/** The next message with this command, skipping others; fails after ten seconds. */
	public List<Value> next(String command) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Polls in 100 ms steps so the ten-second deadline is checked. Messages with other
			// commands are thrown away for good, so a later next can never see them.
			List<Value> message = _messages.poll(100, TimeUnit.MILLISECONDS);
			if (message != null && message.get(0).asStringValue().asString().equals(command)) {
				return message;
			}
		}
		throw new AssertionError("no " + command);
	}

	/** A string field of a message's map argument. */
	public static String field(List<Value> message, String key) {
		for (Map.Entry<Value, Value> e : message.get(1).asMapValue().map().entrySet()) {
			if (e.getKey().asStringValue().asString().equals(key)) {
				// asRawValue accepts both string and binary values and returns either as a string.
				// A missing key falls through to null.
				return e.getValue().asRawValue().asString();
			}
		}
		return null;
	}

	public void close() throws Exception {
		if (_socket != null) {
			_socket.close();
		}
	}
}
