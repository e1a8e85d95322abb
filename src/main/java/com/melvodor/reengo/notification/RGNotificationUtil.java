/*
 * Posts a single status-bar notice about a friend, built from the datastore user record, and
 * tapping it opens the friend detail screen. The singleton must get init with a Context before
 * notifiy or remove is called, because both use the Context and NotificationManager that init
 * stores. notifiy cancels every notice this manager has shown before it posts, so only the latest
 * one stays visible, and remove clears them all.
 */
package com.melvodor.reengo.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.melvodor.reengo.R;
import com.melvodor.reengo.activity.RGFriendDetailActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.value.RGFacebookUserValue;

public class RGNotificationUtil {
	private static RGNotificationUtil _instance = new RGNotificationUtil();
	
	private Context _context;
	private NotificationManager _manager;
	
	private RGNotificationUtil() {
		// do nothing
	}
	
	public static RGNotificationUtil getInstance() {
		return _instance;
	}
	
	public void init(Context context) {
		_context = context;
		_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Stamps the notice with the current wall-clock time in milliseconds.
	 */
	public void notifiy(long facebookId) {
		notifiy(facebookId, System.currentTimeMillis());
	}
	
	public void notifiy(long facebookId, long time) {
		RGFacebookUserValue user = RGDatastoreManager.getInstance().getFacebookUser(facebookId);
		// Fills the string resource's placeholder with the user's name, and the same text serves
		// as both the ticker and the custom layout's message.
		String message = _context.getString(R.string.missed_from, user.getName());
		
		Notification notification = new Notification(R.drawable.icon_head, message, time);
		RemoteViews views = new RemoteViews(_context.getPackageName(), R.layout.rg_notification);
		views.setImageViewResource(R.id.image, R.drawable.icon_head);
		views.setTextViewText(R.id.message, message);
		notification.contentView = views;
		
		Intent intent = new Intent(_context, RGFriendDetailActivity.class);
		// The friend detail screen gets the user's uid and a flag saying it was opened from this
		// notice.
		intent.putExtra("extra_friend_facebook_id", user.getUid());
		intent.putExtra("extra_run_from_notification", true);
		// Request code 0 means every call targets the same PendingIntent slot, so the later call
		// replaces the earlier extras.
		PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		
		_manager.cancelAll();
		// A fixed notification id, so a later post under it replaces the earlier one instead of
		// adding to it.
		_manager.notify(R.string.all, notification);
	}
	
	public void remove() {
		_manager.cancelAll();
	}
}
