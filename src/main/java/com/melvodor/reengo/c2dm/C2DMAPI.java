/*
 * Singleton that asks the C2DM service for a registration id, addressing the REGISTER intent to
 * the Google services framework package. init and setSenderId must both run before register,
 * because register reads the stored context and sender id.
 */
package com.melvodor.reengo.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks Google's C2DM service for a registration id; the answer arrives as a REGISTRATION
 * broadcast at C2DMReceiver.
 */
public class C2DMAPI {
	private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String C2DM_PACKAGE = "com.google.android.gsf";

	private static final C2DMAPI _instance = new C2DMAPI();

	private Context _context;
	private String _senderId;

	private C2DMAPI() {
	}

	public static C2DMAPI getInstance() {
		return _instance;
	}

	public void init(Context context) {
		_context = context;
	}

	public void setSenderId(String senderId) {
		_senderId = senderId;
	}

	public void register() {
		Intent registrationIntent = new Intent(C2DM_REGISTER);
		registrationIntent.setPackage(C2DM_PACKAGE);
		// The "app" extra is a broadcast PendingIntent. The C2DM service uses it to learn which
		// application is asking, so its Intent carries nothing.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", _senderId);
		// Registration is started as a service call and returns at once; the id comes back later
		// as a broadcast.
		_context.startService(registrationIntent);
	}
}
