/*
 * Shows a login button that opens the Facebook authorization dialog through RGFacebook. When the
 * dialog completes, the screen shows a spinner that cannot be cancelled and broadcasts the access
 * token. It then waits for a login success or login fail broadcast. Facebook's activity results
 * reach RGFacebook through onActivityResult. The two answer receivers are registered only after a
 * completed dialog, which is why onDestroy must tolerate their absence. Success asks for the call
 * host screen and finishes this one; a fail answer or a dialog error shows an alert and leaves the
 * login button usable.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.melvodor.reengo.R;
import com.melvodor.reengo.facebook.RGFacebook;

/**
 * ログイン画面クラスです. Facebookで認証し、トークンをアプリに渡してサーバー登録の結果を待ちます.
 */
public class RGLoginActivity extends RGAbstructActivity {
	/**
	 * Shared by the dialog listener that creates and shows it, and by the two receivers and
	 * onDestroy that dismiss it. It stays null until the first completed dialog, which is why
	 * every dismiss checks for null first.
	 */
	private ProgressDialog _progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_login);

		Button login = (Button) findViewById(R.id.rg_login_button);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RGFacebook.getInstance().authorizeDialog(RGLoginActivity.this, __facebookDialogListener);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed on to RGFacebook so it can finish an authorization
		// started from the login button.
		RGFacebook.getInstance().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A spinner still showing when the activity is destroyed is dismissed here so it does not
		// outlive its window.
		if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();

		// ignore exception
		try {
			// Each receiver is unregistered in its own try. If the dialog never completed, neither
			// receiver is registered, and the first IllegalArgumentException would otherwise skip
			// the second call.
			unregisterReceiver(__reengoLoginSuccess);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(__reengoLoginFail);
		} catch (IllegalArgumentException e) {
		}
	}

	private Facebook.DialogListener __facebookDialogListener = new Facebook.DialogListener() {
		@Override
		public void onComplete(Bundle values) {
			// The token is taken from the dialog's result bundle before anything is shown, and it
			// becomes the broadcast's only extra.
			String accessToken = RGFacebook.getInstance().pullAccessTokenFromBundle(values);

			_progressDialog = new ProgressDialog(RGLoginActivity.this);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user stays on this screen until one of the two answer
			// broadcasts dismisses the spinner.
			_progressDialog.setCancelable(false);
			_progressDialog.setMessage(getString(R.string.loading));
			_progressDialog.show();

			// Both receivers are registered before the token is broadcast, so even an answer that
			// arrives at once is caught.
			registerReceiver(__reengoLoginSuccess, new IntentFilter("com.melvodor.reengo.intent.action.REENGO_LOGIN_SUCCESS"));
			registerReceiver(__reengoLoginFail, new IntentFilter("com.melvodor.reengo.intent.action.REENGO_LOGIN_FAIL"));

			Intent intent = new Intent("com.melvodor.reengo.intent.action.FACEBOOK_LOGIN_SUCCESS");
			intent.putExtra("extra_facebook_access_token", accessToken);
			// The second argument limits delivery to receivers that hold the C2D_MESSAGE
			// permission.
			sendBroadcast(intent, "com.melvodor.reengo.permission.C2D_MESSAGE");
		}

		@Override
		public void onFacebookError(FacebookError e) {
			__failedDialog();
		}

		@Override
		public void onError(DialogError e) {
			__failedDialog();
		}

		// A cancelled dialog does nothing; the login button stays available for another try.
		@Override
		public void onCancel() {
		}
	};

	private BroadcastReceiver __reengoLoginSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();

			// Asks for the call host screen by broadcast rather than starting it directly, then
			// closes the login screen.
			sendBroadcast(new Intent("com.melvodor.reengo.intent.action.TO_CALL_HOST_ACTIVITY"));
			finish();
		}
	};

	private BroadcastReceiver __reengoLoginFail = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();

			// A fail answer shows the same alert as a Facebook or dialog error. The user stays on
			// the login screen.
			__failedDialog();
		}
	};

	private void __failedDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(R.string.failed_to_connect);
		// The listener is empty because an AlertDialog button dismisses its dialog by itself; OK
		// only closes the alert.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
}
