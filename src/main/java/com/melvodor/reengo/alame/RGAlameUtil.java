/*
 * Schedules and cancels two repeating wake-up alarms, each of which starts a service: one sends
 * keep-alives and one updates friend data. The single shared instance keeps the AlarmManager and
 * PendingIntent for each alarm, so a later call can cancel exactly the alarm it set. Each set
 * method cancels any earlier alarm before it schedules again. Each stop method cancels the alarm
 * and clears both fields, so the next set builds a fresh PendingIntent.
 */
package com.melvodor.reengo.alame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvodor.reengo.service.RGSendKeepAliveService;
import com.melvodor.reengo.service.RGUpdateFriendDataService;

public class RGAlameUtil {
	private static RGAlameUtil _instance = new RGAlameUtil();	
	/**
	 * 50000 ms is 50 seconds, used both as the first delay and as the repeat period of the
	 * keep-alive alarm.
	 */
	private static int KEEPALIVE_INTERVAL = 50000;
	/**
	 * 3600000 ms is one hour, used only as the first delay; the friend-data alarm then repeats at
	 * AlarmManager.INTERVAL_HALF_DAY.
	 */
	private static int UPDATE_FRIENDS_INTERVAL = 3600000;
	
	private RGAlameUtil(){}
	public static RGAlameUtil getInstance(){
		return _instance;
	}
	
	private AlarmManager _sendKeepAliveAlrmManager;
	private PendingIntent _sendKeepAliveSender;
	

	private AlarmManager _updateFriendDataAlrmManager;
	private PendingIntent _updateFriendDataSender;
	
	public void setSendKeepAliveAlame(Context context){
		Intent intent = new Intent(context,RGSendKeepAliveService.class);

		// The PendingIntent is built once and reused, so the cancel below matches the alarm set
		// earlier. Both alarms use request code 0, but their intents name different services, so
		// they stay distinct.
		if(_sendKeepAliveSender == null)_sendKeepAliveSender = PendingIntent.getService(context, 0, intent, 0);

		// On the first call there is no earlier alarm to cancel.
		if(_sendKeepAliveAlrmManager != null){
			_sendKeepAliveAlrmManager.cancel(_sendKeepAliveSender);
		}
		_sendKeepAliveAlrmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = System.currentTimeMillis() + KEEPALIVE_INTERVAL;
		_sendKeepAliveAlrmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 
				KEEPALIVE_INTERVAL, _sendKeepAliveSender);
	}
	
	/**
	 * Schedules the friend-data update service: the first run comes after 1 hour, then it repeats
	 * every 12 hours. Calling it again replaces the earlier alarm.
	 */
	public void setUpdateFriendDataAlame(Context context){

		Intent intent = new Intent(context, RGUpdateFriendDataService.class);

		if(_updateFriendDataSender == null)_updateFriendDataSender = PendingIntent.getService(context, 0, intent, 0);

		if(_updateFriendDataAlrmManager != null){
			_updateFriendDataAlrmManager.cancel(_updateFriendDataSender);
		}
		_updateFriendDataAlrmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long firstTime = System.currentTimeMillis() + UPDATE_FRIENDS_INTERVAL;
		_updateFriendDataAlrmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 
				AlarmManager.INTERVAL_HALF_DAY, _updateFriendDataSender);

	}
	
	public void stopSendKeepAliveAlame(){
		if(_sendKeepAliveAlrmManager != null
				&& _sendKeepAliveSender != null){
			_sendKeepAliveAlrmManager.cancel(_sendKeepAliveSender);
		}
		// Clearing both fields makes the next set call build a new PendingIntent from its own
		// context.
		_sendKeepAliveAlrmManager = null;
		_sendKeepAliveSender = null;
	}
	
	public void stopUpdateFriendDataAlame(){
		if(_updateFriendDataAlrmManager != null
				&& _updateFriendDataSender != null){
			_updateFriendDataAlrmManager.cancel(_updateFriendDataSender);
		}
		_updateFriendDataAlrmManager = null;
		_updateFriendDataSender = null;
	
	}
}
