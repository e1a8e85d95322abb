/*
 * Robolectric tests of calls between this app and a second phone, Ben, played by RGPhone against
 * the test server. Each test starts signed in and registered, with Ben registered over HTTP. Tests
 * that need Ben reachable connect his signalling socket first. Outgoing tests drive the friend
 * detail and calling screens and read what reaches Ben's socket. Incoming tests have Ben post
 * "call" and then drive the incoming call screen. Checks cover screen titles, the call log,
 * notifications and the audio mode. All waits poll through RGTestSupport.waitFor rather than
 * advancing a clock.
 */
package com.melvodor.reengo;

import static com.melvodor.reengo.RGTestSupport.BEN;
import static com.melvodor.reengo.RGTestSupport.ME;
import static com.melvodor.reengo.RGTestSupport.launch;
import static com.melvodor.reengo.RGTestSupport.launchNext;
import static com.melvodor.reengo.RGTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melvodor.reengo.activity.RGCallingActivity;
import com.melvodor.reengo.activity.RGFriendDetailActivity;
import com.melvodor.reengo.activity.RGIncomingCallActivity;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.talk.RGTalkStateManager;
import com.melvodor.reengo.value.RGCallLogValue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.value.Value;
import org.robolectric.RobolectricTestRunner;

/** Outgoing and incoming calls, the other phone played through the server. */
@RunWith(RobolectricTestRunner.class)
public class RGCallTest {
	private RGPhone _ben;

	@Before
	public void setUp() throws Exception {
		RGTestSupport.signInAndRegister();
		// Ben has a fixed two-byte device id, which is the id his socket registers with in
		// connect.
		_ben = new RGPhone(BEN, new byte[] { 42, 42 });
		// Registering Ben over HTTP lets the server know him before he calls or is called, even in
		// tests where his socket never connects.
		_ben.post("register", "fb_access_token", "ben-token");
	}

	@After
	public void tearDown() throws Exception {
		// Closing Ben's socket also ends his reader thread before the shared teardown runs.
		_ben.close();
		RGTestSupport.tearDown();
	}

	private static String __title(Activity activity) {
		// The title shows either a state text, such as prepare_to_call or connection_busy, or the
		// running talk time, such as "00:05".
		return ((TextView) activity.findViewById(R.id.rg_calling_title)).getText().toString();
	}

	/** Friend detail -> Start calling -> the calling screen, whose call reaches Ben. */
	private RGCallingActivity __callBen() throws Exception {
		Intent intent = new Intent(RGTestSupport.app(), RGFriendDetailActivity.class);
		intent.putExtra("extra_friend_facebook_id", BEN);
		// The start calling button is expected to open the calling screen, which launchNext then
		// picks up.
		launch(RGFriendDetailActivity.class, intent).findViewById(R.id.rg_friend_detail_start_calling).performClick();
		RGCallingActivity calling = launchNext(RGCallingActivity.class);
		// the background service connects, then the call is made
		waitFor(() -> !calling.getString(R.string.prepare_to_call).equals(__title(calling)));
		return calling;
	}

	/** Ben's phone calls this one, whose socket the background service connects. */
	private String __benCalls() throws Exception {
		Intent service = new Intent("com.melvodor.reengo.intent.action.START_BACKGROUND_SERVICE_IF_NECESSARY");
		service.putExtra("extra_start_calling", true);
		// extra_start_calling makes the background service connect this phone's socket. Ben's call
		// can reach this phone only after that.
		RGTestSupport.app().sendBroadcast(service);
		final String[] result = new String[1];
		// Ben posts "call" again and again until the answer contains "result", meaning the server
		// found this phone. The one-element array lets the lambda keep the last answer.
		waitFor(() -> (result[0] = _ben.post("call", "target_fb_id", String.valueOf(ME))).contains("result"));
		return result[0];
	}

	/** The talk time shown no longer counts once the screen has ended. */
	private static void __assertTalkTimerStopped(Activity activity) throws Exception {
		String shown = __title(activity);
		// Samples the title, waits 1.5 seconds (longer than one timer tick) and expects the same
		// text. A timer still running would have moved on by at least a second.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(shown, __title(activity));
	}

	private static List<android.app.Notification> __notifications() {
		// The Robolectric shadow of the notification manager lists every notification currently
		// posted.
		return shadowOf((NotificationManager) RGTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void outgoingCallTalksAndEnds() throws Exception {
		_ben.connect();
		RGCallingActivity calling = __callBen();
		// next waits up to ten seconds for Ben's "calling" message and fails the test otherwise.
		List<Value> ringing = _ben.next("calling");
		assertEquals(String.valueOf(ME), RGPhone.field(ringing, "caller_fb_id"));
		String callId = RGPhone.field(ringing, "call_id");

		_ben.post("answer", "call_id", callId);
		// A title from 00:01 to 00:09 shows the talk timer has run at least a second since Ben
		// answered.
		waitFor(() -> __title(calling).matches("00:0[1-9]"));
		// Ben is expected to get an "update" message during the talk.
		_ben.next("update");

		calling.findViewById(R.id.rg_calling_end).performClick();
		// Ending on this side must send "end" to Ben with the same call id he was rung with.
		assertEquals(callId, RGPhone.field(_ben.next("end"), "call_id"));
		waitFor(() -> calling.isFinishing());
		__assertTalkTimerStopped(calling);
		// the device's audio leaves call mode
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) calling.getSystemService(Context.AUDIO_SERVICE)).getMode());
		List<RGCallLogValue> logs = RGDatastoreManager.getInstance().getCallLog(BEN);
		// The newest log entry (index 0) records a successful call placed by this phone.
		assertEquals("SUCCESS", logs.get(0).getStatue());
		assertEquals("ME", logs.get(0).getCallMe());
	}

	@Test
	public void outgoingCallBusyEndedOrFallingBackAtTheOtherPhone() throws Exception {
		_ben.connect();
		RGCallingActivity calling = __callBen();
		_ben.post("busy", "call_id", RGPhone.field(_ben.next("calling"), "call_id"));
		waitFor(() -> calling.getString(R.string.connection_busy).equals(__title(calling)));

		// The talk state is set back to idle by hand before the second call is placed.
		RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_IDEL);
		RGCallingActivity second = __callBen();
		String callId = RGPhone.field(_ben.next("calling"), "call_id");
		_ben.post("answer", "call_id", callId);
		// Unlike the first test, 00:00 is accepted here: the talk only has to have started.
		waitFor(() -> __title(second).matches("00:0[0-9]"));
		_ben.post("end", "call_id", callId);
		// When Ben ends the call, the title shows the end text.
		waitFor(() -> second.getString(R.string.end).equals(__title(second)));

		// the other phone falls back with status false: the call ends
		RGCallingActivity third = __callBen();
		String thirdCallId = RGPhone.field(_ben.next("calling"), "call_id");
		_ben.post("answer", "call_id", thirdCallId);
		waitFor(() -> __title(third).matches("00:0[0-9]"));
		// A status of 0 is the false fallback. The screen shows failed_to_connect, and Ben then
		// receives "end" with the same call id.
		_ben.post("fallback", "call_id", thirdCallId, "status", 0);
		waitFor(() -> third.getString(R.string.failed_to_connect).equals(__title(third)));
		assertEquals(thirdCallId, RGPhone.field(_ben.next("end"), "call_id"));
	}

	@Test
	public void outgoingCallToOfflineFriendSaysSo() throws Exception {
		// Ben never connects in this test, so no socket exists to ring.
		RGCallingActivity calling = __callBen();
		// Ben's phone has no socket: the server answers no target found
		String offline = calling.getString(R.string.target_offline, "Ben Adams");
		waitFor(() -> offline.equals(RGTestSupport.dialogMessage()));
	}

	@Test
	public void incomingCallRingsAnswersTalksAndEnds() throws Exception {
		_ben.connect();
		// Splitting the answer on double quotes puts the first value at index 3. For example,
		// {"result":"call1"} gives {, result, :, call1, }, and index 3 is call1.
		String callId = __benCalls().split("\"")[3];
		RGIncomingCallActivity incoming = launchNext(RGIncomingCallActivity.class);
		ViewFlipper flipper = (ViewFlipper) incoming.findViewById(R.id.rg_incoming_call_view_flipper);
		// Child 0 is the ringing view; after answering, the flipper must show child 1.
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Ben Adams", ((TextView) incoming.findViewById(R.id.rg_incoming_call_name)).getText().toString());

		incoming.findViewById(R.id.rg_incoming_call_answer).performClick();
		assertEquals(callId, RGPhone.field(_ben.next("answer"), "call_id"));
		waitFor(() -> __title(incoming).matches("00:0[1-9]"));
		assertEquals(1, flipper.getDisplayedChild());

		incoming.findViewById(R.id.rg_calling_end).performClick();
		assertEquals(callId, RGPhone.field(_ben.next("end"), "call_id"));
		waitFor(() -> incoming.isFinishing());
		__assertTalkTimerStopped(incoming);
		assertEquals("SUCCESS", RGDatastoreManager.getInstance().getCallLog(BEN).get(0).getStatue());
	}

	@Test
	public void declinedCallEndsAtTheCaller() throws Exception {
		_ben.connect();
		__benCalls();
		RGIncomingCallActivity incoming = launchNext(RGIncomingCallActivity.class);
		// Declining must send "end" to Ben, close the screen and log the call as MISS.
		incoming.findViewById(R.id.rg_incoming_call_decline).performClick();
		_ben.next("end");
		waitFor(() -> incoming.isFinishing());
		assertEquals("MISS", RGDatastoreManager.getInstance().getCallLog(BEN).get(0).getStatue());
	}

	@Test
	public void callFromBlockedFriendIsIgnored() throws Exception {
		// Ben is marked as a blocked user before he calls. He only posts over HTTP, so his socket
		// is never connected.
		RGDatastoreManager.getInstance().setUserMetaInfo(BEN, "BLOCK_USER");
		__benCalls();
		// Waits until the app has broadcast TCP_CALLING, which shows the call arrived. The checks
		// below then prove it was dropped: no screen started and no log written.
		waitFor(() -> {
			for (Intent intent : shadowOf(RGTestSupport.app()).getBroadcastIntents()) {
				if ("com.melvodor.reengo.intent.action.TCP_CALLING".equals(intent.getAction())) {
					return true;
				}
			}
			return false;
		});
		assertNull(shadowOf(RGTestSupport.app()).getNextStartedActivity());
		assertTrue(RGDatastoreManager.getInstance().getCallLog(BEN).isEmpty());
	}

	@Test
	public void callWhileTalkingAnswersBusyAndNotifies() throws Exception {
		_ben.connect();
		// The off-hook state makes the app treat itself as already in a call when Ben rings.
		RGTalkStateManager.getInstance().setCurrentReengoState(RGTalkStateManager.REENGO_STATE_OFFHOOK);
		String callId = __benCalls().split("\"")[3];
		// One notification is expected, and Ben's socket must get "busy" with the call's id while
		// no incoming screen starts.
		waitFor(() -> __notifications().size() == 1);
		assertEquals(callId, RGPhone.field(_ben.next("busy"), "call_id"));
		assertNull(shadowOf(RGTestSupport.app()).getNextStartedActivity());
	}

	@Test
	public void unansweredCallNotifiesAndTheNotificationOpensTheFriend() throws Exception {
		__benCalls();
		RGIncomingCallActivity incoming = launchNext(RGIncomingCallActivity.class);
		// after 30 s of ringing
		RGTestSupport.waitFor(40, () -> __notifications().size() == 1);
		waitFor(() -> incoming.isFinishing());
		android.app.Notification notification = __notifications().get(0);
		assertEquals(incoming.getString(R.string.missed_from, "Ben Adams"), String.valueOf(notification.tickerText));

		// Opens the intent saved in the notification's PendingIntent. The friend detail screen for
		// Ben appears, and the notification is cleared.
		RGFriendDetailActivity detail = launch(RGFriendDetailActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals("Ben Adams", ((TextView) detail.findViewById(R.id.rg_friend_detail_name)).getText().toString());
		assertTrue(__notifications().isEmpty());
		// Back on the detail screen that the notification opened must lead on to the call host
		// screen.
		detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		launchNext(com.melvodor.reengo.activity.RGCallHostActivity.class);
	}
}
