/*
 * Lists Facebook friends with letter index rows mixed in, and handles taps on friend rows.
 * setUserList turns users into (class, value) pairs through RGAdapterUtil.createIndex:
 * RGIndexLineView pairs carry a String letter, and Cell pairs carry an RGFacebookUserValue.
 * __bindData picks the row type from each pair's class and reuses a recycled view only when its
 * tag matches that class. A tap on a friend whose datastore meta info contains "REENGO_USER"
 * broadcasts an intent to open that friend's details; other friends get a dialog offering a
 * Facebook invitation.
 */
package com.melvodor.reengo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.melvodor.reengo.collection.RGPair;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.facebook.RGFacebook;
import com.melvodor.reengo.value.RGFacebookUserValue;

import java.util.ArrayList;
import java.util.List;

/**
 * フレンドリストビュー.
 */
public class RGFriendListView extends RGLazyListView {

	/**
	 * コンストラクタ
	 */
	public RGFriendListView(Context context) {
		super(context);
		__initAdapter(context);
		// The click listener is added after __initAdapter, so getAdapter in the handler returns
		// this file's Adapter.
		__initUserAction();
	}

	/**
	 * コンストラクタ
	 */
	public RGFriendListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		__initAdapter(context);
		__initUserAction();
	}

	/**
	 * コンストラクタ
	 */
	public RGFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		__initAdapter(context);
		__initUserAction();
	}
	
	/**
	 * アダプタ初期化
	 */
	private void __initAdapter(Context context) {
		Adapter adapter = new Adapter();
		adapter.setContext(context);
		this.setAdapter(adapter);
	}
	
	/**
	 * ユーザアクション初期化
	 */
	private void __initUserAction() {
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = (Adapter) getAdapter();
				@SuppressWarnings("unchecked")
				RGPair<Class<?>, Object> pair = (RGPair<Class<?>, Object>) adapter.getItem(position);
				// isEnabled returns false for index rows, so the ListView only sends clicks for
				// friend pairs, whose second element is the user.
				final RGFacebookUserValue user = (RGFacebookUserValue) pair.getCdr();
				// This is the same "REENGO_USER" check that Cell uses for its badge, so the badge
				// and the tap behaviour agree.
				if(RGDatastoreManager.getInstance().getMetaInfoFromUser(user.getUid()).contains("REENGO_USER")) {
					Intent intent = new Intent("com.melvodor.reengo.intent.action.TO_FRIEND_DETAIL_ACTIVITY");
					intent.putExtra("extra_friend_facebook_id", user.getUid());
					// The detail screen is not started directly: a broadcast carries the friend's
					// uid under "extra_friend_facebook_id" to whatever receiver listens for this
					// action.
					getContext().sendBroadcast(intent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					// The message string is formatted with the tapped friend's name.
					builder.setMessage(getContext().getString(R.string.tell_about_reengo_at_facebook, user.getName()));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The first entry of getFacebookUsers(true) is passed with the tapped
							// friend to postInvitationDialog.
							List<RGFacebookUserValue> me = RGDatastoreManager.getInstance().getFacebookUsers(true);
							RGFacebook.getInstance().postInvitationDialog(getContext(), me.get(0), user);
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel does nothing more; AlertDialog buttons close the dialog on
							// their own.
							return;
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * アダプタ.
	 */
	public static class Adapter extends BaseAdapter implements RGLazyListView.KBLazyListAdapter {
		/** コンテキスト */
		private Context _context;
		/** 友達リスト */
		private List<RGPair<Class<?>, Object>> _users = new ArrayList<RGPair<Class<?>, Object>>();
		/** スクロール状態 */
		private int _scrollState;

		/**
		 *　コンテキストセット
		 */
		public void setContext(Context context) {
			_context = context;
		}
		
		/**
		 * 友達リストセット
		 */
		public void setUserList(List<RGFacebookUserValue> users) {
			// createIndex mixes index entries in with the users, and the result is copied into a
			// new ArrayList held by the adapter.
			List<RGPair<Class<?>, Object>> data = RGAdapterUtil.getInstance().createIndex(users, Cell.class);
			_users = new ArrayList<RGPair<Class<?>, Object>>(data);
		}
		
		/**
		 *　列数.
		 */
		@Override
		public int getCount() {
			return _users.size();
		}

		/**
		 * アイテム取得.
		 */
		@Override
		public Object getItem(int position) {
			return _users.get(position);
		}

		/**
		 * アイテムID取得.
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever index rows or users move.
			return position;
		}

		/**
		 * セル取得.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RGPair<Class<?>, Object> pair = _users.get(position);
			return __bindData(convertView, pair);
		}
		
		/**
		 * スクロール状態を設定
		 */
		public void setScrollState(int scrollState) {
			_scrollState = scrollState;
		}
	    
	    // セルを更新
		public void updateCells(AbsListView absListView, int first, int count) {
			// 表示セルを更新
			for (int i=0; i<count; i++) {
				RGPair<Class<?>, Object> pair = _users.get(first+i);
				View tmpView = absListView.getChildAt(i);
				this.__bindData(tmpView, pair);
			}
	    }
	    
		/**
		 * セルクリックの可否
		 */
		@Override
		public boolean isEnabled(int position) {
			// A null pair counts as enabled, and only pairs tagged with RGIndexLineView are
			// disabled, which keeps taps off the letter rows.
			RGPair<Class<?>, Object> pair = _users.get(position);
			if (pair == null) {
				return true;
			}
			Class<?> cls = pair.getCar();
			if (cls == RGIndexLineView.class) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * データを紐付ける
		 */
		private View __bindData(View view, RGPair<Class<?>, Object> pair) {
			View returnView = null;
			
			// The first element of the pair picks the row type; a pair with any other class
			// produces no view.
			Class<?> cls = pair.getCar();
			if (cls == RGIndexLineView.class) {
				// インデックスを設定
				RGIndexLineView index;
				// convertView may be either row type, so its tag decides whether it can be reused;
				// for example, a Cell passed in here is dropped and a new index view is built.
				if (view == null || view.getTag() != RGIndexLineView.class) {
					index = new RGIndexLineView(_context);
				} else {
					index = (RGIndexLineView)view;
				}
				// The tag is set on every bind, for new and reused views alike, so later recycling
				// can tell the row types apart.
				index.setTag(RGIndexLineView.class);
				// 文字をセット
				String indexLetter = (String)pair.getCdr();
				index.setIndexLetter(indexLetter);
				returnView = index;
				
			} else if (cls == Cell.class) {
				// 友達を設定
				Cell cell;
				// As with index rows, a view tagged with another class is not reused and a new
				// Cell is made.
				if (view == null || view.getTag() != Cell.class) {
					cell = new Cell(_context);
				} else {
					cell = (Cell)view;
				}
				cell.setTag(Cell.class);
				// 友達データをセット
				RGFacebookUserValue friend = (RGFacebookUserValue)pair.getCdr();
				cell.setModel(friend, _scrollState);
				returnView = cell;
			}
			return returnView;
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
		
		public void setModel(RGFacebookUserValue model, int scrollState) {
			// アイコンセット
			RGAsyncImageView icon = (RGAsyncImageView)_layout.findViewById(R.id.rg_friend_list_cell_image);
			icon.setImageFromURI(model.getPicSquare(), scrollState);
			
			// 通話可否チェック
			ImageView reengo = (ImageView)_layout.findViewById(R.id.rg_friend_list_cell_reengo_image);
			// Meta info for the uid is read from the datastore here and again for the block check,
			// so each bind does two lookups.
			if(RGDatastoreManager.getInstance().getMetaInfoFromUser(model.getUid()).contains("REENGO_USER")) {
				reengo.setVisibility(VISIBLE);
			} else {
				reengo.setVisibility(INVISIBLE);
			}
			
			// ブロック状態チェック
			ImageView blockMark = (ImageView)_layout.findViewById(R.id.rg_friend_list_cell_block_mark);
			if (RGDatastoreManager.getInstance().getMetaInfoFromUser(model.getUid()).contains("BLOCK_USER")) {
				// A blocked user's icon is drawn at alpha 127 of 255, about half transparent. The
				// else branch resets it to 255 because recycled cells keep their old alpha.
				icon.setAlpha(127);
				blockMark.setVisibility(VISIBLE);
			} else {
				icon.setAlpha(255);
				blockMark.setVisibility(INVISIBLE);
			}
			
			
			
			// 名前セット
			TextView name = (TextView)_layout.findViewById(R.id.rg_friend_list_cell_name);
			name.setText(model.getName());
		}

		/**
		 * レイアウトする
		 */
		private void __initlayout(){
			this.removeAllViewsInLayout();
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The cell layout is inflated with a null parent and added as the only child of this
			// RelativeLayout.
			_layout = (LinearLayout) inflater.inflate(
					R.layout.rg_friend_list_cell, null);
			this.addView(_layout);
		}
	}
}
