/*
 * Base activity that warns the user when the running app version has been flagged for update. On
 * every resume it compares the stored "update_required" value with the current version name, and
 * it shows the update dialog when they match. The same dialog also opens whenever an
 * UPDATE_REQUIRED broadcast reaches the receiver while that receiver is registered. Each resume
 * also broadcasts a C2DM initialisation request.
 */
package com.melvodor.reengo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.version.RGVersion;

public abstract class RGAbstructActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// registered while the screen is in front: onPause unregisters it
		registerReceiver(__updateRequired, new IntentFilter("com.melvodor.reengo.intent.action.UPDATE_REQUIRED"));

		boolean update = false;
		// the stored value is the version name that must be updated
		String ngversion = (String) RGDatastoreManager.getInstance().getValue("update_required");
		// When no flag is stored, no update is required.
		if(ngversion == null){
			update = false;
		}else{
			String currentVersionName = RGVersion.getInstance().getVersionName();
			// Only an exact string match triggers the dialog: with "1.0" stored and "1.0.1"
			// running, no dialog appears.
			update = ngversion.equals(currentVersionName);
		}
		if(update){
			__updateDialog();
		}
		
		// init C2DM
		sendBroadcast(new Intent("com.melvodor.reengo.intetn.actioin.INIT_C2DM"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// ignore exception
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, and the exception is swallowed here.
			unregisterReceiver(__updateRequired);
		} catch (IllegalArgumentException e) {
		}
	}
	
    private void __updateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.newer_version_reengo_is_now_available);

        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// market intent
            	Uri market=Uri.parse("market://details?id=com.melvodor.reengo");
                Intent intent=new Intent(Intent.ACTION_VIEW, market);
            	RGAbstructActivity.this.startActivity(intent);
            }
        });
        
        builder.setNegativeButton(R.string.shoutdown, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	 // Kills the whole process, not just this activity, so every other activity in the
            	 // app ends with it.
            	 android.os.Process.killProcess(android.os.Process.myPid()); 
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    private BroadcastReceiver __updateRequired = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			__updateDialog();
		}
	};
}
