/*
 * Lists friends filtered by a spinner choice, either all users from getFacebookUsers(false) or
 * only those from getReengoUsers. The spinner listener stores the chosen position under
 * "last_friend_type" and refreshes the list through __updateList. onResume restores the stored
 * position, or fills the list from the spinner's current item when nothing is stored. The options
 * menu opens search.
 */
package com.melvodor.reengo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.view.RGFriendListView;

import java.util.List;

public class RGFriendListActivity extends RGAbstructActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_friend_list);
		
		__initUserAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Same resume steps as the detail screen: the background service check and the ringtone
		// stop repeat each time the list comes to the front.
		sendBroadcast(new Intent("com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));
		RGRingToneManager.getInstance().stop();
		
		//前回選択時の値を表示する
		Integer position = (Integer)RGDatastoreManager.getInstance().getValue("last_friend_type");
		// With a stored position, the selection is set and the list is filled from it, as a
		// selection that does not change calls no listener. With none stored, the list is filled
		// straight from the item the spinner shows.
		if (position != null) {
			Spinner friendTypeSelector = (Spinner)findViewById(R.id.rg_friend_type_selector);
			friendTypeSelector.setSelection(position);
			__updateList((String)friendTypeSelector.getSelectedItem());
		} else {
			Spinner friendTypeSelector = (Spinner)findViewById(R.id.rg_friend_type_selector);
			String value = (String)friendTypeSelector.getSelectedItem();
			__updateList(value);
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rg_menu_friend, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			onSearchRequested();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void __initUserAction() {
		Spinner friendTypeSelector = (Spinner)findViewById(R.id.rg_friend_type_selector);
		friendTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String value = (String)parent.getSelectedItem();
				// Only the two known labels are stored and applied; any other item leaves both the
				// stored position and the list as they were.
				if (value != null && (value.equals(getString(R.string.all)) || value.equals(getString(R.string.reengo)))) {
					RGDatastoreManager.getInstance().setValue("last_friend_type", position);
					__updateList(value);	
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Compares the label with the localized strings. For example, the R.string.all label loads
	 * getFacebookUsers(false) and R.string.reengo loads getReengoUsers. Any other label leaves the
	 * adapter untouched, and notifyDataSetChanged redraws the rows after the new list is set.
	 */
	private void __updateList(String type) {
		RGFriendListView listView = (RGFriendListView)findViewById(R.id.rg_friend_list);
		RGFriendListView.Adapter adapter = (RGFriendListView.Adapter)listView.getAdapter();
		
		if (type.equals(getString(R.string.all))) {
			List<RGFacebookUserValue> users = RGDatastoreManager.getInstance().getFacebookUsers(false);
			
			//リフレッシュ
			adapter.setUserList(users);
			adapter.notifyDataSetChanged();
		} else if(type.equals(getString(R.string.reengo))) {
			List<RGFacebookUserValue> users = RGDatastoreManager.getInstance().getReengoUsers();
			
			//リフレッシュ
			adapter.setUserList(users);
			adapter.notifyDataSetChanged();
		}
	}	
}
