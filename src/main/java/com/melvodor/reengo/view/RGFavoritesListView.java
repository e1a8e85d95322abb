/*
 * Alphabetically indexed list of Facebook users. The adapter turns the user list into header and
 * user rows with RGAdapterUtil.createIndex, then binds each row by the view class stored in its
 * pair. User rows show the icon and name, plus badges taken from the user's meta info in the
 * datastore. Tapping a user marked REENGO_USER broadcasts their id so a detail screen can open.
 * Tapping anyone else offers to post an invitation to Facebook. The lazy-list base class pushes
 * the scroll state into the adapter and rebinds visible rows.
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

public class RGFavoritesListView extends RGLazyListView {

	public RGFavoritesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}

	public RGFavoritesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}

	public RGFavoritesListView(Context context) {
		super(context);
		
		// アダプターをセットアップする
		__initAdapter(context);
		
		// ユーザーアクションを設定する
		__initUserAction();
	}
	
	/**
	 * Called from every constructor. The list stays empty until setUserList is called.
	 */
	private void __initAdapter(Context context) {
		Adapter adapter = new Adapter();
		adapter.setContext(context);
		setAdapter(adapter);
	}
	
	private void __initUserAction() {
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = (Adapter) getAdapter();
				// Header rows are disabled by isEnabled, so a click only reaches user pairs and
				// the cast to a user holds.
				RGPair<Class<?>, Object> pair = (RGPair<Class<?>, Object>)adapter.getItem(position);
				final RGFacebookUserValue user = (RGFacebookUserValue)pair.getCdr();
				// Users marked REENGO_USER go straight to the detail screen; anyone else gets an
				// invitation prompt.
				if (RGDatastoreManager.getInstance().getMetaInfoFromUser(user.getUid()).contains("REENGO_USER")) {
					Intent broadcastIntent = new Intent("com.melvodor.reengo.intent.action.TO_FRIEND_DETAIL_ACTIVITY");
					broadcastIntent.putExtra("extra_friend_facebook_id", user.getUid());
					getContext().sendBroadcast(broadcastIntent);
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(getContext().getString(R.string.tell_about_reengo_at_facebook, user.getName()));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Facebookへ投稿する
							List<RGFacebookUserValue> me = RGDatastoreManager.getInstance().getFacebookUsers(true);
							RGFacebook.getInstance().postInvitationDialog(getContext(), me.get(0), user);
						}
					});
					// Cancel only closes the dialog.
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog dialog = builder.create();		
					dialog.show();
				}
			}
		});
	}
	
	// Cell Factory
	public static class Adapter extends BaseAdapter implements KBLazyListAdapter {

		private Context _context;

		private int _scrollState;
		
		private List<RGPair<Class<?>, Object>> _users = new ArrayList<RGPair<Class<?>, Object>>();
		
		public void setContext(Context context) {
			_context = context;
		}		
		
		/**
		 * Users must arrive sorted by last name for the headers to group correctly. The indexed
		 * rows are copied into a new list.
		 */
		public void setUserList(List<RGFacebookUserValue> users) {
			
			// インデックス付きの一覧を構築する
			List<RGPair<Class<?>, Object>> data = RGAdapterUtil.getInstance().createIndex(users, Cell.class);
			_users = new ArrayList<RGPair<Class<?>, Object>>(data);
		}
		
		public int getCount() {
			return _users.size();
		}

		public Object getItem(int position) {
			return _users.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so header and user rows share one numbering.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RGPair<Class<?>, Object> pair = _users.get(position);
			return __bindData(convertView, pair);
		}

		// スクロール状態を設定する
		public void setScrollState(int scrollState) {
			_scrollState = scrollState;
		}
		
		/**
		 * Assumes child i of the list shows row first + i, whether that row is a header or a user.
		 */
		public void updateCells(AbsListView absListView, int first, int count) {
			for (int i=0;i<count;i++) {
				RGPair<Class<?>, Object> pair = _users.get(first + i);
				View tmpView = absListView.getChildAt(i);
				__bindData(tmpView, pair);
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
			RGPair<Class<?>, Object> pair = _users.get(position);
			// Index header rows cannot be clicked; every other row can.
			return pair == null || pair.getCar() != RGIndexLineView.class;
		}

		/**
		 * The list mixes header and user views, so a recycled view is matched by its tag. A view
		 * whose tag names the needed class is reused; otherwise a new one is made. For example, a
		 * header row handed a recycled Cell gets a fresh RGIndexLineView. A pair naming any other
		 * class yields null.
		 */
		private View __bindData(View view, RGPair<Class<?>, Object> pair) {
			View returnView = null;
			Class<?> cls = pair.getCar(); 
			if (cls == RGIndexLineView.class) {
				RGIndexLineView index;
				if(view != null && view.getTag() == RGIndexLineView.class){
					index = (RGIndexLineView) view;
				}else{
					index = new RGIndexLineView(_context);
				}
				index.setTag(RGIndexLineView.class);
				index.setIndexLetter((String)pair.getCdr());
				returnView = index;				
			} else if (cls == Cell.class) {
				Cell cell;
				if(view != null && view.getTag() == Cell.class){
					cell = (Cell) view;
				}else{
					cell = new Cell(_context);
				}
				cell.setTag(Cell.class);
				cell.setModel((RGFacebookUserValue)pair.getCdr(), _scrollState);
				returnView = cell;	
			}
			return returnView;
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
		
		public void setModel(RGFacebookUserValue model, int scrollState) {
			RGAsyncImageView icon = (RGAsyncImageView)_layout.findViewById(R.id.rg_friend_list_cell_image);
			icon.setImageFromURI(model.getPicSquare(), scrollState);
			
			ImageView reengo = (ImageView)_layout.findViewById(R.id.rg_friend_list_cell_reengo_image);
			// The app badge shows only for REENGO_USER. Both visibilities are set because cells
			// are reused.
			if (RGDatastoreManager.getInstance().getMetaInfoFromUser(model.getUid()).contains("REENGO_USER")) {
				reengo.setVisibility(View.VISIBLE);				
			} else {
				reengo.setVisibility(View.INVISIBLE);
			}
			
			ImageView blockMark = (ImageView)_layout.findViewById(R.id.rg_friend_list_cell_block_mark);
			// Blocked users get a half-transparent icon (alpha 127 of 255) and a block mark. The
			// alpha goes back to 255 otherwise, so a reused cell does not stay dimmed.
			if (RGDatastoreManager.getInstance().getMetaInfoFromUser(model.getUid()).contains("BLOCK_USER")) {
				icon.setAlpha(127);
				blockMark.setVisibility(View.VISIBLE);
			} else {
				icon.setAlpha(255);
				blockMark.setVisibility(View.INVISIBLE);
			}
			
			TextView name = (TextView)_layout.findViewById(R.id.rg_friend_list_cell_name);
			name.setText(model.getName());
		}

		private void __initlayout() {
			// Clears any children, then inflates the friend row layout without a parent and adds
			// it as the only child, which setModel searches.
			removeAllViewsInLayout();
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_layout = (LinearLayout)inflater.inflate(R.layout.rg_friend_list_cell, null );
			
			addView(_layout);
		}
	}
}
