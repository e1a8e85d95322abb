/*
 * Refreshes friend data in the background each time the service starts. First it pulls the friend
 * list from Facebook into the datastore. Then it posts those friends' ids to the server's friends
 * call and stores the returned ids tagged REENGO_USER. It runs on a new single-thread executor
 * behind the same four guards as the keep-alive service: connected network, access token, device
 * id and a non-empty friend list. Whichever way the task ends, the finally block shuts the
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
import com.melvodor.reengo.exception.RGFacebookException;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGJson2Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class RGUpdateFriendDataService  extends Service {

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

					// Facebook and JSON failures are swallowed here, so the server step below
					// still runs with whatever friend list the datastore already holds.
					try {
						String friendsInfo = RGFacebook.getInstance().getFriendsInfo();
						List<RGFacebookUserValue> facebookUsers = RGJson2Value.getInstance().toFacebookUser(friendsInfo);
						// The fresh list goes in before the step below reads the users back, so
						// the ids sent reflect this refresh when it succeeds.
						RGDatastoreManager.getInstance().setFacebookUsers(facebookUsers, false);
					} catch (RGFacebookException e) {
						// ignore
					} catch (JSONException e) {
						// ignore
					}

					try {
						// The stored Long is unboxed here and later sent to the server as its
						// decimal string.
						long facebookUId = (Long) RGDatastoreManager.getInstance().getValue("facebook_user_id");
						List<RGFacebookUserValue> facebookUserList = RGDatastoreManager.getInstance().getFacebookUsers(false);
						List<String> facebookUserStrings = new ArrayList<String>();
						// Each uid becomes its decimal string, so uid 12345 is sent as "12345" and
						// facebook_ids is a list of strings.
						for (RGFacebookUserValue writer : facebookUserList) {
							facebookUserStrings.add(String.valueOf(writer.getUid()));
						}
						
						Map<Object, Object> params = new HashMap<Object, Object>();
						params.put("device_id", deviceId);
						params.put("fb_user_id", String.valueOf(facebookUId));
						params.put("facebook_ids", facebookUserStrings);
						// Server, certificate and parse failures in this step are also ignored,
						// and setUserMetaInfo is then never reached, so the stored meta info stays
						// unchanged.
						String friendsString = RGHttpClient.getInstance().friends(params);
						List<Long> friends = RGJson2Value.getInstance().toReengoUsers(friendsString);
						RGDatastoreManager.getInstance().setUserMetaInfo(friends, "REENGO_USER");
					} catch (RGHttpClientException e) {
						// ignore
					} catch (RGInvalidCertificateException e) {
						// ignore
					} catch (JSONException e) {
						// ignore
					}
				} finally {
					if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
						executor.shutdown();
						executor.shutdownNow();
					}
					stopSelf();
				}
			}
		});
		// Not restarted after the process is killed, so the next refresh needs an explicit start.
		return START_NOT_STICKY;
	}

}
