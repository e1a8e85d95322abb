/*
 * Stand-in for the Facebook SDK's Util (com.facebook.android.Util); the Graph/FQL service is not
 * rebuilt. openUrl answers the two FQL queries RGFacebook sends (me; my friends) from one account
 * file, facebook-account.json on the class path, or the file that the system property
 * facebook.account names, and answers an FQL error when the access_token is not the account's.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		JSONObject account;
		try {
			account = account();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		String query = params.getString("query", "");
		try {
			if (!account.getString("access_token").equals(params.getString("access_token"))) {
				return new JSONObject().put("error_code", 190).put("error_msg", "Invalid OAuth access token.").toString();
			}
			if (query.contains("uid = me()")) {
				return new JSONArray().put(account.getJSONObject("me")).toString();
			}
			if (query.contains("FROM friend WHERE uid1 = me()")) {
				return account.getJSONArray("friends").toString();
			}
			return new JSONObject().put("error_code", 601).put("error_msg", "Parser error: " + query).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static JSONObject account() throws IOException, JSONException {
		String file = System.getProperty("facebook.account");
		InputStream in = file != null ? new FileInputStream(file) : Util.class.getResourceAsStream("/facebook-account.json");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int size;
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
