/*
 * Pins down how RGJson2Value reads the JSON answers from the server and Facebook: success and
 * error, the update flag, server info, user ids, call ids and Facebook user lists. Each test feeds
 * literal JSON, so the expectations can be read straight from the strings.
 */
package com.melvodor.reengo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvodor.reengo.exception.RGNoTargetFoundException;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.value.RGJson2Value;
import com.melvodor.reengo.value.RGServerInfoValue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** The rules by which the app reads the server's and Facebook's answers. */
public class RGJson2ValueTest {
	private final RGJson2Value _json = RGJson2Value.getInstance();

	@Test
	public void successOnlyForResultOk() throws Exception {
		// Only a result of "ok" is success. An answer with only an error key is not a success, and
		// onError is true for it.
		assertTrue(_json.isSuccess("{\"result\":\"ok\"}"));
		assertFalse(_json.isSuccess("{\"result\":\"ng\"}"));
		assertFalse(_json.isSuccess("{\"error\":\"unknown device\"}"));
		assertTrue(_json.onError("{\"error\":\"unknown device\"}"));
	}

	@Test
	public void updateRequiredOnlyWhenOne() throws Exception {
		// update_required must be exactly 1; a 0 or a missing key both read as false.
		assertTrue(_json.updateRequired("{\"result\":\"h:1\",\"update_required\":1}"));
		assertFalse(_json.updateRequired("{\"result\":\"h:1\",\"update_required\":0}"));
		assertFalse(_json.updateRequired("{\"result\":\"h:1\"}"));
	}

	@Test
	public void serverInfoAndAppUsers() throws Exception {
		// The "host:port" result is split into host and numeric port, while an error answer gives
		// null instead of throwing.
		RGServerInfoValue info = _json.toStreamingServerInfo("{\"result\":\"127.0.0.1:18081\"}");
		assertEquals("127.0.0.1", info.getHost());
		assertEquals(18081, info.getPort());
		assertNull(_json.toStreamingServerInfo("{\"error\":\"unknown device\"}"));
		// A result array of ids becomes a list of Longs in the same order. An error answer gives
		// an empty list, not null.
		assertEquals(Arrays.asList(100002L, 100004L), _json.toReengoUsers("{\"result\":[100002,100004]}"));
		assertTrue(_json.toReengoUsers("{\"error\":\"x\"}").isEmpty());
	}

	@Test
	public void callIdOrNoTargetFound() throws Exception {
		assertEquals("call1", _json.toCallId("{\"result\":\"call1\"}"));
		try {
			// The error "no target found" throws RGNoTargetFoundException rather than returning a
			// call id.
			_json.toCallId("{\"error\":\"no target found\"}");
			fail();
		} catch (RGNoTargetFoundException e) {
			// expected
		}
	}

	@Test
	public void facebookUsersOrFqlError() throws Exception {
		List<RGFacebookUserValue> users = _json.toFacebookUser(
				"[{\"uid\":100002,\"first_name\":\"Ben\",\"last_name\":\"Adams\",\"name\":\"Ben Adams\",\"pic_big\":\"http://x/b\"},{\"name\":\"No Id\"}]");
		assertEquals(2, users.size());
		assertEquals(100002L, users.get(0).getUid());
		assertEquals("Adams", users.get(0).getLastName());
		assertEquals("http://x/b", users.get(0).getPicBig());
		assertEquals(0L, users.get(1).getUid());
		assertNull(users.get(1).getFirstName());
		try {
			// An error object in place of an array makes toFacebookUser throw JSONException.
			_json.toFacebookUser("{\"error_code\":190,\"error_msg\":\"Invalid OAuth access token.\"}");
			fail();
		} catch (JSONException e) {
			// an FQL error fails the sign-in
		}
	}
}
