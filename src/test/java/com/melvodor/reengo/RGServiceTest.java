/*
 * Starts the app's services directly with Robolectric and checks what they do to RGServer, the
 * datastore and the screens. RGCallHandlerService takes its mode from an intent extra. Keep-alives
 * are counted per device on the server. tearDown also restarts the server at "0.3.0", because one
 * test raises it to "0.4.0" and that must not carry into later tests.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.CARLA;
import static com.melvodor.reengo.RGTestSupport.ME;
import static com.melvodor.reengo.RGTestSupport.launch;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static com.melvodor.reengo.RGTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvodor.reengo.activity.RGAccountActivity;
import com.melvodor.reengo.activity.RGFriendListActivity;
import com.melvodor.reengo.activity.RGLoginActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.service.RGCallHandlerService;
import com.melvodor.reengo.service.RGSendKeepAliveService;
import com.melvodor.reengo.service.RGUpdateFriendDataService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reengoserver.RGServer;

/** Background service, keep-alive, friend refresh, logout, update required. */
@RunWith(RobolectricTestRunner.class)
public class RGServiceTest {

	@After
	public void tearDown() throws Exception {
		RGTestSupport.tearDown();
		RGTestSupport.restartServer("0.3.0");
	}

	/**
	 * Calls create and then one startCommand with flags 0 and start id 1, passing the mode under
	 * EXTRA_MODE.
	 */
	private static void __startService(int mode) {
		Intent intent = new Intent(RGTestSupport.app(), RGCallHandlerService.class);
		intent.putExtra(RGCallHandlerService.EXTRA_MODE, mode);
		Robolectric.buildService(RGCallHandlerService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * True if any broadcast recorded so far in this test had the action.
	 */
	private static boolean __broadcastSent(String action) {
		for (Intent intent : shadowOf(RGTestSupport.app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void serviceConnectsSocketAndKeepsItAlive() throws Exception {
		RGPhone me = RGTestSupport.signInAndRegister();
		RGServer server = RGTestSupport.server();
		// The count is read before the start, so later checks are relative to whatever
		// signInAndRegister already sent.
		int keepAlives = server.keepAlives(me.deviceId);
		__startService(RGCallHandlerService.MODE_START);
		waitFor(() -> __broadcastSent("com.melvodor.reengo.intent.action.TCP_OK"));
		// the socket is bound to this device: its first keep-alive follows the server's ok
		waitFor(() -> server.keepAlives(me.deviceId) == keepAlives + 1);

		// One run of RGSendKeepAliveService must add exactly one keep-alive for this device.
		Robolectric.buildService(RGSendKeepAliveService.class).create().startCommand(0, 1);
		waitFor(() -> server.keepAlives(me.deviceId) == keepAlives + 2);

		// stopped, the socket task ends and another phone can no longer reach this one
		__startService(RGCallHandlerService.MODE_STOP);
		// Ben registers with device byte 7 and calls ME. waitFor retries until the server answers
		// "no target found", allowing for the time the socket task takes to end.
		RGPhone ben = new RGPhone(RGTestSupport.BEN, new byte[] { 7 });
		ben.post("register", "fb_access_token", "ben-token");
		waitFor(() -> ben.post("call", "target_fb_id", String.valueOf(ME)).contains("no target found"));
		// a stop is no failure: nothing asks for the service again
		assertFalse(__broadcastSent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY"));
	}

	@Test
	public void friendRefreshMarksNewAppUsers() throws Exception {
		RGTestSupport.signInAndRegister();
		// Carla is stored with an old last name and no mark. She then registers on the server with
		// device byte 9.
		RGDatastoreManager.getInstance().setFacebookUsers(Arrays.asList(RGTestSupport.user(CARLA, "Carla", "Old")), false);
		new RGPhone(CARLA, new byte[] { 9 }).post("register", "fb_access_token", "carla-token");

		// One run of the refresh service must mark her REENGO_USER and replace the stored name
		// with "Carla Brown".
		Robolectric.buildService(RGUpdateFriendDataService.class).create().startCommand(0, 1);
		waitFor(() -> RGDatastoreManager.getInstance().getMetaInfoFromUser(CARLA).contains("REENGO_USER"));
		assertEquals("Carla Brown", RGDatastoreManager.getInstance().getFacebookUser(CARLA).getName());
	}

	@Test
	public void logoutEmptiesTheDatastoreAndShowsLogin() throws Exception {
		RGTestSupport.signIn();
		RGAccountActivity account = launch(RGAccountActivity.class, null);
		// Logout asks first, and the dialog warns that favourites and history go.
		account.findViewById(R.id.rg_account_logout).performClick();
		assertEquals(account.getString(R.string.remove_all_favorites_and_history_data_after_logout), RGTestSupport.dialogMessage());
		RGTestSupport.confirm();

		// Once confirmed, the login screen is next and the account screen finishes. Stored users
		// and friends are emptied, and the access token is removed.
		launchNext(RGLoginActivity.class);
		assertTrue(account.isFinishing());
		assertTrue(RGDatastoreManager.getInstance().getFacebookUsers(true).isEmpty());
		assertTrue(RGTestSupport.friends().isEmpty());
		assertEquals(null, RGDatastoreManager.getInstance().getValue("access_token"));
	}

	@Test
	public void updateRequiredShowsTheDialogOnEveryScreen() throws Exception {
		// The server is restarted at 0.4.0 before sign-in, so every request the app makes in this
		// test reaches that version.
		RGTestSupport.restartServer("0.4.0");
		RGTestSupport.signInAndRegister();
		org.robolectric.android.controller.ActivityController<RGFriendListActivity> controller =
				Robolectric.buildActivity(RGFriendListActivity.class).setup();
		RGFriendListActivity contacts = controller.get();
		String message = contacts.getString(R.string.newer_version_reengo_is_now_available);
		// the screen went to the back and came to the front again
		controller.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		RGTestSupport.runStartedServices();
		__startService(RGCallHandlerService.MODE_START);
		waitFor(() -> message.equals(RGTestSupport.dialogMessage()));
		assertEquals("0.3.0", RGDatastoreManager.getInstance().getValue("update_required"));

		// Clearing Robolectric's record of dialogs means the next check sees only what the account
		// screen shows when it launches.
		org.robolectric.shadows.ShadowAlertDialog.reset();
		launch(RGAccountActivity.class, null);
		assertEquals(message, RGTestSupport.dialogMessage());
	}
}
