/*
 * Working replacement of the app's server, which can't be had: the HTTP API that RGHttpClient
 * posts msgpack maps to (answers are JSON as RGJson2Value reads them) and the signalling socket
 * that RGSocketClient speaks msgpack arrays on. It keeps users, devices, sockets and calls in
 * memory and relays between the devices; it listens on 127.0.0.1 only. Google's C2DM push is not
 * rebuilt, so a call reaches only a device whose socket is connected.
 *
 * Alone: mvn -B compile exec:java [-Dexec.args="httpPort signallingPort oldestVersion"]
 */
package reengoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * Serves two paths that share three concurrent maps: devices keyed by the text of their id bytes,
 * each user's devices, and open calls. The acceptor thread hands every accepted socket to the
 * executor, whose __serve binds the socket to a device on "register" and unbinds it when the
 * socket closes. Each POST body is read as a msgpack map and handed to __dispatch, which needs
 * fb_user_id and device_id; every method except "register" also needs a device registered over
 * HTTP under that same user id, and call-specific methods need a call that lists the sender as
 * caller or target. A call goes to the first of the target user's devices that has a socket, and
 * later messages on it are relayed to the other side as msgpack arrays [command, argument],
 * written while holding the socket's lock. A failed write drops that socket, and a non-POST
 * request or an unknown method gets an empty 404.
 */
public class RGServer {

	/** One phone of a user: its id, and its signalling socket while connected. */
	private static class Device {
		final byte[] id;
		String facebookId;
		String c2dmId;
		volatile Socket socket;
		volatile int keepAlives;

		Device(byte[] id) {
			this.id = id;
		}
	}

	private static class Call {
		final String id;
		final Device caller;
		final Device target;

		Call(String id, Device caller, Device target) {
			this.id = id;
			this.caller = caller;
			this.target = target;
		}

		Device other(Device sender) {
			return sender == caller ? target : caller;
		}
	}

	private final HttpServer _http;
	private final ServerSocket _signalling;
	private final String _oldestVersion;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final Thread _acceptor = new Thread(this::__accept, "reengo-signalling");
	private final Map<String, Device> _devices = new ConcurrentHashMap<String, Device>();
	private final Map<String, Set<Device>> _userDevices = new ConcurrentHashMap<String, Set<Device>>();
	private final Map<String, Call> _calls = new ConcurrentHashMap<String, Call>();
	private final AtomicLong _callSequence = new AtomicLong();

	/**
	 * Starts both listeners; devices whose droidver is lower than oldestVersion are told to update.
	 */
	public static RGServer start(int httpPort, int signallingPort, String oldestVersion) throws IOException {
		return new RGServer(httpPort, signallingPort, oldestVersion);
	}

	public static void main(String[] args) throws IOException {
		RGServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
				args.length > 1 ? Integer.parseInt(args[1]) : 18081, args.length > 2 ? args[2] : "0.0.0");
		System.out.println("reengo server on 127.0.0.1: API " + server._http.getAddress().getPort()
				+ ", signalling " + server._signalling.getLocalPort());
	}

	private RGServer(int httpPort, int signallingPort, String oldestVersion) throws IOException {
		_oldestVersion = oldestVersion;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		_signalling = new ServerSocket(signallingPort, 50, loopback);
		_http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		_http.createContext("/", this::__handle);
		_http.setExecutor(_executor);
		_http.start();
		_acceptor.start();
	}

	public void stop() {
		_http.stop(0);
		try {
			_signalling.close();
		} catch (IOException e) {
			// nop
		}
		for (Device device : _devices.values()) {
			__close(device);
		}
		_executor.shutdownNow();
		try {
			_acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** How many keep-alives the device has sent on its sockets. */
	public int keepAlives(byte[] deviceId) {
		Device device = _devices.get(__key(deviceId));
		return device == null ? 0 : device.keepAlives;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// HTTP API
	// ///////////////////////////////////////////////////////////////////////////

	private void __handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestURI().getPath().substring(1);
		String json = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, Value> params = new HashMap<String, Value>();
			MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(exchange.getRequestBody());
			for (Map.Entry<Value, Value> e : unpacker.unpackValue().asMapValue().map().entrySet()) {
				params.put(e.getKey().asRawValue().asString(), e.getValue());
			}
			String remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
			json = __dispatch(method, params, remoteIp);
		}
		byte[] body = json == null ? new byte[0] : json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String __dispatch(String method, Map<String, Value> params, String remoteIp) throws IOException {
		String facebookId = __string(params, "fb_user_id");
		byte[] deviceId = __bytes(params, "device_id");
		if (facebookId == null || deviceId == null) {
			return __error("invalid params");
		}
		if (method.equals("register")) {
			Device device = _devices.computeIfAbsent(__key(deviceId), k -> new Device(deviceId));
			device.facebookId = facebookId;
			if (__string(params, "c2dm_reg_id") != null) {
				device.c2dmId = __string(params, "c2dm_reg_id");
			}
			_userDevices.computeIfAbsent(facebookId, k -> ConcurrentHashMap.newKeySet()).add(device);
			return __result("\"ok\"");
		}
		Device device = _devices.get(__key(deviceId));
		if (device == null || !facebookId.equals(device.facebookId)) {
			return __error("unknown device");
		}
		if (method.equals("registerC2DM")) {
			device.c2dmId = __string(params, "c2dm_reg_id");
			return __result("\"ok\"");
		}
		if (method.equals("friends")) {
			List<String> users = new ArrayList<String>();
			Value ids = params.get("facebook_ids");
			for (Value id : ids == null ? new ArrayList<Value>() : ids.asArrayValue().list()) {
				String uid = id.asRawValue().asString();
				if (_userDevices.containsKey(uid) && uid.matches("[0-9]+")) {
					users.add(uid);
				}
			}
			return __result("[" + String.join(",", users) + "]");
		}
		if (method.equals("connect")) {
			String result = __result(__quote("127.0.0.1:" + _signalling.getLocalPort()));
			String version = __string(params, "droidver");
			if (version == null || __compareVersion(version, _oldestVersion) < 0) {
				result = result.substring(0, result.length() - 1) + ",\"update_required\":1}";
			}
			return result;
		}
		if (method.equals("call")) {
			String targetFacebookId = __string(params, "target_fb_id");
			Set<Device> targets = targetFacebookId == null ? null : _userDevices.get(targetFacebookId);
			for (Device target : targets == null ? Set.<Device>of() : targets) {
				if (target.socket != null) {
					Call call = new Call("call" + _callSequence.incrementAndGet(), device, target);
					_calls.put(call.id, call);
					__send(target, "calling", __map("caller_fb_id", facebookId, "call_id", call.id, "target_device_id", device.id));
					return __result(__quote(call.id));
				}
			}
			return __error("no target found");
		}
		Call call = _calls.get(String.valueOf(__string(params, "call_id")));
		if (call == null || (call.caller != device && call.target != device)) {
			return __error("unknown call");
		}
		if (method.equals("answer")) {
			__send(call.caller, "answer", __map("call_id", call.id, "target_device_id", device.id, "address", remoteIp));
			__send(call.caller, "me", __address(call.caller));
			__send(call.target, "me", __address(call.target));
		} else if (method.equals("update")) {
			__send(call.other(device), "update", __map("call_id", call.id, "target_device_id", device.id, "address", __string(params, "address")));
		} else if (method.equals("fallback")) {
			Value status = params.get("status");
			boolean ok = status != null && (status.isBooleanValue() ? status.asBooleanValue().getBoolean() : status.isIntegerValue() && status.asIntegerValue().toLong() != 0);
			__send(call.other(device), "fallback", __map("call_id", call.id, "target_device_id", device.id, "status", ok));
		} else if (method.equals("end")) {
			_calls.remove(call.id);
			__send(call.other(device), "end", __map("call_id", call.id, "target_device_id", device.id));
		} else if (method.equals("busy")) {
			_calls.remove(call.id);
			__send(call.caller, "busy", __map("call_id", call.id));
		} else {
			return null;
		}
		return __result("\"ok\"");
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Signalling socket
	// ///////////////////////////////////////////////////////////////////////////

	private void __accept() {
		try {
			while (true) {
				Socket socket = _signalling.accept();
				socket.setTcpNoDelay(true);
				_executor.execute(() -> __serve(socket));
			}
		} catch (IOException e) {
			// closed
		}
	}

	/**
	 * ["register", deviceId] binds the socket to the device and is answered ["ok"];
	 * ["keepalive", ""] is accepted.
	 */
	private void __serve(Socket socket) {
		Device device = null;
		try {
			MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(socket.getInputStream());
			while (unpacker.hasNext()) {
				List<Value> message = unpacker.unpackValue().asArrayValue().list();
				String command = message.get(0).asRawValue().asString();
				if (command.equals("register")) {
					byte[] deviceId = message.get(1).asRawValue().asByteArray();
					device = _devices.computeIfAbsent(__key(deviceId), k -> new Device(deviceId));
					if (device.socket != null && device.socket != socket) {
						device.socket.close();
					}
					device.socket = socket;
					__send(device, "ok", null);
				} else if (command.equals("keepalive") && device != null) {
					device.keepAlives++;
				}
			}
		} catch (Exception e) {
			// the device went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nop
			}
			if (device != null && device.socket == socket) {
				device.socket = null;
			}
		}
	}

	private void __send(Device device, String command, Object argument) throws IOException {
		Socket socket = device.socket;
		if (socket == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessagePacker packer = MessagePack.newDefaultPacker(out);
		packer.packArrayHeader(argument == null ? 1 : 2);
		packer.packString(command);
		if (argument != null) {
			__pack(packer, argument);
		}
		packer.close();
		synchronized (socket) {
			try {
				socket.getOutputStream().write(out.toByteArray());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				__close(device);
			}
		}
	}

	private void __pack(MessagePacker packer, Object value) throws IOException {
		if (value instanceof String) {
			packer.packString((String) value);
		} else if (value instanceof byte[]) {
			packer.packBinaryHeader(((byte[]) value).length);
			packer.writePayload((byte[]) value);
		} else if (value instanceof Boolean) {
			packer.packBoolean((Boolean) value);
		} else if (value == null) {
			packer.packNil();
		} else {
			Map<?, ?> map = (Map<?, ?>) value;
			packer.packMapHeader(map.size());
			for (Map.Entry<?, ?> e : map.entrySet()) {
				packer.packString((String) e.getKey());
				__pack(packer, e.getValue());
			}
		}
	}

	private void __close(Device device) {
		Socket socket = device.socket;
		device.socket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nop
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Helpers
	// ///////////////////////////////////////////////////////////////////////////

	/** The device's socket address as the server sees it, "ip:port". */
	private static String __address(Device device) {
		Socket socket = device.socket;
		return socket == null ? "" : socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	private static Map<String, Object> __map(Object... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static String __string(Map<String, Value> params, String key) {
		Value value = params.get(key);
		return value == null || !value.isRawValue() ? null : value.asRawValue().asString();
	}

	private static byte[] __bytes(Map<String, Value> params, String key) {
		Value value = params.get(key);
		return value == null || !value.isRawValue() ? null : value.asRawValue().asByteArray();
	}

	private static String __key(byte[] deviceId) {
		return Arrays.toString(deviceId);
	}

	private static int __compareVersion(String version, String other) {
		String[] a = version.split("\\.");
		String[] b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static String __result(String json) {
		return "{\"result\":" + json + "}";
	}

	private static String __error(String message) {
		return "{\"error\":" + __quote(message) + "}";
	}

	private static String __quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
