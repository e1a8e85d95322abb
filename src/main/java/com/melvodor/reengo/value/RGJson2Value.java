/*
 * Turns server and FQL response text into values and flags. Each method first asserts, through
 * JUnit's Assert, that the input is neither null nor empty, which throws AssertionFailedError
 * rather than JSONException. It then parses the text and reads fixed keys, and malformed JSON
 * reaches the caller as JSONException. The singleton holds no state besides itself.
 */
package com.melvodor.reengo.value;

import com.melvodor.reengo.exception.RGNoTargetFoundException;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RGJson2Value {
	private static final RGJson2Value _instance = new RGJson2Value();

	private RGJson2Value() {
	}

	public static RGJson2Value getInstance() {
		return _instance;
	}

	/**
	 * Expects a top-level JSON array of objects, and each element becomes one RGFacebookUserValue
	 * in array order, so "[]" yields an empty list. A missing key leaves uid 0 or the field null,
	 * while an element that is not an object, or a uid that is not a number, throws JSONException.
	 */
	public List<RGFacebookUserValue> toFacebookUser(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		List<RGFacebookUserValue> users = new ArrayList<RGFacebookUserValue>();

		try {
			JSONArray ary = new JSONArray(jsonString);
			JSONObject obj;
			for (int i = 0; i < ary.length(); i++) {
				obj = ary.getJSONObject(i);

				long uid = 0;
				String firstName = null;
				String middleName = null;
				String lastName = null;
				String name = null;
				String picSmall = null;
				String picBig = null;
				String picSquare = null;
				String pic = null;
				String sex = null;
				String locale = null;
				String username = null;

				if (obj.has(RGFacebookUserValue.JSON_UID)) {
					uid = obj.getLong(RGFacebookUserValue.JSON_UID);
				}
				if (obj.has(RGFacebookUserValue.JSON_FIRST_NAME)) {
					firstName = obj.getString(RGFacebookUserValue.JSON_FIRST_NAME);
				}
				if (obj.has(RGFacebookUserValue.JSON_MIDDLE_NAME)) {
					middleName = obj.getString(RGFacebookUserValue.JSON_MIDDLE_NAME);
				}
				if (obj.has(RGFacebookUserValue.JSON_LAST_NAME)) {
					lastName = obj.getString(RGFacebookUserValue.JSON_LAST_NAME);
				}
				if (obj.has(RGFacebookUserValue.JSON_NAME)) {
					name = obj.getString(RGFacebookUserValue.JSON_NAME);
				}
				if (obj.has(RGFacebookUserValue.JSON_PIC_SMALL)) {
					picSmall = obj.getString(RGFacebookUserValue.JSON_PIC_SMALL);
				}
				if (obj.has(RGFacebookUserValue.JSON_PIC_BIG)) {
					picBig = obj.getString(RGFacebookUserValue.JSON_PIC_BIG);
				}
				if (obj.has(RGFacebookUserValue.JSON_PIC_SQUARE)) {
					picSquare = obj.getString(RGFacebookUserValue.JSON_PIC_SQUARE);
				}
				if (obj.has(RGFacebookUserValue.JSON_PIC)) {
					pic = obj.getString(RGFacebookUserValue.JSON_PIC);
				}
				if (obj.has(RGFacebookUserValue.JSON_SEX)) {
					sex = obj.getString(RGFacebookUserValue.JSON_SEX);
				}
				if (obj.has(RGFacebookUserValue.JSON_LOCALE)) {
					locale = obj.getString(RGFacebookUserValue.JSON_LOCALE);
				}
				if (obj.has(RGFacebookUserValue.JSON_USERNAME)) {
					username = obj.getString(RGFacebookUserValue.JSON_USERNAME);
				}

				RGFacebookUserValue user = new RGFacebookUserValue(
						uid, firstName, middleName, lastName,
						name, picSmall, picBig, picSquare,
						pic, sex, locale, username
				);
				users.add(user);
			}
		} catch (JSONException e) {
			throw e;
		}

		return users;
	}

	/**
	 * True only when the object has a "result" equal to "ok"; a missing key compares "" and gives
	 * false, so {"error":"x"} is false.
	 */
	public boolean isSuccess(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String result = "";

			if (jsonObj.has("result")) {
				result = jsonObj.getString("result");
			}

			return result.equals("ok");
		} catch (JSONException e) {
			throw e;
		}
	}

	/**
	 * Checks only that an "error" key exists, whatever its value: {"error":""} still returns true.
	 */
	public boolean onError(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			return jsonObj.has("error");
		} catch (JSONException e) {
			throw e;
		}
	}

	/**
	 * Reads "update_required" as an int: 1 gives true, any other number gives false, and an absent
	 * key gives false; a value that cannot be read as an int throws JSONException.
	 */
	public boolean updateRequired(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		JSONObject
				jsonObj = new JSONObject(jsonString);
		boolean
				updateRequired = false;

		if (jsonObj.has("update_required")) {
			int
					temp = jsonObj.getInt("update_required");

			if (temp == 1) {
				updateRequired = true;
			} else {
				updateRequired = false;
			}
		}

		return updateRequired;
	}

	public RGServerInfoValue toStreamingServerInfo(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		// Stays null, and is returned as null, when there is no "result" key.
		RGServerInfoValue streamingServerInfo = null;

		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			if (jsonObj.has("result")) {
				// Splits "host:port" on colons, so "srv:5000" gives host srv and port 5000. Only
				// the first two pieces are used; a value with no colon throws
				// ArrayIndexOutOfBoundsException, and a non-numeric port throws
				// NumberFormatException.
				String[] s = jsonObj.getString("result").split(":");
				String host = s[0];
				String port = s[1];

				streamingServerInfo = new RGServerInfoValue(host, Integer.parseInt(port));
			}
		} catch (JSONException e) {
			throw e;
		}

		return streamingServerInfo;
	}

	/**
	 * Collects the "result" array as longs in order; without that key the list is empty, and an
	 * element that is not numeric throws JSONException.
	 */
	public List<Long> toReengoUsers(String jsonString) throws JSONException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		List<Long> result = new ArrayList<Long>();

		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			if (jsonObj.has("result")) {
				JSONArray ary = jsonObj.getJSONArray("result");
				for (int i = 0; i < ary.length(); i++) {
					result.add(ary.getLong(i));
				}
			} else {
				return result;
			}

		} catch (JSONException e) {
			throw e;
		}

		return result;
	}


	/**
	 * Throws RGNoTargetFoundException only for the exact error text "no target found". Any other
	 * error text becomes the return value unless a "result" key overrides it: {"error":"busy"}
	 * returns "busy", and an object with neither key returns null.
	 */
	public String toCallId(String jsonString) throws JSONException, RGNoTargetFoundException {
		Assert.assertNotNull(jsonString);
		Assert.assertTrue(!jsonString.equals(""));

		String result = null;
		try {
			JSONObject
					jsonObj = new JSONObject(jsonString);

			if (jsonObj.has("error")) {
				result = jsonObj.getString("error");
				if (result.equals("no target found")) {
					throw new RGNoTargetFoundException();
				}
			}
			if (jsonObj.has("result")) {
				result = jsonObj.getString("result");
			}
		} catch (JSONException jsonE) {
			throw jsonE;
		}

		return result;
	}
}
