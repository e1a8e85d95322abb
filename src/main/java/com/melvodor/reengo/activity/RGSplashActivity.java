/*
 * Shows the splash layout for about one second, then picks the next screen from a background
 * thread by broadcasting. When a login is stored it sends the call-host action plus a
 * background-service start; otherwise it sends the login action.
 */
package com.melvodor.reengo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * スプラッシュ用の画面クラスです. 画像表示後、ログインとホーム画面のどちらかへ遷移します.
 */
public class RGSplashActivity extends RGAbstructActivity {
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rg_splash);

		__waitNextActivity();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.melvodor.reengo.activity.RGAbstructActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Silences any tone the ring-tone manager is still playing whenever the splash comes to
		// the front.
		RGRingToneManager.getInstance().stop();
	}

	/**
	 * 次のActivityへの遷移待機を行います.
	 */
	private void __waitNextActivity() {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						// An interrupted wait is ignored, and the login check runs anyway.
						TimeUnit.SECONDS.sleep(1);
					} catch (final InterruptedException e) {
					}

					if (__isLogined()) {
						sendBroadcast(new Intent(
								"com.melvodor.reengo.intent.action.TO_CALL_HOST_ACTIVITY"));
						sendBroadcast(new Intent(
								"com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY"));
					} else {
						sendBroadcast(new Intent(
								"com.melvodor.reengo.intent.action.TO_LOGIN_ACTIVITY"));
					}
				} finally {
					// The executor is shut down from inside its own task, so the one-off thread
					// ends once run returns.
					if (executor != null) {
						executor.shutdown();
						executor.shutdownNow();
					}
				}
			}
		});
	}

	/**
	 * ログイン済みかを返します. アクセストークン、デバイスID、Facebookユーザーが揃っている場合にログイン済みとみなします.
	 * 
	 * @return ログイン済みであればtrue, そうでなければfalse
	 */
	private boolean __isLogined() {
		// Starts true and is cleared by the first missing piece, checked in order: access token,
		// then device id, then a non-empty stored user list. For example, a token and a device id
		// with no stored users still give false.
		boolean result = true;

		final String accessToken = (String) RGDatastoreManager.getInstance()
				.getValue("access_token");
		if (accessToken == null) {
			result = false;
		} else {
			// The stored token is handed to RGFacebook before the remaining checks, so it is set
			// even when the result ends up false.
			RGFacebook.getInstance().setAccessToken(accessToken);

			final byte[] deviceId = (byte[]) RGDatastoreManager.getInstance()
					.getValue("device_id");
			if (deviceId == null) {
				result = false;
			} else {
				final List<RGFacebookUserValue> users = RGDatastoreManager
						.getInstance().getFacebookUsers(true);
				if (users.isEmpty()) {
					result = false;
				}
			}
		}
		return result;
	}
}
