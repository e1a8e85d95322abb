/*
 * Answers a broadcast by sending the app-internal START_BACKGROUND_SERVICE_IF_NECESSARY action,
 * limited to this package. It carries "extra_start_calling", set from whether the talk state
 * manager currently reports isReengging.
 */
package com.melvodor.reengo.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvodor.reengo.talk.RGTalkStateManager;

public class RGRebootCallHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY");
		boolean isComebackMyself = RGTalkStateManager.getInstance().isReengging();
		i.putExtra("extra_start_calling", isComebackMyself);
		// delivered to this app alone
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

}
