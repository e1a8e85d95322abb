package com.melvodor.reengo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.network.api.socket.RGSocketClient;
import com.melvodor.reengo.talk.RGAudioManager;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import reengoserver.RGServer;

/**
 * Helpers for the tests: the server replacement on the API URL's port, waiting with the main
 * looper running, and stored sign-in data.
 */
public final class RGTestSupport {
	public static final long ME = 100001L;
	public static final long BEN = 100002L;
	public static final long CARLA = 100003L;
	public static final long DAN = 100004L;
	public static final int SIGNALLING_PORT = 18081;

	private static RGServer _server;
	private static final Set<Intent> SERVICES_RUN = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	private RGTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The server replacement, started once per JVM on the port of the app's API URL. */
	public static synchronized RGServer server() throws Exception {
		if (_server == null) {
			int port = Uri.parse(app().getString(R.string.api_url)).getPort();
			_server = RGServer.start(port, SIGNALLING_PORT, "0.3.0");
		}
		return _server;
	}

	/** Stops the server replacement; the next server() starts it again. */
	public static synchronized void stopServer() {
		if (_server != null) {
			_server.stop();
			_server = null;
		}
	}

	/** Starts the server replacement anew, telling devices older than oldestVersion to update. */
	public static synchronized RGServer restartServer(String oldestVersion) throws Exception {
		stopServer();
		int port = Uri.parse(app().getString(R.string.api_url)).getPort();
		_server = RGServer.start(port, SIGNALLING_PORT, oldestVersion);
		return _server;
	}

	/** The message of the alert dialog shown last. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses the positive button of the alert dialog shown last. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's services that it asked for since the last call, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		List<Intent> started = shadowOf(app()).getAllStartedServices();
		for (Intent intent : started) {
			if (intent.getComponent() != null && SERVICES_RUN.add(intent)) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper and the started services until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(10, condition);
	}

	public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity that the app starts. */
	public static Intent nextStartedActivity() throws Exception {
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return intent[0];
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// the services that the screen asked for run before anything else happens
		runStartedServices();
		return controller.get();
	}

	public static <T extends Activity> T launchNext(Class<T> cls) throws Exception {
		Intent intent = nextStartedActivity();
		assertNotNull(intent.getComponent());
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	public static RGFacebookUserValue user(long uid, String first, String last) {
		return new RGFacebookUserValue(uid, first, null, last, first + " " + last, null,
				"http://127.0.0.1:1/pic/" + uid, "http://127.0.0.1:1/pic/" + uid, null, null, null, null);
	}

	/** Stores a signed-in user with three friends, Ben and Dan being app users. */
	public static byte[] signIn() {
		RGDatastoreManager datastore = RGDatastoreManager.getInstance();
		datastore.setFacebookUsers(Arrays.asList(user(ME, "Aiko", "Sato")), true);
		datastore.setFacebookUsers(Arrays.asList(user(BEN, "Ben", "Adams"), user(CARLA, "Carla", "Brown"), user(DAN, "Dan", "Baker")), false);
		datastore.setUserMetaInfo(Arrays.asList(BEN, DAN), "REENGO_USER");
		byte[] deviceId = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		datastore.setValue("access_token", "stand-in-access-token");
		// as the splash screen hands the stored token on
		RGFacebook.getInstance().setAccessToken("stand-in-access-token");
		datastore.setValue("device_id", deviceId);
		datastore.setValue("facebook_user_id", ME);
		datastore.setValue("is_signined", true);
		return deviceId;
	}

	/** Stores a signed-in user as signIn does and registers its device on the server. */
	public static RGPhone signInAndRegister() throws Exception {
		server();
		RGPhone me = new RGPhone(ME, signIn());
		me.post("register", "fb_access_token", "stand-in-access-token");
		return me;
	}

	/** Ends what a test left running in the app's singletons. */
	public static void tearDown() {
		SERVICES_RUN.clear();
		RGSocketClient.getInstance().close();
		RGAudioManager.getInstance().stop();
		RGTalkStateManager.getInstance().initState();
		RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);
	}

	public static List<RGFacebookUserValue> friends() {
		return RGDatastoreManager.getInstance().getFacebookUsers(false);
	}
}
