/*
 * List of call log entries. Each row shows the other party's icon and name, looked up in the
 * datastore by Facebook id, along with the call's date and direction. The lazy-list base class
 * pushes the scroll state into the adapter through setScrollState and rebinds visible rows through
 * updateCells. Each icon uses that state to choose between a download, a cached image or a
 * placeholder. Tapping a row broadcasts the other party's id so a detail screen can open.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.value.RGCallLogValue;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RGCallLogListView extends RGLazyListView {

	public RGCallLogListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}

	public RGCallLogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}

	public RGCallLogListView(Context context) {
		super(context);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}
	
	/**
	 * Called from every constructor. The adapter's list stays empty until setLogList is called.
	 */
	private void __initAdapter(Context context) {
		Adapter adapter = new Adapter();
		adapter.setContext(context);
		setAdapter(adapter);
	}
	
	private void __initUserAction() {
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter adapter = (Adapter)getAdapter();
				RGCallLogValue log = (RGCallLogValue)adapter.getItem(position);
				long facebookId;
				// For a call the user made ("ME"), the other party is the callee; for any other
				// value, it is the caller.
				if (log.getCallMe().equals("ME")) {
					facebookId = log.getCalleeFacebookId();
				} else {
					facebookId = log.getCallerFacebookId();
				}
				
				// The long id travels as an extra on a broadcast, so a registered receiver decides
				// how the detail screen opens.
				Intent broadcastIntent = new Intent("com.melvodor.reengo.intent.action.TO_FRIEND_DETAIL_ACTIVITY");
				broadcastIntent.putExtra("extra_friend_facebook_id", facebookId);
				getContext().sendBroadcast(broadcastIntent);				
			}
		});
	}
	
	// Cell Factory
	public static class Adapter extends BaseAdapter implements KBLazyListAdapter {

		private Context _context;

		private int _scrollState;
		
		private List<RGCallLogValue> _logs = new ArrayList<RGCallLogValue>();
		
		public void setContext(Context context) {
			_context = context;
		}		
		
		// ログ一覧をセットする
		public void setLogList(List<RGCallLogValue> logs) {
			// Keeps a reference to the caller's list rather than a copy, so later changes to it
			// show up on the next bind.
			_logs = logs;
		}
		
		public int getCount() {
			return _logs.size();
		}

		public Object getItem(int position) {
			return _logs.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so they do not follow an entry when the list changes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return __bindData(convertView, _logs.get(position));
		}

		// スクロール状態を設定する
		public void setScrollState(int scrollState) {
			_scrollState = scrollState;
		}
		
		/**
		 * Assumes child i of the list shows item first + i. For example, with first 5 and count 3,
		 * children 0 to 2 are rebound to logs 5 to 7.
		 */
		public void updateCells(AbsListView absListView, int first, int count) {
			for (int i=0;i<count;i++) {
				View tmpView = absListView.getChildAt(i);
				__bindData(tmpView, _logs.get(first + i));
			}
		}

		/**
		 * Reuses convertView as a Cell when one is given. This list has only one row type, so the
		 * cast holds.
		 */
		private View __bindData(View view, RGCallLogValue log) {
			Cell cell;
			if (view == null) {
				cell = new Cell(_context);
			} else {
				cell = (Cell)view;
			}
			cell.setModel(log, _scrollState);
			return cell;
		}
	}	
	
	public static class Cell extends RelativeLayout {
		LinearLayout _layout;

		public Cell(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			__initlayout();
		}

		public Cell(Context context, AttributeSet attrs) {
			super(context, attrs);
			__initlayout();
		}

		public Cell(Context context) {
			super(context);
			__initlayout();
		}
		
		public void setModel(RGCallLogValue log, int scrollState) {
			RGFacebookUserValue user = null;
			// The other party is the callee for "ME" and the caller for "FRIENDS"; the row needs
			// that user to be in the datastore.
			if (log.getCallMe().equals("ME")) {
				user = RGDatastoreManager.getInstance().getFacebookUser(log.getCalleeFacebookId());				
			} else if (log.getCallMe().equals("FRIENDS")) {
				user = RGDatastoreManager.getInstance().getFacebookUser(log.getCallerFacebookId());				
			}
			
			RGAsyncImageView icon = (RGAsyncImageView)_layout.findViewById(R.id.rg_call_log_list_cell_image);
			// Passing the scroll state lets the icon skip downloads while the list is moving.
			icon.setImageFromURI(user.getPicSquare(), scrollState);
			
			TextView name = (TextView)_layout.findViewById(R.id.rg_call_log_list_cell_name);
			name.setText(user.getName());
			// Missed calls ("MISS") show the name in pink and all others in black. Both branches
			// set the color because cells are reused.
			if (log.getStatue().equals("MISS")) {
				name.setTextColor(Color.rgb(0xFF, 0x55, 0x88));
			} else {
				name.setTextColor(Color.BLACK);
			}

			TextView datetime = (TextView)_layout.findViewById(R.id.rg_call_log_list_cell_datetime);
			// Short date and time in the default locale.
			SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			datetime.setText(dateFormat.format(log.getDatetime()));
	
			ImageView call = (ImageView)_layout.findViewById(R.id.rg_call_log_list_cell_flag_call);
			ImageView incoming = (ImageView)_layout.findViewById(R.id.rg_call_log_list_cell_flag_incoming_call);
			// Exactly one direction flag is visible: outgoing for "ME", incoming otherwise.
			if (log.getCallMe().equals("ME")) {
				call.setVisibility(View.VISIBLE);
				incoming.setVisibility(View.INVISIBLE);
			} else {
				call.setVisibility(View.INVISIBLE);
				incoming.setVisibility(View.VISIBLE);
			}
		}

		private void __initlayout() {
			// Inflates the row layout without a parent and adds it as the only child, so the
			// lookups in setModel search this layout.
			removeAllViewsInLayout();
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_layout = (LinearLayout)inflater.inflate(R.layout.rg_call_log_list_cell, null );
			
			addView(_layout);
		}
	}
}
