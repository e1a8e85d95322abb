/*
 * On each resume, shows the stored favorite users, or a no-data message instead of the list when
 * there are none. It also broadcasts a request to stop the background service if it is not needed,
 * and stops the ring tone.
 */
package com.melvodor.reengo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.view.RGFavoritesListView;

import java.util.List;

public class RGFavoritesActivity extends RGAbstructActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rg_favorites_list);
	}

	@Override
	protected void onResume() {
		super.onResume();

		sendBroadcast(new Intent(
				"com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));

		RGRingToneManager.getInstance().stop();

		final TextView nodata = (TextView) findViewById(R.id.no_data_message);
		final RGFavoritesListView listView = (RGFavoritesListView) findViewById(R.id.rg_favorites_list_list);

		final List<RGFacebookUserValue> users = RGDatastoreManager.getInstance()
				.getFavoritesUsers();
		// A null list and an empty list both show the message and hide the list.
		if (users != null && !users.isEmpty()) {
			nodata.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			// The adapter belongs to the list view. After setUserList, notifyDataSetChanged
			// redraws the rows with the new users.
			final RGFavoritesListView.Adapter adapter = (RGFavoritesListView.Adapter) listView
					.getAdapter();
			adapter.setUserList(users);
			adapter.notifyDataSetChanged();
		} else {
			nodata.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
