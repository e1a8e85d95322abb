/*
 * Shows one friend's call history as a list of rows that cannot be tapped. The Adapter holds the
 * log list and the last scroll state reported by RGLazyListView. Both getView and updateCells go
 * through __bindData, which reuses the given view as a Cell or builds a new one, then calls
 * Cell.setModel to fill in the icon, name, time and direction flag. The scroll state is passed on
 * to the async image view each time a row is bound. When scrolling stops, the base class calls
 * updateCells so the rows on screen are bound again with the idle state.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

/**
 * フレンド別発着信履歴リストビュー.
 */
public class RGFriendDetailCallLogListView extends RGLazyListView {

	/**
	 * コンストラクタ
	 */
	public RGFriendDetailCallLogListView(Context context) {
		super(context);
		// The superclass constructor has already made this view its own scroll listener, so the
		// adapter has to be a KBLazyListAdapter, which this one is.
		__initAdapter(context);
	}

	/**
	 * コンストラクタ
	 */
	public RGFriendDetailCallLogListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		__initAdapter(context);
	}

	/**
	 * コンストラクタ
	 */
	public RGFriendDetailCallLogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		__initAdapter(context);
	}

	/**
	 * アダプタ初期化
	 */
	private void __initAdapter(Context context) {
		// The list starts empty; callers reach this adapter through getAdapter and call setLogList
		// on it to supply rows.
		Adapter adapter = new Adapter();
		adapter.setContext(context);
		this.setAdapter(adapter);
	}

	/**
	 * アダプタ.
	 */
	public static class Adapter extends BaseAdapter implements RGLazyListView.KBLazyListAdapter {
		/** コンテキスト */
		private Context _context;
		/** ログリスト */
		private List<RGCallLogValue> _logs = new ArrayList<RGCallLogValue>();
		/** スクロール状態 */
		private int _scrollState;

		/**
		 *　コンテキストセット
		 */
		public void setContext(Context context) {
			_context = context;
		}

		/**
		 * ログリストセット
		 */
		public void setLogList(List<RGCallLogValue> logs) {
			// The given list is stored by reference, not copied, so later changes to the caller's
			// list show up in getCount and getView.
			_logs = logs;
		}

		/**
		 *　列数.
		 */
		@Override
		public int getCount() {
			return _logs.size();
		}

		/**
		 * アイテム取得.
		 */
		@Override
		public Object getItem(int position) {
			return _logs.get(position);
		}

		/**
		 * アイテムID取得.
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow row order, not the log entry itself.
			return position;
		}

		/**
		 * セル取得.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView here can only be a Cell made by this adapter, which is what
			// the cast in __bindData relies on.
			return __bindData(convertView, _logs.get(position));
		}
		
		/**
		 * スクロール状態を設定
		 */
		public void setScrollState(int scrollState) {
			// RGLazyListView sets this before calling updateCells, so cells bound in that pass see
			// the new state.
			_scrollState = scrollState;
		}
	    
	    // セルを更新
		public void updateCells(AbsListView absListView, int first, int count) {
			// 表示セルを更新
			for (int i=0; i<count; i++) {
				// Child index i maps to adapter position first+i, because the caller passes the
				// first visible position; for example, first=10 and count=5 rebinds positions 10
				// to 14 into children 0 to 4.
				View tmpView = absListView.getChildAt(i);
				this.__bindData(tmpView, _logs.get(first+i));
			}
	    }
	    
		/**
		 * クリック不能
		 */
		@Override
		public boolean isEnabled(int position) {
			// Returning false for every position means the ListView never reports clicks or
			// selection for any row.
			return false;
		}
		
		/**
		 * データを紐付ける
		 */
		private View __bindData(View view, RGCallLogValue log) {
			Cell cell;
			if (view == null) {
				cell = new Cell(_context);
			} else {
				cell = (Cell)view;
			}
			// The scroll state is passed through so the icon can decide how to load its image
			// while the list is moving.
			cell.setModel(log, _scrollState);
			return cell;
		}
		
	}
	
	public static class Cell extends RelativeLayout {
		/** レイアウト */
		LinearLayout _layout;
		
		public Cell(Context context) {
			super(context);
			__initlayout();
		}
		
		public Cell(Context context, AttributeSet attrs) {
			super(context, attrs);
			__initlayout();
		}
		
		public Cell(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			__initlayout();
		}
		
		public void setModel(RGCallLogValue log, int scrollState) {
			// Model領域の設定
			RGFacebookUserValue user = null;
			// When getCallMe is "ME", the other party shown is the callee; when it is "FRIENDS",
			// it is the caller.
			if (log.getCallMe().equals("ME")) {
				user = RGDatastoreManager.getInstance().getFacebookUser(log.getCalleeFacebookId());
			} else if (log.getCallMe().equals("FRIENDS")) {
				user = RGDatastoreManager.getInstance().getFacebookUser(log.getCallerFacebookId());
			}
			
			// アイコンセット
			RGAsyncImageView icon = (RGAsyncImageView)_layout.findViewById(R.id.rg_call_log_list_cell_image);
			icon.setImageFromURI(user.getPicSquare(), scrollState);
			
			// 名前セット
			TextView name = (TextView)_layout.findViewById(R.id.rg_call_log_list_cell_name);
			name.setText(user.getName());
			// Both branches set a colour because a recycled cell keeps the previous row's colour:
			// a "MISS" status gives the pink RGB(0xFF, 0x55, 0x88), and anything else gives black.
			if (log.getStatue().equals("MISS")) {
				name.setTextColor(Color.rgb(0xFF, 0x55, 0x88));
			} else {
				name.setTextColor(Color.BLACK);
			}
			
			// 時間セット
			TextView datetime = (TextView)_layout.findViewById(R.id.rg_call_log_list_cell_datetime);
			// A new short date-and-time format for the default locale is built on every bind.
			SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			datetime.setText(dateFormat.format(log.getDatetime()));
			
			// フラグセット
			ImageView call = (ImageView)_layout.findViewById(R.id.rg_call_log_list_cell_flag_call);
			ImageView incoming = (ImageView)_layout.findViewById(R.id.rg_call_log_list_cell_flag_incoming_call);
			// Exactly one of the two flags is shown, and any value other than "ME" shows the
			// incoming flag. INVISIBLE keeps the hidden flag's space, so the row layout does not
			// shift.
			if (log.getCallMe().equals("ME")) {
				call.setVisibility(VISIBLE);
				incoming.setVisibility(INVISIBLE);
			} else {
				call.setVisibility(INVISIBLE);
				incoming.setVisibility(VISIBLE);
			}
		}

		/**
		 * レイアウトする
		 */
		private void __initlayout(){
			// The row layout is inflated with a null parent and then added as the only child of
			// this RelativeLayout.
			this.removeAllViewsInLayout();
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_layout = (LinearLayout) inflater.inflate(
					R.layout.rg_call_log_list_cell, null);
			this.addView(_layout);
		}
	}

}
