/*
 * Singleton client for the server API, with no state between calls. Each named method is a
 * one-line wrapper that passes its method name to __post. __post packs the params map with
 * msgpack, posts it to the API URL joined with the method name, and decodes the answer as UTF-8
 * text. __request does the transport for both those posts and plain GETs of bytes. It turns SSL
 * peer and handshake failures into RGInvalidCertificateException, and other I/O errors and non-200
 * statuses into RGHttpClientException. RGHttpClientUtil.init must have run first, or the URL
 * starts with "null" and the request fails.
 */
package com.melvodor.reengo.network.api.http;

import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.messagepack.RGMessagePackUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * サーバーAPIを呼び出すクラス。<br />
 * Each method posts its params map, packed with RGMessagePackUtil, to the API URL followed by the
 * method name, and returns the JSON text of the answer.
 */
public class RGHttpClient {
	private static final RGHttpClient _instance = new RGHttpClient();

	private RGHttpClient() {
	}

	public static RGHttpClient getInstance() {
		return _instance;
	}

	public String register(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("register", params);
	}

	public String registerC2DM(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("registerC2DM", params);
	}

	public String friends(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("friends", params);
	}

	public String connect(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("connect", params);
	}

	public String call(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("call", params);
	}

	public String answer(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("answer", params);
	}

	public String end(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("end", params);
	}

	public String busy(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("busy", params);
	}

	public String update(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("update", params);
	}

	public String fallback(Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		return __post("fallback", params);
	}

	/**
	 * GETs any URL, such as a profile picture, and returns its bytes.
	 */
	public byte[] getByteArray(String url) throws RGHttpClientException {
		try {
			// A null body makes __request send a GET. Any certificate failure is folded into
			// RGHttpClientException, so callers of this method see one checked exception.
			return __request(url, null);
		} catch (RGInvalidCertificateException e) {
			throw new RGHttpClientException(e);
		}
	}

	private String __post(String method, Map<Object, Object> params) throws RGHttpClientException, RGInvalidCertificateException {
		try {
			byte[] body = RGMessagePackUtil.getInstance().pack(params);
			// The method name is appended with no separator, so the configured URL must end with
			// the path separator. For example, a base URL ending in "/api/" and method "call" give
			// ".../api/call".
			return new String(__request(RGHttpClientUtil.getInstance().getApiUrl() + method, body), "UTF-8");
		} catch (IOException e) {
			throw new RGHttpClientException(e);
		}
	}

	/**
	 * A null body makes a GET, any other a POST. Answers other than 200 throw.
	 */
	private byte[] __request(String url, byte[] body) throws RGHttpClientException, RGInvalidCertificateException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Without a body no method is set, and HttpURLConnection then sends its default, GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				// doOutput must be set before getOutputStream, or the connection refuses to open a
				// request body.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-msgpack");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Only 200 counts as success. For example, a 500 answer throws with the message "HTTP
			// 500", and its body is never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RGHttpClientException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int size;
			// Copies the whole answer in chunks of up to 4096 bytes until read returns -1 at the
			// end of the stream.
			while ((size = in.read(buf)) != -1) {
				result.write(buf, 0, size);
			}
			in.close();
			return result.toByteArray();
		} catch (SSLPeerUnverifiedException e) {
			throw new RGInvalidCertificateException(e);
		} catch (SSLHandshakeException e) {
			throw new RGInvalidCertificateException(e);
		} catch (IOException e) {
			throw new RGHttpClientException(e);
		} finally {
			// Runs on every path, including throws, so no connection is left open after a call.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
