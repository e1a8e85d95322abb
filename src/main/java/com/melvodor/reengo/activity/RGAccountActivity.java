/*
 * Account tab that shows the first stored Facebook user and offers a sign-in/sign-out toggle and a
 * logout. The sign-in row opens a confirm dialog that flips the stored "is_signined" flag, starts
 * RGCallHandlerService and updates the checkbox. Logout shows a blocking spinner, broadcasts
 * REENGO_LOGOUT and waits for a success or failure broadcast. Success hands off to the login
 * screen and finishes this activity, while failure shows a network error.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.service.RGCallHandlerService;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.view.RGAsyncImageView;

public class RGAccountActivity extends RGAbstructActivity{
	/**
	 * Created only when logout is confirmed and null until then, so every dismiss checks both null
	 * and isShowing.
	 */
	private ProgressDialog _progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_account);
		
		__initUserAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		sendBroadcast(new Intent("com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));
		RGRingToneManager.getInstance().stop();
		
		// Requires getFacebookUsers(true) to return at least one user, because get(0) throws on an
		// empty list.
		RGFacebookUserValue me = RGDatastoreManager.getInstance().getFacebookUsers(true).get(0);
		
		RGAsyncImageView icon = (RGAsyncImageView) findViewById(R.id.rg_account_icon);
		icon.setImageFromURI(me.getPicBig());
		
		TextView name = (TextView) findViewById(R.id.rg_account_name);
		name.setText(me.getName());
		
		LinearLayout signinout = (LinearLayout) findViewById(R.id.rg_account_signinout_group);
		CheckBox check = (CheckBox) findViewById(R.id.rg_account_signinout_check);
		
		String c2dmRegisterId = (String) RGDatastoreManager.getInstance().getValue("c2dm_register_id");
		// The row is hidden when the API level is above 7 or the stored register id is exactly "".
		// For example, SDK_INT 8 hides it whatever the id, while SDK_INT 7 with a null id shows
		// it.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1 || (c2dmRegisterId != null && c2dmRegisterId.equals(""))){
			signinout.setVisibility(View.GONE);
		}else{
			// A missing flag (null) counts as signed out, so the box is left unchecked.
			Boolean isSignined = (Boolean) RGDatastoreManager.getInstance().getValue("is_signined");
			if(isSignined != null && isSignined){
				check.setChecked(true);
			}else{
				check.setChecked(false);
			}
			signinout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen dismisses the spinner and drops both logout receivers. Unregistering
		// them throws when logout was never started, and that exception is ignored.
		if(_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();		
		
		// ignore exception
		try {
			unregisterReceiver(__reegoLogoutSuccess);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(__reegoLogoutFail);
		} catch (IllegalArgumentException e) {
		}
	}

	private BroadcastReceiver __reegoLogoutSuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
			
			// The login screen is reached through a broadcast rather than startActivity, and
			// finish then closes this tab's activity.
			Intent i = new Intent("com.melvodor.reengo.intent.action.TO_LOGIN_ACTIVITY");
			sendBroadcast(i);
			
			finish();
		}
	};

	private BroadcastReceiver __reegoLogoutFail = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(_progressDialog != null && _progressDialog.isShowing()) _progressDialog.dismiss();
			
	        final AlertDialog.Builder builder = new AlertDialog.Builder(RGAccountActivity.this);
	        builder.setTitle(android.R.string.dialog_alert_title);
	        builder.setMessage(R.string.network_error);
	
	        // OK only closes the dialog, so the user can start logout again.
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	};
	
	private void __initUserAction() {
		LinearLayout signinout = (LinearLayout) findViewById(R.id.rg_account_signinout);
		signinout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        final AlertDialog.Builder builder = new AlertDialog.Builder(RGAccountActivity.this);
		        builder.setTitle(android.R.string.dialog_alert_title);
		        
		        // The flag is re-read at click time, so the dialog follows the stored state rather
		        // than the checkbox.
		        Boolean isSignined = (Boolean) RGDatastoreManager.getInstance().getValue("is_signined");
		        if(isSignined != null && isSignined){
			        builder.setMessage(R.string.signout_dialog);
			        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// The flag is stored before the service is stopped.
			            	RGDatastoreManager.getInstance().setValue("is_signined", false);
			            	Intent i = new Intent(getApplicationContext(), RGCallHandlerService.class);
			            	i.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_STOP);
			                startService(i);
			            	CheckBox check = (CheckBox) findViewById(R.id.rg_account_signinout_check);
			            	check.setChecked(false);
			            }
			        });
		        }else{
			        builder.setMessage(R.string.signin_dialog);
			        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// The mirror of the sign-out branch: the service is started.
			            	RGDatastoreManager.getInstance().setValue("is_signined", true);
			            	Intent i = new Intent(getApplicationContext(), RGCallHandlerService.class);
			            	i.putExtra(RGCallHandlerService.EXTRA_MODE, RGCallHandlerService.MODE_START);
			                startService(i);
			            	CheckBox check = (CheckBox) findViewById(R.id.rg_account_signinout_check);
			            	check.setChecked(true);
			            }
			        });
		        }
		        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
		
		CheckBox check = (CheckBox) findViewById(R.id.rg_account_signinout_check);
		// The checkbox only displays state, so taps fall to the row, whose dialog is the only way
		// to change it.
		check.setClickable(false);
		
		Button logout = (Button) findViewById(R.id.rg_account_logout);
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        final AlertDialog.Builder builder = new AlertDialog.Builder(RGAccountActivity.this);

		        builder.setTitle(android.R.string.dialog_alert_title);
		        builder.setMessage(R.string.remove_all_favorites_and_history_data_after_logout);

		        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	_progressDialog = new ProgressDialog(RGAccountActivity.this);
		            	_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		            	// Non-cancelable, so it stays up until a logout receiver or onPause
		            	// dismisses it.
		            	_progressDialog.setCancelable(false);
		            	_progressDialog.setMessage(getString(R.string.loading));
		            	_progressDialog.show();
		            	sendBroadcast(new Intent("com.melvodor.reengo.intent.action.REENGO_LOGOUT"));
		            	// The receivers are registered only after confirmation, which is why
		            	// onPause must tolerate unregistering receivers that were never
		            	// registered.
		            	registerReceiver(__reegoLogoutSuccess,new IntentFilter("com.melvodor.reengo.intent.action.REENGO_LOGOUT_SUCCESS"));
		            	registerReceiver(__reegoLogoutFail,new IntentFilter("com.melvodor.reengo.intent.action.REENGO_LOGOUT_FAIL"));
		            }
		        });
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
	}
}
