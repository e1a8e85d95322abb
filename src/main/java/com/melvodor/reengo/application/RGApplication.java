/*
 * Bootstraps the process-wide singletons and registers every app-wide broadcast receiver, which
 * drive login, logout, call signalling and push messaging. onCreate opens the datastore first
 * because later steps and many receivers read from it. It then registers the receivers before the
 * C2DM step, so that step's own broadcast finds a listener. Most call receivers take a raw
 * ACTION_TCP_* broadcast and check it against RGTalkStateManager (talking flag, call id, device
 * id). They then update that state and rebroadcast a matching ACTION_INCOMING_TCP_* action. Push
 * messages reach __dispatchMessage, which may fetch the streaming server through
 * __getServerInfoValue. The state they share lives in datastore keys such as "device_id",
 * "facebook_user_id", "c2dm_register_id", "is_signined" and the streaming server entries.
 */
package com.melvodor.reengo.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.apache.commons.codec.binary.Base64;
import com.melvodor.reengo.activity.RGCallHostActivity;
import com.melvodor.reengo.activity.RGCallingActivity;
import com.melvodor.reengo.activity.RGFriendDetailActivity;
import com.melvodor.reengo.activity.RGIncomingCallActivity;
import com.melvodor.reengo.activity.RGLoginActivity;
import com.melvodor.reengo.alame.RGAlameUtil;
import com.melvodor.reengo.c2dm.C2DMAPI;
import com.melvodor.reengo.datastore.RGDatastore;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGFacebookException;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.exception.RGInvalidCertificateException;
import com.melvodor.reengo.exception.RGNotExistDeviceIdException;
import com.melvodor.reengo.exception.RGNotExistFacebookIdException;
import com.melvodor.reengo.exception.RGUpdataRequiredException;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.network.api.http.RGHttpClientUtil;
import com.melvodor.reengo.network.api.socket.RGSocketClient;
import com.melvodor.reengo.network.ip.RGIpUtil;
import com.melvodor.reengo.notification.RGNotificationUtil;
import com.melvodor.reengo.service.RGCallHandlerService;
import com.melvodor.reengo.talk.RGAudioManager;
import com.melvodor.reengo.talk.RGRtmpClientInOut;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.uuid.RGUuidUtil;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGJson2Value;
import com.melvodor.reengo.value.RGServerInfoValue;
import com.melvodor.reengo.value.RGTalkStateValue;
import com.melvodor.reengo.version.RGVersion;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import junit.framework.Assert;

import org.json.JSONException;

/**
 * All receivers are registered on the Application itself and no unregisterReceiver call appears
 * here, so they stay registered for the life of the process.
 */
public class RGApplication extends Application {

	// Talk state intent action
	public static final String ACTION_START_TALKING = "com.melvodor.reengo.intent.action.START_TALKING";

	// Navigation Activity intent action 
	public static final String ACTION_TO_LOGIN_ACTIVITY = "com.melvodor.reengo.intent.action.TO_LOGIN_ACTIVITY";
	public static final String ACTION_TO_CALL_HOST_ACTIVITY = "com.melvodor.reengo.intent.action.TO_CALL_HOST_ACTIVITY";
	/**
	 * The receivers for this action and the next two copy every extra of the incoming broadcast
	 * onto the activity intent. The login and call host receivers pass none across.
	 */
	public static final String ACTION_TO_FRIEND_DETAIL_ACTIVITY = "com.melvodor.reengo.intent.action.TO_FRIEND_DETAIL_ACTIVITY";
	public static final String ACTION_TO_CALLING_ACTIVITY = "com.melvodor.reengo.intent.action.TO_CALLING_ACTIVITY";
	public static final String ACTION_TO_INCOMING_CALL_ACTIVITY = "com.melvodor.reengo.intent.action.TO_INCOMING_CALL_ACTIVITY";

	// Service intent action
	public static final String ACTION_START_BACKGROUND_SERVICE_IF_NECESSARY = "com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY";
	/**
	 * Its receiver stops the call handler service in every case except an older platform with no
	 * push id and a user who is still signed in.
	 */
	public static final String ACTION_STOP_BACKGROUND_SERVICE_IF_NECESSARY = "com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY";
	
	// Talk call intent action
	public static final String ACTION_IMCOMING_TCP_CALLING = "com.melvodor.reengo.intent.action.IMCOMING_TCP_CALLING";
	/**
	 * The ACTION_INCOMING_TCP_* actions (and this misspelled pair) are what this class
	 * rebroadcasts after it has checked and applied an ACTION_TCP_* event. Screens should react to
	 * these, not to the raw events.
	 */
	public static final String ACTION_IMCOMING_TCP_OK = "com.melvodor.reengo.intent.action.IMCOMING_TCP_OK";
	public static final String ACTION_INCOMING_TCP_ANSWER = "com.melvodor.reengo.intent.action.INCOMING_TCP_ANSWER"; 
	public static final String ACTION_INCOMING_TCP_ME = "com.melvodor.reengo.intent.action.INCOMING_TCP_ME";
	public static final String ACTION_INCOMING_TCP_UPDATE = "com.melvodor.reengo.intent.action.INCOMING_TCP_UPDATE";
	public static final String ACTION_INCOMING_TCP_FALLBACK = "com.melvodor.reengo.intent.action.INCOMING_TCP_FALLBACK";
	public static final String ACTION_INCOMING_TCP_END = "com.melvodor.reengo.intent.action.INCOMING_TCP_END";
	public static final String ACTION_INCOMING_TCP_BUSY = "com.melvodor.reengo.intent.action.INCOMING_TCP_BUSY";
	
	// Outging call intent action
	public static final String ACTION_TCP_OK = "com.melvodor.reengo.intent.action.TCP_OK";
	/**
	 * Each ACTION_TCP_* action has exactly one receiver in __initBroadcastReceiver, which checks
	 * it against the current talk state before acting.
	 */
	public static final String ACTION_TCP_ANSWER = "com.melvodor.reengo.intent.action.TCP_ANSWER";
	public static final String ACTION_TCP_CALLING = "com.melvodor.reengo.intent.action.TCP_CALLING";
	public static final String ACTION_TCP_ME = "com.melvodor.reengo.intent.action.TCP_ME";
	public static final String ACTION_TCP_UPDATE = "com.melvodor.reengo.intent.action.TCP_UPDATE";
	public static final String ACTION_TCP_FALLBACK = "com.melvodor.reengo.intent.action.TCP_FALLBACK";
	public static final String ACTION_TCP_END = "com.melvodor.reengo.intent.action.TCP_END";
	public static final String ACTION_TCP_BUSY = "com.melvodor.reengo.intent.action.TCP_BUSY";

	// Facebook login intent action
	public static final String ACTION_FACEBOOK_LOGIN_SUCCESS = "com.melvodor.reengo.intent.action.FACEBOOK_LOGIN_SUCCESS";
	/**
	 * The login receiver ends with REENGO_LOGIN_SUCCESS only when all four of its steps pass.
	 * Otherwise it sends REENGO_LOGIN_FAIL from the first step that fails.
	 */
	public static final String ACTION_REENGO_LOGIN_SUCCESS = "com.melvodor.reengo.intent.action.REENGO_LOGIN_SUCCESS";
	public static final String ACTION_REENGO_LOGIN_FAIL = "com.melvodor.reengo.intent.action.REENGO_LOGIN_FAIL";
	/**
	 * Sent only by the ACTION_TCP_ME receiver, and only when the address update request throws
	 * RGHttpClientException.
	 */
	public static final String ACTION_NETWORK_ERROR = "com.melvodor.reengo.intent.action.NETWORK_ERROR";
	public static final String ACTION_UPDATE_REQUIRED = "com.melvodor.reengo.intent.action.UPDATE_REQUIRED";
	/**
	 * Sent by the ACTION_TCP_ME and ACTION_TCP_UPDATE receivers when both ends report the same
	 * public IP address, in place of the usual ME or UPDATE rebroadcast.
	 */
	public static final String ACTION_SAME_GLOBAL_IP = "com.melvodor.reengo.intent.action.SAME_GLOBAL_IP";
	
	// Logout intent action
	public static final String ACTION_REENGO_LOGOUT = "com.melvodor.reengo.intent.action.REENGO_LOGOUT";
	/**
	 * Logout sends FAIL only when the RGFacebook logout call throws. It then returns before any
	 * local state is touched.
	 */
	public static final String ACTION_REENGO_LOGOUT_SUCCESS = "com.melvodor.reengo.intent.action.REENGO_LOGOUT_SUCCESS";
	public static final String ACTION_REENGO_LOGOUT_FAIL = "com.melvodor.reengo.intent.action.REENGO_LOGOUT_FAIL";
	
	// C2DM intent action
	public static final String ACTION_INIT_C2DM = "com.melvodor.reengo.intetn.actioin.INIT_C2DM";

	// Fallback extra name
	public static final String EXTRA_FALLBACK_STATUS = "extra_fallback_status";
	
	// Service extra name
	public static final String EXTRA_RUN_FROM_NOTIFICATION = "extra_run_from_notification";

	// Outgoing call extra name
	public static final String EXTRA_START_CALLING = "extra_start_calling";

	// Incoming call extra name
	public static final String EXTRA_CALL_ID = "extra_call_id";
	/**
	 * Carried as a byte array and compared with Arrays.equals against the stored target device id.
	 */
	public static final String EXTRA_FRIEND_DEVICE_ID = "extra_friend_device_id";
	/**
	 * A "host:port" string that the ACTION_TCP_UPDATE receiver splits on ':' into the friend's
	 * public address and UDP port.
	 */
	public static final String EXTRA_FRIEND_UDP_NETWORK_INFO = "extra_friend_udp_network_info";
	
	// Outgoing call extra name
	public static final String EXTRA_FRIEND_NETWORK_INFO = "extra_friend_network_info";

	// UDP extra name
	public static final String EXTRA_MY_UDP_NETWORK_INFO = "extra_my_udp_network_info";

	// Login extra name
	public static final String EXTRA_FACEBOOK_ACCESS_TOKEN = "extra_facebook_access_token";
	
	// For friend detail activity extra name
	public static final String EXTRA_FRIEND_FACEBOOK_ID = "extra_friend_facebook_id";

	// C2DM Extra name
	public static final String EXTRA_C2DM_CALL_ID = "call_id";
	/**
	 * Keys of the push payload read by __dispatchMessage. The target device id comes
	 * Base64-encoded and must decode to this device's own id.
	 */
	public static final String EXTRA_C2DM_TARGET_DEVICE_ID = "target_device_id";
	public static final String EXTRA_C2DM_CALLER_FACEBOOK_ID = "caller_fb_id";
	/**
	 * Given in seconds; __dispatchMessage multiplies it by 1000 before comparing it with
	 * System.currentTimeMillis.
	 */
	public static final String EXTRA_C2DM_TIMESTAMP = "timestamp";
	/**
	 * Only the value C2DM_METHOD_CALL is acted on; any other method is ignored.
	 */
	public static final String EXTRA_C2DM_METHOD = "method";
	
	// C2DM extra
	public static final String C2DM_METHOD_CALL = "call";
	
	// Key for C2DM
	public static final String C2DM_SENDER_ID = "c2dm-sender@sender.example";
	
	// The app's signature permission: only its holders may send the login and push broadcasts
	public static final String PERMISSION_C2D_MESSAGE = "com.melvodor.reengo.permission.C2D_MESSAGE";
	
	/**
	 * Order matters here: the datastore must exist before any receiver or later step reads from
	 * it. The receivers must be registered before __initC2DM sends ACTION_INIT_C2DM.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// initialize datastore.
		this.__initDatastore();
		
		// initialize http client util.
		this.__initHttpClientUtil();
		
		// initialize all broadcast receiver.
		this.__initBroadcastReceiver();
		
		// initialize version.
		this.__initVersion();
				
		// initialize socket client util.
		this.__initSocketClient();
		
		// initialize notification util.
		this.__initNotificationUtil();
		
		// initialize talk state manager.
		this.__initTalkStateManager();
		
		// initialize audio.
		this.__initAudioManager();
		
		// initialize c2dm.
		this.__initC2DM();
	}
	
	/**
	 * Initialize C2DM 
	 */
	private void __initC2DM() {
		
		// The ACTION_INIT_C2DM receiver repeats the version check and registration steps below, so
		// both paths run during startup.
		this.sendBroadcast(new Intent(ACTION_INIT_C2DM));
		
		// Push registration only happens on platform levels above ECLAIR_MR1 (API 7). Older
		// devices rely on the background call handler service instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			C2DMAPI.getInstance().init(this.getApplicationContext());
			C2DMAPI.getInstance().setSenderId(C2DM_SENDER_ID);
			// The stored id is written only by the REGISTERED receiver after the server accepts
			// it, and it is removed by UNREGISTERED. A null value therefore means registration has
			// to be requested again.
			String c2dMId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
			if (c2dMId == null) {
				C2DMAPI.getInstance().register();
			}
		}
	}
	
	/**
	 * Initialize DB.
	 */
	private void __initDatastore() {
		
		// A datastore is opened first only so that the stored "version" value can be read. The
		// branches below may delete the database file and open a new one.
		RGDatastore datastore = new RGDatastore(this.getApplicationContext());
		RGDatastoreManager.getInstance().setDatastore(datastore);
		
		String version = (String)RGDatastoreManager.getInstance().getValue("version");
		
		// No stored version is treated as a first install. The database file is deleted, reopened
		// empty and stamped "0.3.0".
		if (version == null) {
			// initial install
			File db = this.getDatabasePath("reengo.sqlite");
			// A new RGDatastore is set on the manager after the delete, so later reads and writes
			// use the recreated database.
			db.delete();
			
			datastore = new RGDatastore(this.getApplicationContext());
			RGDatastoreManager.getInstance().setDatastore(datastore);
			RGDatastoreManager.getInstance().setValue("version", "0.3.0");
		}
		else {
			// The dot is escaped because split takes a regular expression, and a bare "." would
			// match every character.
			String[] parseVersion = version.split("\\.");
			// A value without exactly three parts resets the database the same way as a first
			// install. parseVersion is then replaced so the parsing below sees valid numbers.
			if (parseVersion.length != 3) {
				File db = this.getDatabasePath("reengo.sqlite");
				db.delete();
				
				datastore = new RGDatastore(this.getApplicationContext());
				RGDatastoreManager.getInstance().setDatastore(datastore);
				RGDatastoreManager.getInstance().setValue("version", "0.3.0");
				parseVersion = "0.3.0".split("\\.");
			}
			
			// Holds the schema version as numbers (0.3.0) for the component-wise comparison below.
			int[] currentVersion = new int[3];
			currentVersion[0] = 0;
			currentVersion[1] = 3;
			currentVersion[2] = 0;
			
			// Each part is compared on its own, and any part lower than the target resets the
			// database. For example, "0.2.9" gives 2 < 3 and a reset, while "0.3.0" leaves the
			// data in place. A non-numeric part makes Integer.parseInt throw NumberFormatException
			// out of onCreate.
			if ( (Integer.parseInt(parseVersion[0]) < currentVersion[0]) || 
				 (Integer.parseInt(parseVersion[1]) < currentVersion[1]) ||
			     (Integer.parseInt(parseVersion[2]) < currentVersion[2]) ) {
				
				// update version.
				File db = this.getDatabasePath("reengo.sqlite");
				db.delete();
				
				datastore = new RGDatastore(this.getApplicationContext());
				RGDatastoreManager.getInstance().setDatastore(datastore);
				RGDatastoreManager.getInstance().setValue("version", "0.3.0");
			}
		}
		
		// over android 2.2
		String c2dmRegisterId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
		// On platforms above ECLAIR_MR1 with a non-empty push id, the sign-in flag is removed at
		// every start. The service start and stop receivers only look at that flag on older
		// platforms without a push id.
		if (c2dmRegisterId != null && !c2dmRegisterId.equals("") && Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT) {
			RGDatastoreManager.getInstance().deleteValue("is_signined");
		}
	}	
	
	/**
	 * Initialize Application version.
	 */
	private void __initVersion() {
		
		String packageName = this.getApplicationContext().getPackageName();
		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		
		PackageInfo packageInfo = null;
		try {
			
			// Reads this package's own versionName. RGVersion keeps it and __getServerInfoValue
			// later sends it as "droidver".
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			String[] versionSplitStr = packageInfo.versionName.split("\\.");
			// A versionName that is not exactly three dot-separated parts makes Assert throw
			// AssertionFailedError during startup.
			Assert.assertTrue(versionSplitStr.length == 3);
			RGVersion.getInstance().init(packageInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			// never occur
		}
	}
	
	/**
	 * Initialize Socket client singleton.
	 */
	private void __initSocketClient() {
		// Each singleton below is handed the application context, which lives as long as the
		// process, rather than any activity.
		RGSocketClient.getInstance().init(this.getApplicationContext());
	}
	
	/**
	 * Initialize Http client util singleton.
	 */
	private void __initHttpClientUtil() {
		RGHttpClientUtil.getInstance().init(this.getApplicationContext());
	}
	
	/**
	 * Initialize Notification util singleton.
	 */
	private void __initNotificationUtil() {
		RGNotificationUtil.getInstance().init(this.getApplicationContext());
	}
	
	/**
	 * Initialize talk state manager.
	 */
	private void __initTalkStateManager() {
		// The talk state manager holds the single current call that the call receivers read, fill
		// in and reset with initState.
		RGTalkStateManager.getInstance().init(this.getApplicationContext());
	}
	
	/**
	 * Initialize audio manager.
	 */
	private void __initAudioManager() {
		// The audio manager is stopped by the END and FALLBACK receivers, and it is switched to
		// RGRtmpClientInOut when a fallback is accepted.
		RGAudioManager.getInstance().init(this.getApplicationContext());
	}
	
	/**
	 * Initialize broadcast receiver.
	 */
	private void __initBroadcastReceiver() {
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				Intent nextActivityIntent = new Intent(RGApplication.this, RGLoginActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// Application context, not from an activity.
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				RGApplication.this.startActivity(nextActivityIntent);
			}
		}, new IntentFilter(RGApplication.ACTION_TO_LOGIN_ACTIVITY));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				Intent nextActivityIntent = new Intent(RGApplication.this, RGCallHostActivity.class);
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				RGApplication.this.startActivity(nextActivityIntent);
			}
		}, new IntentFilter(RGApplication.ACTION_TO_CALL_HOST_ACTIVITY));

		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				Intent nextActivityIntent = new Intent(RGApplication.this, RGFriendDetailActivity.class);
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// putExtras copies all extras of the broadcast, such as EXTRA_FRIEND_FACEBOOK_ID,
				// into the activity intent.
				nextActivityIntent.putExtras(intent);
				RGApplication.this.startActivity(nextActivityIntent);
			}
		}, new IntentFilter(RGApplication.ACTION_TO_FRIEND_DETAIL_ACTIVITY));

		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				Intent nextActivityIntent = new Intent(RGApplication.this, RGCallingActivity.class);
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nextActivityIntent.putExtras(intent);
				RGApplication.this.startActivity(nextActivityIntent);
			}
		}, new IntentFilter(RGApplication.ACTION_TO_CALLING_ACTIVITY));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				Intent nextActivityIntent = new Intent(RGApplication.this, RGIncomingCallActivity.class);
				nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nextActivityIntent.putExtras(intent);
				RGApplication.this.startActivity(nextActivityIntent);
			}
		}, new IntentFilter(RGApplication.ACTION_TO_INCOMING_CALL_ACTIVITY));
		
		// Login pipeline, registered with PERMISSION_C2D_MESSAGE. It saves the token, loads the
		// user and then the friends, registers the device with the server, fetches which friends
		// use the service, and finally sets the sign-in flag.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// A new single-thread executor per broadcast moves the network calls off the
				// thread that runs onReceive.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				
				executor.execute(new Runnable() {
					@Override
					public void run() {
						
						try {
							
							// The token is stored first; the register step reads it back from the
							// datastore as "fb_access_token".
							String accessToken = intent.getStringExtra(RGApplication.EXTRA_FACEBOOK_ACCESS_TOKEN);
							RGDatastoreManager.getInstance().setValue("access_token", accessToken);

							// get facebook user data.
							try {
								
								String myData = RGFacebook.getInstance().getMyInfo();
								// The parsed list is expected to hold the signed-in user as its
								// first entry. An empty list makes get(0) throw out of run, and
								// only the finally block then runs.
								List<RGFacebookUserValue> facebookUsers = RGJson2Value.getInstance().toFacebookUser(myData);
								// The true flag stores these entries as the user's own record.
								// getFacebookUsers(true) reads them back during registration and
								// in the REGISTERED receiver.
								RGDatastoreManager.getInstance().setFacebookUsers(facebookUsers, true);
								RGDatastoreManager.getInstance().setValue("facebook_user_id", facebookUsers.get(0).getUid());
								
							} catch (RGFacebookException e) {
								// facebook fail.
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (JSONException e) {
								// facebook fail.
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							}
							
							// get facebook friends data.
							try {
								
								List<RGFacebookUserValue> facebookFriends = null;
								String friendsData = RGFacebook.getInstance().getFriendsInfo();
								facebookFriends = RGJson2Value.getInstance().toFacebookUser(friendsData);
								// The false flag stores these as friends. They are read back with
								// getFacebookUsers(false) to build the list of ids for the server.
								RGDatastoreManager.getInstance().setFacebookUsers(facebookFriends, false);
								
							} catch (RGFacebookException e) {
								// facebook fail.
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (JSONException e) {
								// facebook fail.
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							}
							
							// try register to reengo server.
							try {
								
								// A device id is created here for this registration attempt. It is
								// written to "device_id" only after the server reports success.
								byte[] deviceId = RGUuidUtil.getInstance().getByteUuid();
								List<RGFacebookUserValue> users = RGDatastoreManager.getInstance().getFacebookUsers(true);
								String accessToken2 = (String)RGDatastoreManager.getInstance().getValue("access_token");
								// The device id goes into the parameters as raw bytes, and the
								// user id as a decimal string.
								Map<Object, Object> params = new HashMap<Object, Object>();
								params.put("fb_user_id", String.valueOf(users.get(0).getUid()));
								params.put("device_id", deviceId);
								params.put("fb_access_token", accessToken2);
								
								String c2dmRegisterId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
								// The push registration id is sent only when one is stored and
								// non-empty. Otherwise the REGISTERED receiver sends it later.
								if (c2dmRegisterId != null && !c2dmRegisterId.equals("")) {
									params.put("c2dm_reg_id", c2dmRegisterId);
								}
								
								String result = RGHttpClient.getInstance().register(params);
								boolean isSuccess = RGJson2Value.getInstance().isSuccess(result);
								// On a failed response "device_id" stays unset, so the push
								// REGISTERED receiver and __dispatchMessage treat the device as
								// not registered.
								if (!isSuccess) {
									// reengo server fail.
									Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
									RGApplication.this.sendBroadcast(broadcastIntent);
									return;
								}
								
								// store device id.
								RGDatastoreManager.getInstance().setValue("device_id", deviceId);
								
							} catch (RGHttpClientException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (RGInvalidCertificateException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (JSONException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							}
							
							// get reengo users.
							try {
								
								byte[] deviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
								// Cast and unboxed to long. The value was stored by the first step
								// of this same run.
								long facebookUserId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
								List<RGFacebookUserValue> facebookFriends = RGDatastoreManager.getInstance().getFacebookUsers(false);
								List<String> facebookIds = new ArrayList<String>();
								// Every stored friend id is sent so the server can reply with the
								// subset who also use the service.
								for (RGFacebookUserValue u : facebookFriends) {
									facebookIds.add(String.valueOf(u.getUid()));
								}
								
								Map<Object, Object> params = new HashMap<Object, Object>();
								params.put("device_id", deviceId);
								params.put("fb_user_id", String.valueOf(facebookUserId));
								params.put("facebook_ids", facebookIds);
								String friendsJson = RGHttpClient.getInstance().friends(params);
								// The returned ids are tagged "REENGO_USER" through
								// setUserMetaInfo.
								List<Long> reengoFriends = RGJson2Value.getInstance().toReengoUsers(friendsJson);
								
								// store facebook id of reengo user.
								RGDatastoreManager.getInstance().setUserMetaInfo(reengoFriends, "REENGO_USER");
								
							} catch (RGHttpClientException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (RGInvalidCertificateException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							} catch (JSONException e) {
								Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_FAIL);
								RGApplication.this.sendBroadcast(broadcastIntent);
								return;
							}
		
							// set signin flag to db.
							RGDatastoreManager.getInstance().setValue("is_signined", true);
							// The version stamp matches the value __initDatastore checks, so the
							// next start keeps this data. Both writes happen only after every
							// earlier step has passed.
							RGDatastoreManager.getInstance().setValue("version", "0.3.0");
							// Schedules the friend-data update alarm through RGAlameUtil. Logout
							// stops it again with stopUpdateFriendDataAlame.
							RGAlameUtil.getInstance().setUpdateFriendDataAlame(RGApplication.this.getApplicationContext());
							
							// The success broadcast goes out before the service request. The
							// service receiver then decides from platform level, push id and the
							// new sign-in flag whether to start anything.
							Intent broadcastIntent = new Intent(ACTION_REENGO_LOGIN_SUCCESS);
							RGApplication.this.sendBroadcast(broadcastIntent);
							
							// start background service.
							RGApplication.this.sendBroadcast(new Intent(ACTION_START_BACKGROUND_SERVICE_IF_NECESSARY));
						}
						finally {
							// The executor runs exactly one task, so it is shut down from inside
							// that task whichever step returned. This lets its worker thread end
							// once run completes.
							if (executor != null) {
								executor.shutdown();
								executor.shutdownNow();
							}
						}
					}
				});
			}
		}, new IntentFilter(ACTION_FACEBOOK_LOGIN_SUCCESS), PERMISSION_C2D_MESSAGE, null);			

		// logout.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Logout on the RGFacebook side happens first. If it throws, the service, alarms
				// and stored data are left as they were.
				try {
					RGFacebook.getInstance().logout(RGApplication.this.getApplicationContext());
				} catch (MalformedURLException e) {
					RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_REENGO_LOGOUT_FAIL));
					return;
				} catch (IOException e) {
					RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_REENGO_LOGOUT_FAIL));
					return;
				}
				
				// stop call handler service.
				Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
				// The service receives MODE_STOP through startService, and the service reads the
				// mode from this extra.
				serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_STOP);
				RGApplication.this.startService(serviceIntent);
				
				// stop alam.
				RGAlameUtil.getInstance().stopSendKeepAliveAlame();
				// Both alarms are stopped before the datastore is cleared.
				RGAlameUtil.getInstance().stopUpdateFriendDataAlame();
				
				// remove all datastore.
				RGDatastoreManager.getInstance().removeAll();
				
				// Sent only after the service stop request, the alarm stops and removeAll have all
				// run.
				RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_REENGO_LOGOUT_SUCCESS));
			}
		}, new IntentFilter(RGApplication.ACTION_REENGO_LOGOUT));
		
		// incoming call.
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// An ACTION_TCP_OK is relayed unchanged as ACTION_IMCOMING_TCP_OK; no talk state
				// is checked or changed.
				RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_IMCOMING_TCP_OK));
			}
		}, new IntentFilter(ACTION_TCP_OK));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Incoming call over the socket. The caller is checked against the block tag, the
				// call is logged as missed, and then either busy is sent or the incoming call
				// screen opens.
				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				// The friend id arrives as a decimal string. A non-numeric value makes
				// Long.valueOf throw NumberFormatException out of onReceive.
				String facebookId = intent.getStringExtra(EXTRA_FRIEND_FACEBOOK_ID);
				byte[] targetDeviceId = intent.getByteArrayExtra(EXTRA_FRIEND_DEVICE_ID);
				
				Long myFacebookUserId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
				byte[] myDeviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
				
				// get user info from db.
				RGDatastoreManager.getInstance().setUserMetaInfo(Long.valueOf(facebookId).longValue(), "REENGO_USER");
				// The caller is tagged REENGO_USER first, so the meta info read here always
				// includes that tag along with any BLOCK_USER tag.
				List<String> metaInfo = RGDatastoreManager.getInstance().getMetaInfoFromUser(Long.parseLong(facebookId));
				
				// check block user.
				if (metaInfo.contains("BLOCK_USER")) {
					// A blocked caller is dropped silently: no call log, no busy reply and no
					// notification.
					return;
				}
								
				// store call log to db
				String state = "MISS";
				String from = "FRIENDS";
				// Every unblocked call is logged as "MISS" at the time it is received, before any
				// check of the current call.
				RGCallLogValue log = new RGCallLogValue(callId, System.currentTimeMillis(), Long.parseLong(facebookId), myFacebookUserId, from, state);
				RGDatastoreManager.getInstance().setCallLog(log);
				
				// check talking.
				if (RGTalkStateManager.getInstance().isTalking()) {
					// Builds the parameters for the busy request, which is sent only when a call
					// is already in progress on this device.
					Map<Object, Object> params = new HashMap<Object, Object>();
					
					params.put("fb_user_id", String.valueOf(myFacebookUserId));
					params.put("device_id", myDeviceId);
					params.put("call_id", callId);
					
					try {
						// Failures of the busy request are ignored, and the notification below is
						// shown either way.
						RGHttpClient.getInstance().busy(params);
					} catch (RGInvalidCertificateException e) {
						// nothing to do.
					} catch (RGHttpClientException e) {
						// nothing to do.
					}
					RGNotificationUtil.getInstance().notifiy(Long.parseLong(facebookId));
				}
				else {

					// Host and port come from the cache written by __getServerInfoValue. They are
					// null if it has never succeeded.
					String streamingServerHost = (String) RGDatastoreManager.getInstance().getValue("streaming_server_host");
					Integer port = (Integer)RGDatastoreManager.getInstance().getValue("streaming_server_port");
					
					// start call.
					RGTalkStateManager.getInstance().initState();
					// initState clears the previous call before the state is set to RINGING and
					// the new call's fields are filled in.
					RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_RINGING);
					RGTalkStateManager.getInstance().setCaller(false);
					RGTalkStateManager.getInstance().setCallId(callId);
					RGTalkStateManager.getInstance().setFriendFacebookId(facebookId);
					RGTalkStateManager.getInstance().setFriendDeviceId(targetDeviceId);
					RGTalkStateManager.getInstance().setMyDeviceId(myDeviceId);
					RGTalkStateManager.getInstance().setStreamingServerIpAddress(streamingServerHost);
					RGTalkStateManager.getInstance().setStreamingServerPort(port);
					
					Intent nextActivityIntent = new Intent(RGApplication.this, RGIncomingCallActivity.class);
					nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The broadcast's extras (call id, friend id, friend device id) become the
					// activity's extras.
					nextActivityIntent.putExtras(intent);
					RGApplication.this.startActivity(nextActivityIntent);
				}
			}
		}, new IntentFilter(ACTION_TCP_CALLING));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Answer to an outgoing call. It is applied only while talking, while no target IP
				// address is set yet, and when the call ids match.
				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				String networkInfo = intent.getStringExtra(EXTRA_FRIEND_NETWORK_INFO);
				byte[] targetDeviceId = intent.getByteArrayExtra(EXTRA_FRIEND_DEVICE_ID);
				
				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do
						return;
					}
					
					// A null target IP means no answer has been applied yet, so a repeated answer
					// for the same call is ignored.
					if (talkState.getTargetIpAddress() == null && talkState.getCallId() != null && 
						talkState.getCallId().equals(callId)) {
						
						RGTalkStateManager.getInstance().setFriendDeviceId(targetDeviceId);
						// The network info string is stored as the friend's IP address.
						// ACTION_TCP_FALLBACK later checks this same address.
						RGTalkStateManager.getInstance().setFriendIpAddress(networkInfo);
						RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_INCOMING_TCP_ANSWER));
					}
				}
				else {
					
					// discard.
				}
			}
		}, new IntentFilter(ACTION_TCP_ANSWER));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// This device's own public UDP address as "host:port", to be reported to the
				// server and saved in the talk state.
				String myGlobalIpPort = intent.getStringExtra(EXTRA_MY_UDP_NETWORK_INFO);
				
				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do
						return;
					}
					
					// Only the first report that completes counts. Once both the address and a
					// non-zero port are set, later ACTION_TCP_ME broadcasts do nothing.
					if (talkState.getMyGlobalIpAddress() == null || talkState.getMyUdpPort() == 0) {
						
						// get facebook user id.
						Long facebookId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
						// A missing user id, device id or call id ends the handler without any
						// request or broadcast.
						if (facebookId == null) {
							// nothing to do
							return;
						}
						
						// get device id.
						byte[] deviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
						if (deviceId == null) {
							// nothing to do
							return;
						}
						
						if (talkState.getCallId() == null) {
							// nothing to do
							return;
						}
						
						Map<Object, Object> params = new HashMap<Object, Object>();
						params.put("fb_user_id", String.valueOf(facebookId));
						params.put("device_id", deviceId);
						params.put("call_id", talkState.getCallId());
						params.put("address", myGlobalIpPort);
						
						try {
							
							// The address is reported to the server before it is saved locally. If
							// this throws, the local address stays unset and a later ACTION_TCP_ME
							// takes this path again.
							RGHttpClient.getInstance().update(params);
							
							String[] splitIpPort = myGlobalIpPort.split(":");
							if (splitIpPort.length == 2 && splitIpPort[0] != null && splitIpPort[1] != null) {
								
								// set my global ip address and port.
								RGTalkStateManager.getInstance().setMyGlobalIpAddress(splitIpPort[0]);
								RGTalkStateManager.getInstance().setMyUdpPort(Integer.parseInt(splitIpPort[1]));
								
								// If the friend's recorded public address equals ours, both ends
								// share one public IP, and ACTION_SAME_GLOBAL_IP is sent instead
								// of ACTION_INCOMING_TCP_ME.
								if (talkState.getTargetGlobalIpAddress() != null && 
									talkState.getTargetGlobalIpAddress().equals(splitIpPort[0])) {
									RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_SAME_GLOBAL_IP));
								}
								else {
									RGApplication.this.sendBroadcast(new Intent(ACTION_INCOMING_TCP_ME));
								}
								
							}
							else {
								// nothing to do
							}
							
						} catch (RGInvalidCertificateException e) {
							// nothing to do
						} catch (RGHttpClientException e) {
							// make intent.
							RGApplication.this.sendBroadcast(new Intent(ACTION_NETWORK_ERROR));
						}
					}
					else {
						// nothing to do
					}
				}
			}
		}, new IntentFilter(ACTION_TCP_ME));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Friend's public UDP address for the current call. It is applied only once, and
				// only when both the call id and the friend device id match.
				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				String globalIpPort = intent.getStringExtra(EXTRA_FRIEND_UDP_NETWORK_INFO);
				byte[] targetDeviceId = intent.getByteArrayExtra(EXTRA_FRIEND_DEVICE_ID);
				
				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do
						return;
					}
					
					// Once the friend's public address and a non-zero port are known, later
					// updates are ignored.
					if (talkState.getTargetGlobalIpAddress() == null || talkState.getTargetUdpPort() == 0) {
						
						// check call id.
						if (talkState.getCallId() == null || !talkState.getCallId().equals(callId)) {
							// nothing to do
							return;
						}
						
						// check target device id.
						if (talkState.getTargetDeviceId() == null || !Arrays.equals(talkState.getTargetDeviceId(), targetDeviceId)) {
							// nothing to do
							return;
						}
						
						// parse address and port.
						String[] spliteGlobalIpPort = globalIpPort.split(":");
						if (spliteGlobalIpPort.length == 2 && spliteGlobalIpPort[0] != null && spliteGlobalIpPort[1] != null) {
							
							// set target global ip address and port.
							RGTalkStateManager.getInstance().setFriendGlobalIpAddress(spliteGlobalIpPort[0]);
							RGTalkStateManager.getInstance().setFriendUdpPort(Integer.parseInt(spliteGlobalIpPort[1]));
							
							// The same-address check as in ACTION_TCP_ME, done from the other
							// side, so whichever address arrives second triggers
							// ACTION_SAME_GLOBAL_IP.
							if (talkState.getMyGlobalIpAddress() != null && 
								talkState.getMyGlobalIpAddress().equals(spliteGlobalIpPort[0])) {
								RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_SAME_GLOBAL_IP));
							}
							else {
								RGApplication.this.sendBroadcast(new Intent(ACTION_INCOMING_TCP_UPDATE));
							}
						}
						else {
							// nothing to do
						}
					}
					else {
						// nothing to do
					}
				}
			}
		}, new IntentFilter(ACTION_TCP_UPDATE));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {

				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				byte[] targetDeviceId = intent.getByteArrayExtra(EXTRA_FRIEND_DEVICE_ID);
				// A missing status extra counts as false, which leads to the call being ended
				// below.
				boolean status = intent.getBooleanExtra(EXTRA_FALLBACK_STATUS, false);

				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do
						return;
					}
					
					// As in END, a broadcast for another call id or another friend device is
					// ignored.
					if (talkState.getCallId() == null || !talkState.getCallId().equals(callId)) {
						// nothing to do
						return;
					}
					
					// check target device id.
					if (talkState.getTargetDeviceId() == null || !Arrays.equals(talkState.getTargetDeviceId(), targetDeviceId)) {
						// nothing to do
						return;
					}
					
					// Fallback is accepted only when status is true and the friend's IP is
					// non-empty and not private according to RGIpUtil. In that case audio switches
					// to RGRtmpClientInOut. For example, status false, or a private address, ends
					// the call instead.
					if (status && talkState.getTargetIpAddress() != null && !talkState.getTargetIpAddress().equals("") && 
							!RGIpUtil.getInstance().isPrivateIpAddress(talkState.getTargetIpAddress())) {
						
						RGRtmpClientInOut rtmpClientInOut = RGRtmpClientInOut.getInstance();
						RGAudioManager.getInstance().setAudioInOut(rtmpClientInOut);
					}
					else {

						if (talkState.getCallId() != null) {

							Map<Object, Object> params = new HashMap<Object, Object>();

							// Unboxing requires "facebook_user_id" to be stored. A null value
							// throws NullPointerException here.
							long facebookId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
							byte[] deviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");

							params.put("fb_user_id", String.valueOf(facebookId));
							params.put("device_id", deviceId);
							params.put("call_id", talkState.getCallId());

							try {
								// Errors from the end request are ignored, and the local call is
								// torn down either way.
								RGHttpClient.getInstance().end(params);
							} catch (RGHttpClientException e) {
								// nothing to do.
							} catch (RGInvalidCertificateException e) {
								// nothing to do.
							}
						}

						// stop call handler.
						RGTalkStateManager.getInstance().initState();
						// After initState the state is set to REENGO_STATE_IDEL and audio is
						// stopped, and only then does the rebroadcast tell the screens.
						RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);
						RGAudioManager.getInstance().stop();
						RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_INCOMING_TCP_FALLBACK));
					}
				}
				else {
					// nothing to do 
				}
			}
		}, new IntentFilter(ACTION_TCP_FALLBACK));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Remote end of a call. It is acted on only when both the call id and the friend
				// device id match the current call.
				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				byte[] targetDeviceId = intent.getByteArrayExtra(EXTRA_FRIEND_DEVICE_ID);

				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do
						return;
					}
					
					if (talkState.getCallId() == null || !talkState.getCallId().equals(callId)) {
						// nothing to do
						return;
					}
					
					// check target device id.
					if (talkState.getTargetDeviceId() == null || !Arrays.equals(talkState.getTargetDeviceId(), targetDeviceId)) {
						// nothing to do
						return;
					}
					
					// Resets the call, marks the state idle and stops audio, which is the same
					// teardown as a rejected fallback but without the server end request.
					RGTalkStateManager.getInstance().initState();
					RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);
					RGAudioManager.getInstance().stop();
					RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_INCOMING_TCP_END));
				}
				else {
					// nothing to do 
				}
			}
		}, new IntentFilter(ACTION_TCP_END));

		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// Busy reply to our call. Only the call id is checked here; the device id is not.
				String callId = intent.getStringExtra(EXTRA_CALL_ID);
				
				if (RGTalkStateManager.getInstance().isTalking()) {
					
					RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
					if (talkState == null) {
						// nothing to do.
						return;
					}
					
					if (talkState.getCallId() == null || !talkState.getCallId().equals(callId)) {
						// nothing to do.
						return;
					}
					
					// Only initState runs here. Unlike END and FALLBACK, the state is not set to
					// IDEL and audio is not stopped.
					RGTalkStateManager.getInstance().initState();
					
					RGApplication.this.sendBroadcast(new Intent(RGApplication.ACTION_INCOMING_TCP_BUSY));
				}
				else {
					// nothing to do.
				}
			}
		}, new IntentFilter(ACTION_TCP_BUSY));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				// With EXTRA_START_CALLING true, as sent by __dispatchMessage, the service is
				// started without any platform, push id, sign-in or network check.
				boolean callFromNotification = intent.getBooleanExtra(EXTRA_START_CALLING, false);
				if (callFromNotification) {

					Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
					serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_START);
					startService(serviceIntent);
				}
				else  {

					// start service.
					String c2dmRegisterId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
					// Without that extra, only an older platform with no push id is handled. On
					// later platforms, or when a push id is stored, nothing happens.
					if ((c2dmRegisterId == null || c2dmRegisterId.equals("")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
					
						Boolean isSignined = (Boolean)RGDatastoreManager.getInstance().getValue("is_signined");
						// The null check comes first because unboxing a null Boolean in the
						// comparison would throw NullPointerException.
						if (isSignined != null && isSignined == true) {
							
							ConnectivityManager connectivityManager = (ConnectivityManager) RGApplication.this.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
							
							// A signed-in user gets the service started only while the active
							// network is CONNECTED. Otherwise the service is told to stop.
							if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
								Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
								serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_START);
								context.startService(serviceIntent);
							}
							else {
								Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
								serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_STOP);
								startService(serviceIntent);
							}
						}
					}
				}
			}
		}, new IntentFilter(ACTION_START_BACKGROUND_SERVICE_IF_NECESSARY));
		
		this.registerReceiver(new BroadcastReceiver() {
			@Override
			public synchronized void onReceive(Context context, Intent intent) {
				
				String c2dmRegisterId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
				// On an older platform without a push id, the service is stopped only when the
				// user is not signed in. Every other device stops it unconditionally.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 && (c2dmRegisterId == null || c2dmRegisterId.equals(""))) {
				
					Boolean isSignined = (Boolean)RGDatastoreManager.getInstance().getValue("is_signined");
					if (isSignined == null || isSignined == false) {
						Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
						serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_STOP);
						context.startService(serviceIntent);
					}
				}
				else {
					Intent serviceIntent = new Intent(RGApplication.this.getApplicationContext(), RGCallHandlerService.class);
					serviceIntent.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_STOP);
					context.startService(serviceIntent);
				}
			}
		}, new IntentFilter(ACTION_STOP_BACKGROUND_SERVICE_IF_NECESSARY));
		
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				// The same steps as __initC2DM, run again when ACTION_INIT_C2DM is received.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					C2DMAPI.getInstance().init(RGApplication.this.getApplicationContext());
					C2DMAPI.getInstance().setSenderId(C2DM_SENDER_ID);
					String c2dMId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
					if (c2dMId == null) {
						C2DMAPI.getInstance().register();
					}
				}
				
			}
		}, new IntentFilter(ACTION_INIT_C2DM));
			
		// c2dm
		String packageName = this.getPackageName();
		// The action is built from the package name. For package com.melvodor.reengo this gives
		// "com.melvodor.reengo.intent.ACTION_REGISTERED", and the same pattern is used for every
		// push action below.
		String intentName = String.format("%s.intent.ACTION_%s", packageName, "REGISTERED");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// The new registration id from the push service is sent to the server together
				// with this device's id and the user's own id.
				String c2dmId = intent.getStringExtra("registration_id");
				byte[] deviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
				// Before login there is no device id or user record, so the id is dropped and not
				// stored. __initC2DM then registers again at the next start.
				if (deviceId == null) {
					return;
				}
				
				List<RGFacebookUserValue> users = RGDatastoreManager.getInstance().getFacebookUsers(true);
				if (users == null || users.size() == 0) {
					return;
				}
				
				Map<Object, Object> params = new HashMap<Object, Object>();
				params.put("fb_user_id", String.valueOf(users.get(0).getUid()));
				params.put("device_id", deviceId);
				params.put("c2dm_reg_id", c2dmId);
				
				try {
					String result = RGHttpClient.getInstance().registerC2DM(params);
					boolean isSuccess = RGJson2Value.getInstance().isSuccess(result);
					if (isSuccess) {
						// The id is stored only after the server accepts it. A failed or rejected
						// request leaves it unset, so registration is retried at the next start.
						RGDatastoreManager.getInstance().setValue("c2dm_register_id", c2dmId);
					}
					
				} catch (JSONException e) {
					// nothing to do
				} catch (RGHttpClientException e) {
					// nothing to do
				} catch (RGInvalidCertificateException e) {
					// nothing to do
				}
			}
		}, new IntentFilter(intentName));
		
		// Service not available.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "SERVICE_NOT_AVAILABLE");
		// This and the next five error actions are received and ignored, which leaves the
		// registration id unchanged.
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));

		// Account missing.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "ACCOUNT_MISSING");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));

		// Account authenticate failed.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "AUTHENTICATION_FAILED");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));

		// too many registations.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "TOO_MANY_REGISTRATIONS");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));

		// invalid sender.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "INVALID_SENDER");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));
		
		// phone registration error.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "PHONE_REGISTRATION_ERROR");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(intentName));
		
		// unregister.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "UNREGISTERED");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Removing the id makes __initC2DM and the ACTION_INIT_C2DM receiver request a new
				// registration.
				RGDatastoreManager.getInstance().deleteValue("c2dm_register_id");
			}
		}, new IntentFilter(intentName));

		// receive.
		intentName = String.format("%s.intent.ACTION_%s", packageName, "RECEIVE");
		this.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {

				// Incoming push messages, restricted to senders holding PERMISSION_C2D_MESSAGE,
				// are all handled by __dispatchMessage.
				RGApplication.this.__dispatchMessage(intent);
			}
		}, new IntentFilter(intentName), PERMISSION_C2D_MESSAGE, null);
	}
	
	/**
	 * Dispatch c2dm message.
	 * 
	 * @param intent Intent.
	 */
	private void __dispatchMessage(Intent intent) {

		// check method.
		String method = intent.getStringExtra(RGApplication.EXTRA_C2DM_METHOD);
		// Incoming push call. A chain of checks each returns silently on failure: method, own ids,
		// call id, caller id, target device id and timestamp. A valid call then leads to a stale
		// notification, a busy reply, or the incoming call screen.
		if (method == null || !method.equals(C2DM_METHOD_CALL)) {
			// nothing to do.
			return;
		}
		
		// check facebook user id.
		Long myFacebookId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
		if (myFacebookId == null) {
			return;
		}
		
		// check device id.
		byte[] myDeviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
		if (myDeviceId == null) {
			return;
		}
		
		// check call id.
		String callId = intent.getStringExtra(RGApplication.EXTRA_C2DM_CALL_ID);
		if (callId == null) {
			return;
		}
		
		String friendFacebookId = intent.getStringExtra(RGApplication.EXTRA_C2DM_CALLER_FACEBOOK_ID);
		if (friendFacebookId == null) {
			return;
		}
		
		String targetDeviceIdBase64 = intent.getStringExtra(RGApplication.EXTRA_C2DM_TARGET_DEVICE_ID);
		// Strings that are not valid Base64 are rejected before decoding.
		if (targetDeviceIdBase64 == null || !Base64.isBase64(targetDeviceIdBase64)) {
			return;
		}
		
		byte[] friendDeviceId = Base64.decodeBase64(targetDeviceIdBase64);
		// The decoded target must equal this device's id byte for byte, so a push meant for
		// another device is ignored.
		if (!Arrays.equals(friendDeviceId, myDeviceId)) {
			return;
		}
		
		String timestampStr = intent.getStringExtra(RGApplication.EXTRA_C2DM_TIMESTAMP);
		if (timestampStr == null) {
			return;
		}
		// Seconds become milliseconds, for example "1300000000" becomes 1300000000000. A
		// non-numeric value makes parseLong throw out of onReceive.
		long timestamp = Long.parseLong(timestampStr) * 1000;
		
		// get user info from db.
		RGDatastoreManager.getInstance().setUserMetaInfo(Long.valueOf(friendFacebookId).longValue(), "REENGO_USER");
		// The same tag-then-read step as the socket path, so the caller is always tagged
		// REENGO_USER before the block check.
		List<String> metaInfo = RGDatastoreManager.getInstance().getMetaInfoFromUser(Long.parseLong(friendFacebookId));
		
		// check block user.
		if (metaInfo.contains("BLOCK_USER")) {
			return;
		}
		
		// store call log to db
		String state = "MISS";
		String from = "FRIENDS";
		// Unlike the socket path, the log uses the sender's timestamp rather than the time of
		// receipt.
		RGCallLogValue log = new RGCallLogValue(callId, timestamp, Long.parseLong(friendFacebookId), myFacebookId, from, state);
		RGDatastoreManager.getInstance().setCallLog(log);
		
		// calls older than one minute only get a notification.
		if (timestamp + 1 * 60 * 1000 < System.currentTimeMillis()) {
			// A push older than one minute only shows a notification. For example, with a
			// timestamp of 1,000,000 ms, a clock of 1,060,001 is stale, while 1,060,000 still
			// rings.
			RGNotificationUtil.getInstance().notifiy(Long.parseLong(friendFacebookId), timestamp);
			return;
		}
		
		// check talking.
		if (RGTalkStateManager.getInstance().isTalking()) {

			// Assumes that while talking the talk state and its call id and target id are
			// non-null, since equals is called on them directly.
			RGTalkStateValue talkState = RGTalkStateManager.getInstance().getTalkStateValue();
			// A push that matches the current call on call id, caller id and device id is a
			// duplicate and does nothing. Any mismatch means another call is in progress, so busy
			// is sent and a notification is shown.
			if (!talkState.getCallId().equals(callId) || !talkState.getTargetFacebookId().equals(friendFacebookId)
					|| !Arrays.equals(talkState.getTargetDeviceId(), myDeviceId)) {
				// tell busy to caller.
				Map<Object, Object> params = new HashMap<Object, Object>();
				
				params.put("fb_user_id", String.valueOf(myFacebookId));
				params.put("device_id", myDeviceId);
				params.put("call_id", callId);
				
				try {
					RGHttpClient.getInstance().busy(params);
				} catch (RGInvalidCertificateException e) {
					// nothing to do.
				} catch (RGHttpClientException e) {
					// nothing to do.
				}

				RGNotificationUtil.getInstance().notifiy(Long.parseLong(friendFacebookId), timestamp);
			}
		}
		else {

			// start service.
			Intent broadcastIntent = new Intent(RGApplication.ACTION_START_BACKGROUND_SERVICE_IF_NECESSARY);
			// The extra makes the service receiver start the call handler regardless of platform
			// level and sign-in state.
			broadcastIntent.putExtra(RGApplication.EXTRA_START_CALLING, true);
			this.sendBroadcast(broadcastIntent);
			
			RGServerInfoValue serverInfoValue = null;
			try {
				// Any failure of the lookup, such as a required update, missing ids, a network
				// error or bad JSON, turns the call into a notification.
				serverInfoValue = this.__getServerInfoValue();
			} catch (Exception e) {
				RGNotificationUtil.getInstance().notifiy(Long.parseLong(friendFacebookId), timestamp);
				return;
			}
			
			if (serverInfoValue == null) {
				RGNotificationUtil.getInstance().notifiy(Long.parseLong(friendFacebookId), timestamp);
				return;
			}
			
			String streamingServerIpAddress = serverInfoValue.getHost();
			int streamingServerPort = serverInfoValue.getPort();
			
			// start call.
			RGTalkStateManager.getInstance().initState();
			RGTalkStateManager.getInstance().setCaller(false);
			RGTalkStateManager.getInstance().setCallId(callId);
			RGTalkStateManager.getInstance().setFriendFacebookId(friendFacebookId);
			RGTalkStateManager.getInstance().setFriendDeviceId(friendDeviceId);
			RGTalkStateManager.getInstance().setMyDeviceId(myDeviceId);
			RGTalkStateManager.getInstance().setStreamingServerIpAddress(streamingServerIpAddress);
			RGTalkStateManager.getInstance().setStreamingServerPort(streamingServerPort);
			// RINGING is set after all the call fields, whereas the socket path sets it right
			// after initState.
			RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_RINGING);
			
			Intent nextActivityIntent = new Intent(this, RGIncomingCallActivity.class);
			nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extras are set one by one because the push uses different keys (caller_fb_id,
			// call_id, target_device_id) from the EXTRA_ names the activity reads.
			nextActivityIntent.putExtra(RGApplication.EXTRA_FRIEND_FACEBOOK_ID, friendFacebookId);
			nextActivityIntent.putExtra(RGApplication.EXTRA_CALL_ID, callId);
			nextActivityIntent.putExtra(RGApplication.EXTRA_FRIEND_DEVICE_ID, friendDeviceId);
			
			this.startActivity(nextActivityIntent);
		}
	}
	
	/**
	 * Get streaming server Host and port.
	 * 
	 * @return StreamingServer values.
	 * @throws RGNotExistDeviceIdException 
	 * @throws RGNotExistFacebookIdException 
	 * @throws JSONException 
	 * @throws RGInvalidCertificateException 
	 * @throws RGHttpClientException 
	 * @throws RGUpdataRequiredException 
	 */
	private RGServerInfoValue __getServerInfoValue() throws 
			RGNotExistFacebookIdException, 
			RGNotExistDeviceIdException, 
			RGHttpClientException, 
			RGInvalidCertificateException, 
			JSONException, 
			RGUpdataRequiredException {
		
		RGServerInfoValue serverInfoValue = null;
		
		// Host, port and expiry form a cache. It is used only if all three are present and the
		// current time is still before the expiry.
		Long expirationDate = (Long)RGDatastoreManager.getInstance().getValue("streaming_server_expiration_date");
		String streamingServerHost = (String)RGDatastoreManager.getInstance().getValue("streaming_server_host");
		Integer streamingServerPort = (Integer)RGDatastoreManager.getInstance().getValue("streaming_server_port");
		
		long currentTimeMillSec = System.currentTimeMillis();
		// Any missing cache entry, or a current time at or past the expiry, forces a fresh connect
		// request.
		if (streamingServerHost == null || streamingServerPort == null || expirationDate == null || currentTimeMillSec >= expirationDate) {

			Map<Object, Object> params = new HashMap<Object, Object>();

			Long facebookId = (Long)RGDatastoreManager.getInstance().getValue("facebook_user_id");
			if (facebookId == null) {
				// Without a stored user id or device id the request cannot be built, so a specific
				// exception is thrown before any network call.
				throw new RGNotExistFacebookIdException();
			}
			
			byte[] deviceId = (byte[])RGDatastoreManager.getInstance().getValue("device_id");
			if (deviceId == null) {
				throw new RGNotExistDeviceIdException();
			}
			
			String version = RGVersion.getInstance().getVersionName();
			
			params.put("fb_user_id", String.valueOf(facebookId));
			params.put("device_id", deviceId);
			params.put("droidver", version);
			
			String jsonResult = RGHttpClient.getInstance().connect(params);
			
			boolean updateRequired = RGJson2Value.getInstance().updateRequired(jsonResult);
			if (updateRequired == true) {
				// The app version that needs updating is recorded under "update_required". The
				// cache is left untouched before the exception is thrown.
				RGDatastoreManager.getInstance().setValue("update_required", version);
				throw new RGUpdataRequiredException();
			}
			
			serverInfoValue = RGJson2Value.getInstance().toStreamingServerInfo(jsonResult);
			
			// The fresh host and port replace the cached ones, and the new expiry is written after
			// them.
			RGDatastoreManager.getInstance().setValue("streaming_server_host", serverInfoValue.getHost());
			RGDatastoreManager.getInstance().setValue("streaming_server_port", serverInfoValue.getPort());
			
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the cache lasts one
			// day from the moment of this fetch.
			long appendMillSec = 24 * 60 * 60 * 1000;
			expirationDate = System.currentTimeMillis() + appendMillSec;
			
			RGDatastoreManager.getInstance().setValue("streaming_server_expiration_date", expirationDate);
		}
		else {

			// The cache is still valid, so the value is built from the stored host and port
			// without any network call.
			serverInfoValue = new RGServerInfoValue(streamingServerHost, streamingServerPort);
		}

		return serverInfoValue;
	}
}
