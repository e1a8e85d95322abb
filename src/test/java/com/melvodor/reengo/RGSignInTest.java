/*
 * Walks the login screen through sign-in against the local server under Robolectric. It checks
 * what gets stored, which screens start or finish, and whether the friend refresh is scheduled.
 * Failing paths are driven in three ways: a cancelled Facebook login result, a token replaced
 * after the button is pressed, and no server running.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.BEN;
import static com.melvodor.reengo.RGTestSupport.CARLA;
import static com.melvodor.reengo.RGTestSupport.launch;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static com.melvodor.reengo.RGTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.melvodor.reengo.activity.RGCallHostActivity;
import com.melvodor.reengo.activity.RGLoginActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.service.RGUpdateFriendDataService;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Sign in with the Facebook stand-in against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RGSignInTest {

	@After
	public void tearDown() {
		RGTestSupport.tearDown();
	}

	@Test
	public void signsInAndMarksFriendsWhoUseTheApp() throws Exception {
		RGTestSupport.server();
		// Ben registers first, so the sign-in that follows finds one friend who already uses the
		// app.
		new RGPhone(BEN, new byte[] { 42 }).post("register", "fb_access_token", "ben-token");

		RGLoginActivity login = launch(RGLoginActivity.class, null);
		login.findViewById(R.id.rg_login_button).performClick();
		// A successful login starts the call host and finishes the login screen.
		RGCallHostActivity host = launchNext(RGCallHostActivity.class);
		assertTrue(login.isFinishing());

		RGDatastoreManager datastore = RGDatastoreManager.getInstance();
		assertEquals(Boolean.TRUE, datastore.getValue("is_signined"));
		assertEquals(Long.valueOf(RGTestSupport.ME), datastore.getValue("facebook_user_id"));
		// All three friends are stored, but only Ben is marked as an app user; Carla never
		// registered and stays unmarked.
		assertEquals(3, RGTestSupport.friends().size());
		List<RGFacebookUserValue> reengoUsers = datastore.getReengoUsers();
		assertEquals(1, reengoUsers.size());
		assertEquals(BEN, reengoUsers.get(0).getUid());
		assertFalse(datastore.getMetaInfoFromUser(CARLA).contains("REENGO_USER"));

		// the friend refresh is scheduled
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
		boolean scheduled = false;
		// Scans every scheduled alarm for one whose PendingIntent targets
		// RGUpdateFriendDataService by class name; any match sets the flag.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			scheduled |= RGUpdateFriendDataService.class.getName().equals(
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
		assertTrue(scheduled);
	}

	@Test
	public void cancelledLoginLeavesTheLoginScreen() throws Exception {
		RGLoginActivity login = launch(RGLoginActivity.class, null);
		// the Facebook login screen was left with back: no data
		RGFacebook.getInstance().authorizeCallback(32665, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(login.isFinishing());
		assertEquals(null, shadowOf(RGTestSupport.app()).getNextStartedActivity());
	}

	@Test
	public void failsWhenFacebookRefusesTheToken() throws Exception {
		RGTestSupport.server();
		RGLoginActivity login = launch(RGLoginActivity.class, null);
		login.findViewById(R.id.rg_login_button).performClick();
		// the token expires before the app asks Facebook for the user
		RGFacebook.getInstance().setAccessToken("expired-token");
		// waitFor polls until the error dialog shows failed_to_connect; the user must not be
		// marked as signed in.
		waitFor(() -> login.getString(R.string.failed_to_connect).equals(RGTestSupport.dialogMessage()));
		assertEquals(null, RGDatastoreManager.getInstance().getValue("is_signined"));
	}

	@Test
	public void failsWhenTheServerIsNotRunning() throws Exception {
		// With the server stopped, the button ends in the same dialog, no device id is stored and
		// no screen starts.
		RGTestSupport.stopServer();
		RGLoginActivity login = launch(RGLoginActivity.class, null);
		login.findViewById(R.id.rg_login_button).performClick();
		waitFor(() -> login.getString(R.string.failed_to_connect).equals(RGTestSupport.dialogMessage()));
		assertEquals(null, RGDatastoreManager.getInstance().getValue("device_id"));
		assertEquals(null, shadowOf(RGTestSupport.app()).getNextStartedActivity());
	}
}
