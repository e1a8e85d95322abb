/*
 * Each start sends one keep-alive over the app's socket, on a new single-thread executor so the
 * work stays off the main thread. The task passes four guards: a connected active network, a
 * stored access token, a stored device id and a non-empty friend list. It returns early at the
 * first guard that fails and sends nothing. Whether or not it sends, the finally block shuts the
 * executor and stops the service.
 */
package com.melvodor.reengo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.network.api.socket.RGSocketClient;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RGSendKeepAliveService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// 接続状態ぽい時にデータを送る。
					ConnectivityManager connectiveityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connectiveityManager.getActiveNetworkInfo();
					// Any state other than CONNECTED fails this check, including a network that is
					// still connecting, and the send is skipped.
					if ((info == null) || (info.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)) {
						return;
					}
					
					// accessTokenがある時だけ送る
					String facebookAccessToken = (String) RGDatastoreManager.getInstance().getValue("access_token");
					if (facebookAccessToken == null) {
						return;
					}

					// deviceIdがある時だけ送る
					byte[] deviceId = (byte[]) RGDatastoreManager.getInstance().getValue("device_id");
					if (deviceId == null) {
						return;
					}
					
					// sns friendsがある時だけ送る
					List<RGFacebookUserValue> facebookUser = RGDatastoreManager.getInstance().getFacebookUsers(true);
					if (facebookUser.isEmpty()) {
						return;
					}
					
					RGSocketClient.getInstance().sendKeepAlive();
				} finally {
					// Runs on every exit path, including the early returns above.
					if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
						executor.shutdown();
						executor.shutdownNow();
					}
					stopSelf();
				}
			}
		});
		// Not sticky: if the process is killed, the system does not restart the service, and the
		// next keep-alive waits for another explicit start.
		return START_NOT_STICKY;
	}
}
