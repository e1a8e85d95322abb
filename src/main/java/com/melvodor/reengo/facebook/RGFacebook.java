/*
 * Wraps one static Facebook SDK client behind a singleton, so the access token lives in that
 * shared client and every caller sees the same session. A token arrives either by setAccessToken
 * or by authorizeDialog followed by authorizeCallback from the activity's onActivityResult, after
 * which pullAccessTokenFromBundle can read it from the login result. getMyInfo and getFriendsInfo
 * then send FQL queries over HTTP GET with that token and return the raw JSON text.
 * postInvitationDialog opens a feed dialog aimed at one friend and shows an alert if the post
 * fails.
 */
package com.melvodor.reengo.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.melvodor.reengo.R;
import com.melvodor.reengo.exception.RGFacebookException;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.io.IOException;
import java.net.MalformedURLException;

import junit.framework.Assert;

/**
 * Facebook連携を扱うシングルトン
 *
 */
public class RGFacebook {
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = {
			"offline_access", };
	private static final String BUNDLE_FACEBOOK_ACCESS_TOKEN = "access_token";
	/**
	 * Static and shared by the singleton, so a token set here is used by every later query and
	 * dialog.
	 */
	private static final Facebook FACEBOOK = new Facebook(APP_ID);
	private static RGFacebook _instance = new RGFacebook();

	private RGFacebook() {
	}

	public static RGFacebook getInstance() {
		return _instance;
	}

	// FQL
	private static final String FQL_QUERY_PATH = "https://api.facebook.com/method/fql.query";

	public void setAccessToken(String accessToken) {
		Assert.assertNotNull(accessToken);
		// Rejects an empty token so the queries below never go out with a blank access_token.
		Assert.assertTrue(!accessToken.equals(""));
		FACEBOOK.setAccessToken(accessToken);
		// In this SDK an expiry of 0 is read as a session that does not expire, which matches the
		// offline_access permission asked for at login.
		FACEBOOK.setAccessExpires(0);
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		FACEBOOK.logout(context);
	}

	public void authorizeDialog(Activity activity, Facebook.DialogListener dialogListener) {
		Assert.assertNotNull(activity);
		Assert.assertNotNull(dialogListener);
		// Starts the SDK login asking for PERMISSIONS; the result only reaches dialogListener once
		// authorizeCallback is fed the activity result.
		FACEBOOK.authorize(activity, PERMISSIONS, dialogListener);
	}

	/**
	 * Must be called from the activity's onActivityResult so the login started by authorizeDialog
	 * can finish. A cancelled login gives no data, and the listener hears of the cancel.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		FACEBOOK.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Reads the token from the Bundle handed to DialogListener.onComplete; a Bundle without that
	 * key gives null.
	 */
	public String pullAccessTokenFromBundle(Bundle values) {
		Assert.assertNotNull(values);
		return values.getString(BUNDLE_FACEBOOK_ACCESS_TOKEN);
	}

	/**
	 * Returns the response body as an unparsed string, JSON because of the format parameter; if no
	 * token was set the access_token parameter is null. Both URL and I/O failures are rethrown as
	 * RGFacebookException with the original as cause.
	 */
	public String getMyInfo() throws RGFacebookException {
		Bundle b = new Bundle();
		b.putString("access_token", FACEBOOK.getAccessToken());
		b.putString("format", "json");
		b.putString("query", "SELECT uid, first_name, middle_name, last_name, name, pic_small, pic_big, pic_square, pic, sex, locale, username FROM user WHERE uid = me()");
		try {
			return Util.openUrl(FQL_QUERY_PATH, "GET", b);
		}
		catch (MalformedURLException e) {
			throw new RGFacebookException(e);
		}
		catch (IOException e) {
			throw new RGFacebookException(e);
		}
	}

	public String getFriendsInfo() throws RGFacebookException {
		Bundle b = new Bundle();
		b.putString("access_token", FACEBOOK.getAccessToken());
		b.putString("format", "json");
		// The subquery lists the uid2 of every friend row of the current user, so one request
		// returns all friends' profiles in the same columns as getMyInfo.
		b.putString("query", "SELECT uid, first_name, middle_name, last_name, name, pic_small, pic_big, pic_square, pic, sex, locale, username FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");
		try {
			return Util.openUrl(FQL_QUERY_PATH, "GET", b);
		}
		catch (MalformedURLException e) {
			throw new RGFacebookException(e);
		}
		catch (IOException e) {
			throw new RGFacebookException(e);
		}
	}

	private static final String DIALOG_ACCESS_TOKEN = "access_token";
	private static final String DIALOG_FEED = "feed";
	private static final String DIALOG_TO = "to";
	private static final String DIALOG_LINK = "link";
	private static final String DIALOG_LINK_VALUE = "http://app.example/";
	private static final String DIALOG_NAME = "name";
	private static final String DIALOG_PICTURE = "picture";
	private static final String DIALOG_PICTURE_VALUE = "http://app.example/img/img_header.jpg";
	private static final String DIALOG_DESCRIPTION = "description";

	/**
	 * context must be able to show dialogs, since both the feed dialog and the error alert are
	 * built on it; completing or cancelling the post does nothing.
	 */
	public void postInvitationDialog(final Context context, RGFacebookUserValue me, RGFacebookUserValue friendUser) {
		Bundle b = new Bundle();
		b.putString(DIALOG_ACCESS_TOKEN, FACEBOOK.getAccessToken());
		// The friend's numeric uid is sent as text in the to field, addressing the post to that
		// friend's feed.
		b.putString(DIALOG_TO, String.valueOf(friendUser.getUid()));
		b.putString(DIALOG_LINK, DIALOG_LINK_VALUE);
		// facebook_name is a format string that takes the sender's name as its argument.
		b.putString(DIALOG_NAME, context.getString(R.string.facebook_name, me.getName()));
		b.putString(DIALOG_PICTURE, DIALOG_PICTURE_VALUE);
		b.putString(DIALOG_DESCRIPTION, context.getString(R.string.facebook_description));
		FACEBOOK.dialog(context, DIALOG_FEED, b, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
			}

			@Override
			public void onCancel() {

			}

			// Facebook-side errors and dialog errors below get the same alert; its OK button only
			// closes it.
			@Override
			public void onFacebookError(FacebookError e) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setMessage(R.string.failed_to_connect);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

			@Override
			public void onError(DialogError e) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setMessage(R.string.failed_to_connect);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
