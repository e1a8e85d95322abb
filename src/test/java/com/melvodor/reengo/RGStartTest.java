/*
 * Checks the app's start under Robolectric. With nothing stored, the splash screen leads to the
 * login screen. Stored data of version "0.3" is rewritten when the app starts. A signed-in start
 * leads to the tab host. The launching tests start the splash activity, then launchNext waits up
 * to ten seconds for the activity it starts and fails if its class differs.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.launch;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvodor.reengo.activity.RGCallHostActivity;
import com.melvodor.reengo.activity.RGLoginActivity;
import com.melvodor.reengo.activity.RGFriendListActivity;
import com.melvodor.reengo.activity.RGSplashActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.view.RGCustomTabIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** The start, from the launcher screen to the login screen or the tab host. */
@RunWith(RobolectricTestRunner.class)
public class RGStartTest {

	/**
	 * Runs after every test, because the socket client, audio manager and talk state are
	 * singletons that would carry one test's state into the next.
	 */
	@After
	public void tearDown() {
		RGTestSupport.tearDown();
	}

	@Test
	public void startsAtLoginScreenWhenNobodySignedIn() throws Exception {
		launch(RGSplashActivity.class, null);
		RGLoginActivity login = launchNext(RGLoginActivity.class);
		Button button = (Button) login.findViewById(R.id.rg_login_button);
		assertEquals(login.getString(R.string.login_via_facebook), button.getText().toString());
	}

	@Test
	public void startsAnewAfterAStoredVersionOfAnotherForm() throws Exception {
		RGTestSupport.signIn();
		RGDatastoreManager.getInstance().setValue("version", "0.3");
		// Running onCreate again over the stored "0.3" must leave the version "0.3.0" and remove
		// the facebook_user_id that signIn stored.
		RGTestSupport.app().onCreate();
		assertEquals("0.3.0", RGDatastoreManager.getInstance().getValue("version"));
		assertEquals(null, RGDatastoreManager.getInstance().getValue("facebook_user_id"));
	}

	@Test
	public void startsAtContactsTabWhenSignedIn() throws Exception {
		RGTestSupport.server();
		RGTestSupport.signIn();
		launch(RGSplashActivity.class, null);
		RGCallHostActivity host = launchNext(RGCallHostActivity.class);
		ShadowTabHost tabs = shadowOf(host.getTabHost());
		String[] tags = { "Favorites", "call_log", "Contacts", "Account" };
		String[] labels = { "Favorites", "Recents", "Contacts", "Account" };
		// Tags and labels pair by index, so the tab tagged "call_log" must read "Recents".
		for (int i = 0; i < tags.length; i++) {
			View indicator = shadowOf(tabs.getSpecByTag(tags[i])).getIndicatorAsView();
			assertTrue(indicator instanceof RGCustomTabIndicator);
			assertEquals(labels[i], ((TextView) indicator.findViewById(R.id.text)).getText().toString());
		}
		assertEquals(RGFriendListActivity.class.getName(),
				shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
	}
}
