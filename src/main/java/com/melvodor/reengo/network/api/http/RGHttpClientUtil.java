/*
 * Singleton that holds the API base URL read from resources. init needs a Context and must run
 * before getApiUrl returns anything but null. RGHttpClient and the test RGPhone both build request
 * URLs by appending a method name to this URL.
 */
package com.melvodor.reengo.network.api.http;

import android.content.Context;

import com.melvodor.reengo.R;

/**
 * Holds the API URL setting (R.string.api_url) that RGHttpClient posts to.
 */
public class RGHttpClientUtil {
	private static final RGHttpClientUtil _instance = new RGHttpClientUtil();

	private String _apiUrl;

	private RGHttpClientUtil() {
	}

	public static RGHttpClientUtil getInstance() {
		return _instance;
	}

	public void init(Context context) {
		_apiUrl = context.getString(R.string.api_url);
	}

	public String getApiUrl() {
		return _apiUrl;
	}
}
