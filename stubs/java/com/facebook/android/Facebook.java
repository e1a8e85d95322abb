/*
 * Plain stand-in for the Facebook SDK's client (com.facebook.android.Facebook); the sign-in
 * service is not rebuilt. authorize signs in at once with the access token of the stand-in's
 * account (see Util), dialog completes with its params, logout forgets the token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String _accessToken;
	private long _accessExpires;

	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String accessToken) {
		_accessToken = accessToken;
	}

	public void setAccessExpires(long accessExpires) {
		_accessExpires = accessExpires;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		try {
			_accessToken = Util.account().getString("access_token");
		} catch (Exception e) {
			listener.onError(new DialogError(String.valueOf(e)));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", _accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onComplete(parameters);
	}

	public void logout(Context context) {
		_accessToken = null;
	}
}
