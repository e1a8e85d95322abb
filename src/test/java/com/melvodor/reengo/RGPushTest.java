/*
 * Drives the app's push handling under Robolectric by broadcasting the intents the C2DM service
 * would send. It then checks stored values, started activities, posted notifications and the
 * broadcasts the app sends in reply. Cleanup goes to RGTestSupport after each test. __push waits
 * until the app has rebroadcast the push as ACTION_RECEIVE, so a test's checks run only after that
 * point.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.BEN;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static com.melvodor.reengo.RGTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvodor.reengo.activity.RGIncomingCallActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.notification.RGNotificationUtil;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C2DM registration and push calls, played as Google's service would send them; boot. */
@RunWith(RobolectricTestRunner.class)
public class RGPushTest {

	/**
	 * Cleanup goes to RGTestSupport after each test, because these tests share instances reached
	 * through getInstance(), such as the datastore.
	 */
	@After
	public void tearDown() {
		RGTestSupport.tearDown();
	}

	/**
	 * Scans every broadcast Robolectric has recorded and reports whether any carried the given
	 * action. The record is never cleared here, so a broadcast sent earlier in the same test still
	 * counts.
	 */
	private static boolean __sent(String action) {
		for (Intent intent : shadowOf(RGTestSupport.app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a C2DM RECEIVE intent for a call from BEN, with the app's package as its category.
	 * The target device id is Base64 text of the raw bytes, and the timestamp is in whole seconds:
	 * 125,999 ms becomes "125" by integer division. The method then waits for the app's
	 * ACTION_RECEIVE broadcast so callers inspect results only after it.
	 */
	private static void __push(byte[] deviceId, long timestampMillis) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory("com.melvodor.reengo");
		intent.putExtra("method", "call");
		intent.putExtra("call_id", "push-call");
		intent.putExtra("caller_fb_id", String.valueOf(BEN));
		intent.putExtra("target_device_id", Base64.encodeBase64String(deviceId));
		intent.putExtra("timestamp", String.valueOf(timestampMillis / 1000));
		RGTestSupport.app().sendBroadcast(intent);
		waitFor(() -> __sent("com.melvodor.reengo.intent.ACTION_RECEIVE"));
	}

	/**
	 * Counts the notifications currently posted through the shadow NotificationManager. The tests
	 * use it to tell a call shown on screen (0) from a missed one (1).
	 */
	private static int __notifications() {
		return shadowOf((NotificationManager) RGTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
	}

	@Test
	public void registrationIsStoredOnlyAfterTheServersOk() throws Exception {
		// the app asked C2DM for an id when it started
		Intent register = shadowOf(RGTestSupport.app()).getNextStartedService();
		// The start-up request must go to the Google services package, carry a PendingIntent under
		// "app" and name the sender account.
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		assertEquals("c2dm-sender@sender.example", register.getStringExtra("sender"));

		// a device the server does not know is refused
		RGTestSupport.server();
		RGTestSupport.signIn();
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", "c2dm-id-1");
		RGTestSupport.app().sendBroadcast(registration);
		waitFor(() -> __sent("com.melvodor.reengo.intent.ACTION_REGISTERED"));
		// ACTION_REGISTERED is sent even when the server refuses, so this null is what separates a
		// refused registration from an accepted one.
		assertNull(RGDatastoreManager.getInstance().getValue("c2dm_register_id"));

		// Registers this device with the server directly, using ME and the device id the app
		// already stored, so the same REGISTRATION broadcast is accepted when sent again.
		new RGPhone(RGTestSupport.ME, (byte[]) RGDatastoreManager.getInstance().getValue("device_id")).post("register", "fb_access_token", "t");
		RGTestSupport.app().sendBroadcast(registration);
		waitFor(() -> "c2dm-id-1".equals(RGDatastoreManager.getInstance().getValue("c2dm_register_id")));

		// An "unregistered" extra on a REGISTRATION intent must remove the stored id again.
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		unregistered.putExtra("unregistered", "com.melvodor.reengo");
		RGTestSupport.app().sendBroadcast(unregistered);
		waitFor(() -> RGDatastoreManager.getInstance().getValue("c2dm_register_id") == null);
	}

	@Test
	public void pushCallOpensTheIncomingCallScreen() throws Exception {
		RGTestSupport.signInAndRegister();
		byte[] deviceId = (byte[]) RGDatastoreManager.getInstance().getValue("device_id");
		__push(deviceId, System.currentTimeMillis());
		// peekNextStartedActivity reads the queued intent without removing it, leaving it for
		// launchNext below.
		Intent next = shadowOf(RGTestSupport.app()).peekNextStartedActivity();
		assertEquals("push-call", next.getStringExtra("extra_call_id"));
		RGIncomingCallActivity incoming = launchNext(RGIncomingCallActivity.class);
		assertFalse(incoming.isFinishing());
		// A call shown on screen posts no missed-call notification.
		assertEquals(0, __notifications());
		incoming.findViewById(R.id.rg_incoming_call_decline).performClick();
		// waitFor also covers finishing that happens after the click has returned.
		waitFor(() -> incoming.isFinishing());
	}

	@Test
	public void oldPushOnlyLogsAMissedCallAndNotifies() throws Exception {
		RGTestSupport.signInAndRegister();
		// The push's timestamp is two minutes old (120,000 ms back, 120 s in the push). Such a
		// push must be logged as a MISS and notified, and no activity is started.
		__push((byte[]) RGDatastoreManager.getInstance().getValue("device_id"), System.currentTimeMillis() - 2 * 60 * 1000);
		assertEquals(1, __notifications());
		assertEquals("MISS", RGDatastoreManager.getInstance().getCallLog(true).get(0).getStatue());
		assertNull(shadowOf(RGTestSupport.app()).getNextStartedActivity());

		// a missed call from another friend opens that friend
		RGNotificationUtil.getInstance().notifiy(RGTestSupport.DAN);
		NotificationManager manager = (NotificationManager) RGTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent open = shadowOf(manager).getAllNotifications().get(0).contentIntent;
		// The first notification's content intent must carry DAN's id; the default -1 makes a
		// missing extra fail the check.
		assertEquals(RGTestSupport.DAN, shadowOf(open).getSavedIntent().getLongExtra("extra_friend_facebook_id", -1));
	}

	@Test
	public void pushForAnotherDeviceIsIgnored() throws Exception {
		RGTestSupport.signInAndRegister();
		// These three bytes match no stored device id, so the push must leave no log entry, no
		// notification and no started activity.
		__push(new byte[] { 9, 9, 9 }, System.currentTimeMillis());
		assertTrue(RGDatastoreManager.getInstance().getCallLog(false).isEmpty());
		assertEquals(0, __notifications());
		assertNull(shadowOf(RGTestSupport.app()).getNextStartedActivity());
	}

	@Test
	public void bootAsksForTheBackgroundService() throws Exception {
		// BOOT_COMPLETED must lead the app to broadcast START_BACKGROUND_SERVICE_IF_NECESSARY. The
		// loop below then checks that every such broadcast was limited to the app's own package.
		RGTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> __sent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY"));
		// for this app alone
		for (Intent intent : shadowOf(RGTestSupport.app()).getBroadcastIntents()) {
			if ("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY".equals(intent.getAction())) {
				assertEquals("com.melvodor.reengo", intent.getPackage());
			}
		}
	}
}
