/*
 * Starts or stops the app's call socket connection on request, chosen by the int extra EXTRA_MODE.
 * Starting connects RGSocketClient and schedules keep-alive alarms. On old platforms with no
 * stored C2DM registration id it also moves the service to the foreground. Stopping closes the
 * socket and ends the service.
 */
package com.melvodor.reengo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.melvodor.reengo.R;
import com.melvodor.reengo.activity.RGCallHostActivity;
import com.melvodor.reengo.alame.RGAlameUtil;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.network.api.socket.RGSocketClient;

public class RGCallHandlerService extends Service {

	public static final String EXTRA_MODE = "mode";
	public static final int MODE_START = 0;
	public static final int MODE_STOP = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent, as on a system restart, counts as MODE_START, as does a missing extra or
		// any value other than MODE_STOP.
		int mode = MODE_START;
		if (intent != null) {
			mode = intent.getIntExtra(EXTRA_MODE, MODE_START);
		}
		
		// The keep-alive alarm is cancelled before the switch, so a stop leaves none pending and a
		// start schedules it again from scratch.
		RGAlameUtil.getInstance().stopSendKeepAliveAlame();
		switch(mode) {
		case MODE_STOP:
			RGSocketClient.getInstance().close();
			stopSelf();
			break;
		default:
			RGSocketClient.getInstance().connect();
			RGAlameUtil.getInstance().setSendKeepAliveAlame(getApplicationContext());
			Notification notification = new Notification(
					R.drawable.icon_head,
					getString(R.string.app_name),
					System.currentTimeMillis());

			Intent notiIntentIntent = new Intent(getApplication(), RGCallHostActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplication(), 0, notiIntentIntent, 0);
			notification.setLatestEventInfo(
					getApplication(),
					getString(R.string.app_name),
					getString(R.string.call_handler),
					pendingIntent);
			// サービスをフォアグランドにしてOSにkillされないようにする。
			String c2dmRegisterId = (String) RGDatastoreManager.getInstance().getValue("c2dm_register_id");
			// The service goes to the foreground only when no registration id is stored (null or
			// empty) and the API level is at most ECLAIR_MR1 (7). In every other case the
			// notification built above is never used.
			if ((  c2dmRegisterId == null
			   || c2dmRegisterId.equals(""))
			   && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				startForeground(R.string.app_name, notification);
			}
		}
	}

}
