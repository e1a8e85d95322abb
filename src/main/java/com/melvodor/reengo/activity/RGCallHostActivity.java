/*
 * Tab host for the main call screens: favorites, recent calls, contacts and account, each tab
 * running its own child activity, with contacts shown first. On resume it asks the background
 * service to stop if necessary and silences any ringtone. A new intent carrying a Facebook id is
 * forwarded as a broadcast that opens that friend's detail screen.
 */
package com.melvodor.reengo.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.melvodor.reengo.R;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.view.RGCustomTabIndicator;

public class RGCallHostActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_call_host);

		TabHost tabhost = getTabHost();

		Intent intent;
		TabHost.TabSpec tabSpec;

		intent = new Intent().setClass(this, RGFavoritesActivity.class);
		tabSpec = tabhost.newTabSpec("Favorites")
				.setIndicator(new RGCustomTabIndicator(this, getString(R.string.favorites), R.drawable.icon_favorites))
				.setContent(intent);
		tabhost.addTab(tabSpec);
		
		intent = new Intent().setClass(this, RGCallLogActivity.class);
		tabSpec = tabhost.newTabSpec("call_log")
				.setIndicator(new RGCustomTabIndicator(this, getString(R.string.recents), R.drawable.icon_calllog))
				.setContent(intent);
		tabhost.addTab(tabSpec);
		
		intent = new Intent().setClass(this, RGFriendListActivity.class);
		tabSpec = tabhost.newTabSpec("Contacts")
				.setIndicator(new RGCustomTabIndicator(this, getString(R.string.contacts), R.drawable.icon_contacts))
				.setContent(intent);
		tabhost.addTab(tabSpec);
		
		intent = new Intent().setClass(this, RGAccountActivity.class);
		tabSpec = tabhost.newTabSpec("Account")
				.setIndicator(new RGCustomTabIndicator(this, getString(R.string.account), R.drawable.icon_account))
				.setContent(intent);
		tabhost.addTab(tabSpec);
		
		// Tags match the strings given to newTabSpec exactly, so this must stay "Contacts" with
		// the same case.
		tabhost.setCurrentTabByTag("Contacts");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sendBroadcast(new Intent("com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));
		RGRingToneManager.getInstance().stop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String facebookId = intent.getStringExtra("intent_extra_data_key");
		if(facebookId != null){
			Intent i = new Intent("com.melvodor.reengo.intent.action.TO_FRIEND_DETAIL_ACTIVITY");
			// The extra must be decimal text: "12345" becomes the Long 12345, while non-numeric
			// text makes Long.valueOf throw NumberFormatException. It is sent as a Long, so
			// receivers must read it as a long.
			i.putExtra("extra_friend_facebook_id", Long.valueOf(facebookId));
			sendBroadcast(i);
		}
	}
}
