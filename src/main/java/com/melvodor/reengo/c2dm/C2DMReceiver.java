/*
 * Turns C2DM intents into broadcasts scoped to this app. onReceive picks a path by action and
 * ignores any other action. A registration result is checked in a fixed order: error first, then
 * unregistered, then registration id. The first one present becomes
 * "<package>.intent.ACTION_<NAME>" and carries every original extra. setPackage keeps each
 * broadcast inside this package.
 */
package com.melvodor.reengo.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-broadcasts C2DM registration and message intents as app-specific actions. For package
 * "com.melvodor.reengo", a message arrives as "com.melvodor.reengo.intent.ACTION_RECEIVE".
 */
public class C2DMReceiver extends BroadcastReceiver {	
	
	/**
	 * The two incoming actions that are handled. Any other action does nothing.
	 */
	private static final String C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	/**
	 * Extra keys read only from registration intents.
	 */
	private static final String EXTRA_ERROR="error";	
	private static final String EXTRA_UNREGISTERED="unregistered";
	
	/**
	 * Listeners for the REGISTERED broadcast find the token under this key, because all extras are
	 * copied across.
	 */
	public static final String EXTRA_REGISTRATION_ID="registration_id";
	
	/**
	 * Each error code becomes the action suffix. For example, ACCOUNT_MISSING is sent as
	 * "<package>.intent.ACTION_ACCOUNT_MISSING".
	 */
	public static final String ERROR_SERVICE_NOT_AVAILABLE="SERVICE_NOT_AVAILABLE";
	public static final String ERROR_ACCOUNT_MISSING="ACCOUNT_MISSING";	
	public static final String ERROR_AUTHENTICATION_FAILED="AUTHENTICATION_FAILED";
	public static final String ERROR_TOO_MANY_REGISTRATIONS="TOO_MANY_REGISTRATIONS";	
	public static final String ERROR_INVALID_SENDER="INVALID_SENDER";	
	public static final String ERROR_PHONE_REGISTRATION_ERROR="PHONE_REGISTRATION_ERROR";
	

	/**
	 * Action suffixes for message, unregistration and successful registration outcomes.
	 */
	public static final String	RECEIVE	= "RECEIVE";
	public static final String UNREGISTERED="UNREGISTERED";
	public static final String		 REGISTERED		="REGISTERED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(C2DM_REGISTRATION)) {
		      __handleRegistrationOrUnregistration(context, intent);
		} else if (intent.getAction().equals(C2DM_RECEIVE)) {
		      __handleRecevie(context, intent);
		}
	}
	
	

	/**
	 * Only one broadcast is sent per intent, chosen by the first extra present: error, then
	 * unregistered, then registration_id. If none of the three is present, nothing is sent.
	 */
	private void __handleRegistrationOrUnregistration(Context context, Intent intent) {
		String error=intent.getStringExtra(EXTRA_ERROR);
		String unregistered=intent.getStringExtra(EXTRA_UNREGISTERED);
		String	token=intent.getStringExtra(EXTRA_REGISTRATION_ID);
	      // An error wins even if a token is also present. An error value not in the list below
	      // produces no broadcast at all.
	      if (error!=null) {
	    	  if (error.equals(ERROR_SERVICE_NOT_AVAILABLE)) {
	    			// For package com.melvodor.reengo this formats to
	    			// "com.melvodor.reengo.intent.ACTION_SERVICE_NOT_AVAILABLE".
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_SERVICE_NOT_AVAILABLE);
	    			Intent messageReceivedIntent = new Intent(type);
	    			// putExtras copies the whole original bundle, including the error extra, for
	    			// the receiver to inspect.
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);
	      	  } else if (error.equals(ERROR_ACCOUNT_MISSING)) {
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_ACCOUNT_MISSING);
	    			Intent messageReceivedIntent = new Intent(type);
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);
	      	  } else if (error.equals(ERROR_AUTHENTICATION_FAILED)) {
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_AUTHENTICATION_FAILED);
	    			Intent messageReceivedIntent = new Intent(type);
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);
	      	  } else if (error.equals(ERROR_TOO_MANY_REGISTRATIONS)) {
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_TOO_MANY_REGISTRATIONS);
	    			Intent messageReceivedIntent = new Intent(type);
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);
	      	  } else if (error.equals(ERROR_INVALID_SENDER)) {
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_INVALID_SENDER);
	    			Intent messageReceivedIntent = new Intent(type);
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);     	  
	    	  } else if (error.equals(ERROR_PHONE_REGISTRATION_ERROR)) {
	    			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), ERROR_PHONE_REGISTRATION_ERROR);
	    			Intent messageReceivedIntent = new Intent(type);
	    			messageReceivedIntent.putExtras(intent);
	    			messageReceivedIntent.setPackage(context.getPackageName());
	    			context.sendBroadcast(messageReceivedIntent);
	    	  } 
	    } else if(unregistered!=null) {
  			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), UNREGISTERED);
  			Intent messageReceivedIntent = new Intent(type);
  			messageReceivedIntent.putExtras(intent);
  			messageReceivedIntent.setPackage(context.getPackageName());
  			context.sendBroadcast(messageReceivedIntent);
  			
	    } else if(token!=null){
  			String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), REGISTERED);
  			Intent messageReceivedIntent = new Intent(type);
  			messageReceivedIntent.putExtras(intent);
  			messageReceivedIntent.setPackage(context.getPackageName());
  			context.sendBroadcast(messageReceivedIntent);
  			
	    }
	}

	/**
	 * Forwards a push message with all of its extras as "<package>.intent.ACTION_RECEIVE", sent
	 * with the app's own signature permission, which the app's receiver asks of its senders.
	 */
	private void __handleRecevie(Context context, Intent intent) {
        // With RECEIVE as the suffix, this yields "<package>.intent.ACTION_RECEIVE".
        String type = String.format("%s.intent.ACTION_%s", context.getPackageName(), RECEIVE);
        Intent messageReceivedIntent = new Intent(type);
        messageReceivedIntent.putExtras(intent);
        messageReceivedIntent.setPackage(context.getPackageName());
        context.sendBroadcast(messageReceivedIntent, String.format("%s.permission.C2D_MESSAGE", context.getPackageName()));
	}
}
