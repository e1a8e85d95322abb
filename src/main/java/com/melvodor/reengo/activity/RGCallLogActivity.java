/*
 * Recent-calls tab that lists call logs filtered by a spinner choice of all or missed. The list is
 * rebuilt from the datastore on every resume, on every spinner selection and after the user
 * confirms clearing from the options menu. All three paths read the spinner's current string and
 * pass it to __updateList.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.view.RGCallLogListView;

import java.util.List;

public class RGCallLogActivity extends RGAbstructActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_call_log_list);

		__initUserAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sendBroadcast(new Intent("com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));
		RGRingToneManager.getInstance().stop();
		
		Spinner calllogTypeSelector = (Spinner) findViewById(R.id.rg_call_log_type_selector);
		// The spinner's entries must be Strings, and a null selection would fail at type.equals in
		// __updateList.
		String value = (String) calllogTypeSelector.getSelectedItem();

		__updateList(value);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rg_menu_call_log, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()) {
		case R.id.menu_call_log_clear:
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
       	builder.setTitle(android.R.string.dialog_alert_title);
       	builder.setMessage(R.string.clear_all_recents_dialog_title);
			
       	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int which) {
       			//do nothing
       		}
       	});
         
       	builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int which) {
       			// Logs are deleted before the reload, so the refreshed list falls into the empty
       			// branch and shows the no-data message.
       			RGDatastoreManager.getInstance().deleteCallLog();
       			Spinner calllogTypeSelector = (Spinner) findViewById(R.id.rg_call_log_type_selector);
    				String value = (String) calllogTypeSelector.getSelectedItem();
   				__updateList(value);
			}
       	});

			AlertDialog dialog = builder.create();
			dialog.show();

			break;
		}
		// Returned for every item, including after the dialog is shown, because the dialog acts
		// later through its listeners.
		return super.onOptionsItemSelected(item);
	}
	
	private void __initUserAction() {
		Spinner calllogTypeSelector = (Spinner) findViewById(R.id.rg_call_log_type_selector);
		calllogTypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String value = (String) parent.getSelectedItem();

				__updateList(value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * The filter is chosen by comparing with the localized R.string.all and R.string.missed
	 * labels, so spinner entries must equal those strings. Any other value leaves both the list
	 * and the message unchanged.
	 */
	private void __updateList(String type) {
		TextView nodata = (TextView) findViewById(R.id.no_data_message);
		
		RGCallLogListView listView = (RGCallLogListView) findViewById(R.id.rg_call_log_list);
		RGCallLogListView.Adapter adapter = (RGCallLogListView.Adapter) listView.getAdapter();
		
		if (type.equals(getString(R.string.all))) { //all call logs
			// false requests every log and true only missed calls, matching the inline comments on
			// each branch.
			List<RGCallLogValue> logs = RGDatastoreManager.getInstance().getCallLog(false);
			// A null or empty result shows the message and hides the list, and the adapter keeps
			// its previous rows.
			if(logs == null || logs.isEmpty()){
				nodata.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				nodata.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.setLogList(logs);
				// Without this notify, the list view would keep drawing the old rows after
				// setLogList.
				adapter.notifyDataSetChanged();
			}
		} else if (type.equals(getString(R.string.missed))) { //missed call logs
			List<RGCallLogValue> logs = RGDatastoreManager.getInstance().getCallLog(true);
			if(logs == null || logs.isEmpty()){
				nodata.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}else{
				nodata.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.setLogList(logs);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
