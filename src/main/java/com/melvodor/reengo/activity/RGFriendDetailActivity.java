/*
 * Shows one friend's profile, favorite and block status and call history, and lets the user toggle
 * favorite, block or unblock the friend, and start a call. The friend id comes from the launching
 * intent in onCreate and is kept in _friendFacebookId. Every later read or write goes through
 * RGDatastoreManager meta-info tags "FAVORITE_USER" and "BLOCK_USER" keyed by that id. onResume
 * redraws the whole screen from the datastore, and onPrepareOptionsMenu picks menu items from the
 * same tags. Click handlers update the tag and the matching views together, and calls are started
 * by broadcast rather than by starting an activity here.
 */
package com.melvodor.reengo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.notification.RGNotificationUtil;
import com.melvodor.reengo.talk.RGRingToneManager;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;
import com.melvodor.reengo.view.RGAsyncImageView;
import com.melvodor.reengo.view.RGFriendDetailCallLogListView;

import java.util.List;

public class RGFriendDetailActivity extends RGAbstructActivity {
	/**
	 * True only when the launching intent says it came from a notification; it makes onKeyDown
	 * send an extra broadcast on Back.
	 */
	private boolean _fromNotification = false;
	/**
	 * Set once in onCreate and used as the key for every datastore lookup and as the extra on the
	 * call broadcast.
	 */
	private long _friendFacebookId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rg_friend_detail);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		// -1 is both the default for a missing extra and the rejected value, so an intent without
		// a friend id closes the screen before any datastore lookup.
		_friendFacebookId = intent.getLongExtra("extra_friend_facebook_id", -1);
		if(_friendFacebookId == -1) {
			finish();
			return;
		}

		_fromNotification = intent.getBooleanExtra("extra_run_from_notification", false);
		// Opening the screen from the notification clears that notification.
		if(_fromNotification) RGNotificationUtil.getInstance().remove();

		__initUserAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs every time the screen comes to the front, including after returning from a call, so
		// the background service check and the ringtone stop repeat each time.
		sendBroadcast(new Intent("com.melvodor.reengo.intent.action.STOP_BACKGROUND_SERVICE_IF_NECESSARY"));
		RGRingToneManager.getInstance().stop();
		
		//ユーザ情報を表示する
		RGFacebookUserValue user = RGDatastoreManager.getInstance().getFacebookUser(_friendFacebookId);
		
		//アイコン
		RGAsyncImageView icon = (RGAsyncImageView)findViewById(R.id.rg_friend_detail_icon);
		icon.setImageFromURI(user.getPicBig());		
		ImageView blockMark = (ImageView)findViewById(R.id.rg_friend_detail_block_mark);
		// A blocked friend's icon is drawn at alpha 127 of 255, about half transparent, with the
		// block mark shown. Otherwise the icon is fully opaque and the mark is INVISIBLE, so it
		// still keeps its space in the layout.
		if(RGDatastoreManager.getInstance().getMetaInfoFromUser(_friendFacebookId).contains("BLOCK_USER")){
			icon.setAlpha(127);
			blockMark.setVisibility(View.VISIBLE);
		}else{
			icon.setAlpha(255);
			blockMark.setVisibility(View.INVISIBLE);
		}

		TextView name = (TextView)findViewById(R.id.rg_friend_detail_name);
		name.setText(user.getName());

		Button favorite = (Button)findViewById(R.id.rg_friend_detail_favorite);
		// The star's drawable only mirrors the stored tag; the click handlers keep it in step when
		// the tag changes.
		if(RGDatastoreManager.getInstance().getMetaInfoFromUser(_friendFacebookId).contains("FAVORITE_USER")) {
			favorite.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favorite.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
		
		//通話履歴を表示する
		RGFriendDetailCallLogListView calllogList = (RGFriendDetailCallLogListView)findViewById(R.id.rg_friend_detail_call_log_list);
		TextView noData = (TextView)findViewById(R.id.rg_friend_detail_no_data_message);
		List<RGCallLogValue> calllogs = RGDatastoreManager.getInstance().getCallLog(_friendFacebookId);
		// An empty history hides the list with GONE and shows the message. Otherwise the existing
		// adapter receives the logs, and the cast requires the view's adapter to be
		// RGFriendDetailCallLogListView.Adapter.
		if(calllogs.isEmpty()) {
			calllogList.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}else{
			calllogList.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
			
			RGFriendDetailCallLogListView.Adapter adaptr = (RGFriendDetailCallLogListView.Adapter)calllogList.getAdapter();
			adaptr.setLogList(calllogs);			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rg_menu_friend_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so exactly one item of each add/del pair is
		// visible and matches the tags as they are at that moment.
		List<String> metaInfo = RGDatastoreManager.getInstance().getMetaInfoFromUser(_friendFacebookId);

		//Favorite
		if(metaInfo.contains("FAVORITE_USER")) {
			menu.findItem(R.id.menu_favorites_add).setVisible(false);
			menu.findItem(R.id.menu_favorites_del).setVisible(true);
		}else{
			menu.findItem(R.id.menu_favorites_add).setVisible(true);
			menu.findItem(R.id.menu_favorites_del).setVisible(false);			
		}

		//Block
		if(metaInfo.contains("BLOCK_USER")) {
			menu.findItem(R.id.menu_block_add).setVisible(false);
			menu.findItem(R.id.menu_block_del).setVisible(true);
		}else{
			menu.findItem(R.id.menu_block_add).setVisible(true);
			menu.findItem(R.id.menu_block_del).setVisible(false);			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both favorite items share this branch, and it toggles by the stored tag, not by which
		// item was picked. It does the same work as __toggleFavorite.
		case R.id.menu_favorites_add:
		case R.id.menu_favorites_del:
			Button favorite = (Button)findViewById(R.id.rg_friend_detail_favorite);
			if(RGDatastoreManager.getInstance().getMetaInfoFromUser(_friendFacebookId).contains("FAVORITE_USER")) {
				favorite.setBackgroundResource(android.R.drawable.btn_star_big_off);
				RGDatastoreManager.getInstance().deleteUserMetaInfo(_friendFacebookId, "FAVORITE_USER");
			} else {
				favorite.setBackgroundResource(android.R.drawable.btn_star_big_on);
				RGDatastoreManager.getInstance().setUserMetaInfo(_friendFacebookId, "FAVORITE_USER");
			}					
			break;
		// The tag and the views change only inside the OK listener; Cancel closes the dialog and
		// leaves everything as it was.
		case R.id.menu_block_add:
			final RGFacebookUserValue user = RGDatastoreManager.getInstance().getFacebookUser(_friendFacebookId);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle(getString(android.R.string.dialog_alert_title));
			builder.setMessage(getString(R.string.to_add_blocklist_you_can_ignore_calling_from_word, user.getName()));
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dialog, int which) {	
					RGDatastoreManager.getInstance().setUserMetaInfo(_friendFacebookId, "BLOCK_USER");
					ImageView blockMark = (ImageView)findViewById(R.id.rg_friend_detail_block_mark);
					RGAsyncImageView icon = (RGAsyncImageView)findViewById(R.id.rg_friend_detail_icon);
					icon.setAlpha(127);
					blockMark.setVisibility(View.VISIBLE);
				}	
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dialog, int which) {
				}	
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		// Mirrors the block case: on OK the tag is removed and the icon returns to alpha 255 with
		// the mark hidden.
		case R.id.menu_block_del:
			final RGFacebookUserValue user2 = RGDatastoreManager.getInstance().getFacebookUser(_friendFacebookId);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);  
			builder2.setTitle(getString(android.R.string.dialog_alert_title));
			builder2.setMessage(getString(R.string.to_remove_blocklist_you_can_get_call_from_word_again, user2.getName()));
			builder2.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dialog, int which) {	
					RGDatastoreManager.getInstance().deleteUserMetaInfo(_friendFacebookId, "BLOCK_USER");
					ImageView blockMark = (ImageView)findViewById(R.id.rg_friend_detail_block_mark);
					RGAsyncImageView icon = (RGAsyncImageView)findViewById(R.id.rg_friend_detail_icon);
					icon.setAlpha(255);
					blockMark.setVisibility(View.INVISIBLE);
				}	
			});
			builder2.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dialog, int which) {
				}	
			});
			AlertDialog dialog2 = builder2.create();
			dialog2.show();
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened from a notification, Back also broadcasts a request to return to the
		// incoming-call screen. The key still goes to super, so normal Back handling follows.
		if(_fromNotification && keyCode == KeyEvent.KEYCODE_BACK){
			//着信画面に戻る
			sendBroadcast(new Intent("com.melvodor.reengo.intent.action.TO_CALL_HOST_ACTIVITY"));
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	//Favorite
	private View.OnClickListener __toggleFavorite = new View.OnClickListener() {
		// Shared by the icon, the name and the star button. The tag is read fresh on each click,
		// so repeated taps alternate between adding and removing the favorite.
		@Override
		public void onClick(View v) {
			Button favorite = (Button)findViewById(R.id.rg_friend_detail_favorite);
			if(RGDatastoreManager.getInstance().getMetaInfoFromUser(_friendFacebookId).contains("FAVORITE_USER")) {
				favorite.setBackgroundResource(android.R.drawable.btn_star_big_off);
				RGDatastoreManager.getInstance().deleteUserMetaInfo(_friendFacebookId, "FAVORITE_USER");
			} else {
				favorite.setBackgroundResource(android.R.drawable.btn_star_big_on);
				RGDatastoreManager.getInstance().setUserMetaInfo(_friendFacebookId, "FAVORITE_USER");
			}
		}
	};	
	
	
	/**
	 * Wires the listeners once from onCreate; the views they act on are filled later by onResume.
	 */
	private void __initUserAction() {
		Button call = (Button)findViewById(R.id.rg_friend_detail_start_calling);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				String c2dmRegisterId = (String)RGDatastoreManager.getInstance().getValue("c2dm_register_id");
				// Calling goes ahead with no prompt when a non-empty "c2dm_register_id" is stored
				// and SDK_INT is above 7, or when "is_signined" is true. Otherwise a signout_call
				// dialog is shown, and its OK sends the same call broadcast, so the call still
				// starts once the user confirms.
				boolean enableC2DM = (c2dmRegisterId != null && !c2dmRegisterId.equals("") && Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT);
				Boolean isSigned = (Boolean)RGDatastoreManager.getInstance().getValue("is_signined");
				
				if(enableC2DM || (isSigned != null && isSigned)){
					// The call broadcast carries the friend id under the same extra key that this
					// activity reads in onCreate.
					Intent intent = new Intent("com.melvodor.reengo.intent.action.TO_CALLING_ACTIVITY");
					intent.putExtra("extra_friend_facebook_id", _friendFacebookId);
					sendBroadcast(intent);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(RGFriendDetailActivity.this);  
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.signout_call);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override			
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent("com.melvodor.reengo.intent.action.TO_CALLING_ACTIVITY");
							intent.putExtra("extra_friend_facebook_id", _friendFacebookId);
							sendBroadcast(intent);		
						}	
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		
		RGAsyncImageView icon = (RGAsyncImageView)findViewById(R.id.rg_friend_detail_icon);
		icon.setOnClickListener(__toggleFavorite);
		
		TextView name = (TextView)findViewById(R.id.rg_friend_detail_name);
		name.setOnClickListener(__toggleFavorite);

		Button favorite = (Button)findViewById(R.id.rg_friend_detail_favorite);
		favorite.setOnClickListener(__toggleFavorite);
	}
}
